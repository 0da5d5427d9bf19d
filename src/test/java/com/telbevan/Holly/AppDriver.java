package com.telbevan.Holly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Manager;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app under Robolectric the way its host does: runs the main looper while the socket,
 * timers and background tasks work, follows started activities, and plays other users through a
 * second socket client against the chat-server replacement.
 */
class AppDriver {
    static final String SERVER = System.getProperty("holly.server.url", "http://localhost:8871");

    /** Runs the main looper (clock included) until cond holds, for at most 20 s of real time. */
    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Starts Splash as a later start finds the shared socket: connected. Splash drops the socket
     * and connects it again; with this client (socket.io-client 0.6.0) that new connection is lost
     * when the socket was connected, and Splash's 8 s retry connects it. A first connection that
     * lands between Splash's listener and its drop would be answered and then lost with the drop,
     * leaving Splash to its 17 s server error, so the tests never start it half-connected.
     */
    static Splash splash() throws Exception {
        connectShared();
        return Robolectric.buildActivity(Splash.class).setup().get();
    }

    /** Connects the app's shared socket (new since the last reset) and waits for the server's "connection". */
    static void connectShared() throws Exception {
        final boolean[] up = {false};
        sent.once("connection", new Emitter.Listener() {
            public void call(Object... args) {
                up[0] = true;
            }
        });
        SocketStatic.getSocket();
        waitFor("the connection", new Callable<Boolean>() {
            public Boolean call() {
                return up[0];
            }
        });
    }

    /** Runs the main looper for ms of real time. */
    static void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Waits for the activity that from starts next, checks its class and brings it up. */
    static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
        waitFor(expected.getSimpleName() + " started", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The texts of the activity's visible text views (buttons included), in layout order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Writes a Facebook account file for a new user (a fresh id) and makes it the one the login
     * button signs in. Returns the id.
     */
    static String newAccount(String firstName, String gender, String birthday, String... permissions) throws Exception {
        String id = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        File dir = Files.createTempDirectory("holly-fb").toFile();
        JSONObject account = new JSONObject(new String(Files.readAllBytes(new File("stubs/facebook/account.json").toPath()), "UTF-8"));
        account.put("id", id);
        account.put("name", firstName + " Test");
        account.put("first_name", firstName);
        account.put("last_name", "Test");
        account.put("gender", gender);
        account.put("link", "https://www.facebook.com/" + id);
        if (birthday == null) {
            account.remove("birthday");
        } else {
            account.put("birthday", birthday);
        }
        account.put("permissions", new org.json.JSONArray(java.util.Arrays.asList(permissions)));
        String photos = account.toString().replace("\"source\":\"", "\"source\":\"" + new File("stubs/facebook").getAbsolutePath() + "/");
        File file = new File(dir, "account.json");
        FileWriter out = new FileWriter(file);
        out.write(photos);
        out.close();
        System.setProperty("holly.facebook.account", file.getAbsolutePath());
        return id;
    }

    /** Drops fields from the current account file, as Facebook leaves out what was not granted. */
    static void dropFromAccount(String... names) throws Exception {
        File file = new File(System.getProperty("holly.facebook.account"));
        JSONObject account = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        for (String name : names) {
            account.remove(name);
        }
        Files.write(file.toPath(), account.toString().getBytes("UTF-8"));
    }

    /** Waits for cond while the main looper stands still: what the socket brings stays queued. */
    static void waitQueued(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Signs the current account in, as a session kept from an earlier run. */
    static void signedIn() throws Exception {
        AccessToken.setCurrentAccessToken(AccessToken.fromFile(AccessToken.accountFile()));
    }

    /**
     * Clears what the app keeps in static fields between two tests: the shared socket, the
     * Facebook session, the Client and Data singletons and the cards' timers.
     */
    static void reset() throws Exception {
        stopWaiting();
        Socket socket = SocketStatic.getSocket();
        socket.off();
        socket.disconnect();
        connectTo(SERVER);
        LoginManager.getInstance().logOut();
        setStatic(Client.class, "instance", new Client());
        setStatic(Data.class, "sharedInstance", new Data());
        ListUsers.cancelTimers();
        ListUsers.flagLocation = 1;
        ListUsers.askedForUsers = 0;
        System.clearProperty("holly.facebook.account");
    }

    /** The activities created since the last reset. */
    private static final Set<Activity> created = new HashSet<Activity>();

    /**
     * Splash and Login wait for their four results in a busy loop on a pool thread until they
     * route or stopThread is set, so an activity that a test leaves waiting would spin on one core
     * for the rest of the run: this sets stopThread on the last test's ones and starts recording
     * the next ones.
     */
    private static void stopWaiting() throws Exception {
        for (Activity activity : created) {
            for (Field field : activity.getClass().getDeclaredFields()) {
                if (field.getName().equals("stopThread")) {
                    field.setAccessible(true);
                    field.set(activity, true);
                }
            }
        }
        created.clear();
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                app.getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onActivityCreated")) {
                            created.add((Activity) args[0]);
                        }
                        return null;
                    }
                }));
    }

    /**
     * Gives the app a new shared socket (not connected yet) to the server at url, on websocket
     * alone, so that it is ready at once, without the polling-to-websocket upgrade.
     */
    static void connectTo(String url) throws Exception {
        IO.Options opts = new IO.Options();
        opts.reconnection = false;
        opts.transports = new String[]{"websocket"};
        sent = new RecordingSocket(new Manager(new URI(url), opts));
        setStatic(SocketStatic.class, "socket", sent);
    }

    /** The app's shared socket since the last reset: it records what the app emits. */
    static RecordingSocket sent;

    static class RecordingSocket extends Socket {
        final List<Object[]> emitted = new java.util.concurrent.CopyOnWriteArrayList<Object[]>();

        RecordingSocket(Manager manager) {
            super(manager, "/");
        }

        @Override
        public Emitter emit(String event, Object... args) {
            emitted.add(new Object[]{event, args.length > 0 ? args[0] : null});
            return super.emit(event, args);
        }

        /** The payloads the app emitted under event, oldest first. */
        List<JSONObject> of(String event) {
            List<JSONObject> payloads = new ArrayList<JSONObject>();
            for (Object[] e : emitted) {
                if (e[0].equals(event)) {
                    payloads.add((JSONObject) e[1]);
                }
            }
            return payloads;
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Another user of the app, on a socket of its own. */
    static class OtherUser {
        final String id;
        final Socket socket;
        private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();

        OtherUser(String firstName, String gender, int age, double latitude, double longitude) throws Exception {
            this(String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits())), firstName, gender, age, latitude, longitude);
        }

        /** The user id as the server knows it, e.g. the app's own user set up beforehand. */
        OtherUser(String id, String firstName, String gender, int age, double latitude, double longitude) throws Exception {
            this.id = id;
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = false;
            opts.transports = new String[]{"websocket"};
            socket = IO.socket(SERVER, opts);
            socket.connect();
            emit("create_user_v2", "id", id, "first_name", firstName, "last_name", "Other", "url",
                    "https://www.facebook.com/" + id, "age", age, "gender", gender);
            emit("set_socket", "id", id, "version", "1.0");
            emit("update_location", "id", id, "latitude", latitude, "longitude", longitude);
        }

        /** Emits event with a payload made of key, value pairs. */
        void emit(String event, Object... keyValues) throws Exception {
            socket.emit(event, json(keyValues));
        }

        /** Emits event with a payload and returns the server's ack. */
        Object[] ask(String event, Object... keyValues) throws Exception {
            final BlockingQueue<Object[]> answer = new LinkedBlockingQueue<Object[]>();
            socket.emit(event, json(keyValues), new Ack() {
                public void call(Object... args) {
                    answer.add(args);
                }
            });
            Object[] args = answer.poll(10, TimeUnit.SECONDS);
            assertNotNull("no ack for " + event, args);
            return args;
        }

        /** Starts recording the payloads of event. */
        void listen(final String event) {
            socket.on(event, new com.github.nkzawa.emitter.Emitter.Listener() {
                public void call(Object... args) {
                    received.add(new Object[]{event, args[0]});
                    if (args.length > 1 && args[args.length - 1] instanceof Ack) {
                        ((Ack) args[args.length - 1]).call();
                    }
                }
            });
        }

        /** The next recorded payload of event, running the main looper while waiting. */
        Object next(String event) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (Object[] r : received) {
                    if (r[0].equals(event)) {
                        received.remove(r);
                        return r[1];
                    }
                }
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            throw new AssertionError(id + " received no " + event);
        }

        void close() {
            socket.disconnect();
        }
    }

    /** Puts the three stand-in photos on the S3 stand-in as the user's pictures 1 to 3. */
    static void putPictures(String id, int... numbers) throws Exception {
        File dir = new File(com.amazonaws.services.s3.AmazonS3Client.folder(), "hollyimages/" + id);
        dir.mkdirs();
        for (int n : numbers) {
            Files.copy(new File("stubs/facebook/photo" + n + ".png").toPath(), new File(dir, "image" + n + ".png").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static JSONObject json(Object... keyValues) throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
