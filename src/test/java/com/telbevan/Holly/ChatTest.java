/*
 * Tests the Chat screen end to end against the chat server: the app's user and the other users
 * write the history through sockets of their own, then Chat is opened with that history and driven
 * by typing, server events, network cuts and lifecycle calls. setUp resets AppDriver's static
 * state and registers the app's user on its own socket, me, which openChat closes when it first
 * starts MainActivity; from then on the app's shared socket, sent, speaks for that user and
 * records what the app emits. The screen is read by binding MessageAdapter rows directly and by
 * reading the turn bar. nextId is shared by say and history and gives each message a distinct id
 * and time within a test.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Manager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A conversation in Chat (ChatFragment, MessageAdapter) and the other's profile it
 * unlocks (DiscoveryFragment), with the app's user and another user talking through the chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The Facebook id written by newAccount; the server also knows the app's user under this id,
     * through me.
     */
    String myId;
    /**
     * Speaks as the app's user before the app starts, so the history can hold messages from both
     * sides; it is closed on the first openChat.
     */
    OtherUser me;
    /**
     * Null until openChat starts MainActivity; every later openChat in the same test starts Chat
     * from this one.
     */
    MainActivity main;
    /**
     * Increased by each say; JUnit makes a new instance for each test, so every test starts again
     * at 0.
     */
    int nextId;

    @Before
    public void setUp() throws Exception {
        // Must run first: it replaces the shared socket and the Client singleton that the next
        // lines fill in.
        reset();
        myId = newAccount("Lea", "female", "14/02/1995", "public_profile");
        // MainActivity is started directly, without Splash or Login, so the user's id and name go
        // straight into the new Client singleton.
        Client.getInstance().setFaceBookId(myId);
        Client.getInstance().setFirstName("Lea");
        me = user(myId, "Lea", "female"); // the app's user, before the app starts
        // me's recorded events are what history and tom wait on, to know the server has passed a
        // message or a conversation on to the app's user.
        me.listen("message");
        me.listen("create_conversation");
    }

    /** A user on a socket of its own, once the server has it (its socket and ours are not ordered). */
    static OtherUser user(String id, String name, String gender) throws Exception {
        // A null id gets a fresh random id, age 33 and one position; a given id keeps that id,
        // with age 31 and a nearby position.
        OtherUser u = id == null ? new OtherUser(name, gender, 33, 48.86, 2.35) : new OtherUser(id, name, gender, 31, 48.85, 2.35);
        // The loop below sends the request again until the answer is a JSONArray; any other answer
        // means the server has not stored the user yet.
        u.listen("get_information_user");
        do {
            u.emit("get_information_user", "id", u.id);
        } while (!(u.next("get_information_user") instanceof JSONArray));
        return u;
    }

    /**
     * Today's date moved by offset days in the dd/MM/yyyy form the messages carry: day(-1) is
     * yesterday and day(0) is today.
     */
    static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
    }

    /** Another user who opened a conversation with the app's user (before the app starts). */
    OtherUser tom() throws Exception {
        // Tom is userone of the conversation he opens with the app's user.
        OtherUser tom = user(null, "Tom", "male");
        tom.listen("message");
        tom.emit("create_conversation_v2", "userone", tom.id, "usertwo", myId, "distance", 1.2);
        // Blocks until the server relays the new conversation to the app's user, so later messages
        // land in a conversation the server already holds.
        me.next("create_conversation");
        return tom;
    }

    /** Messages before the chat opens: "<text" from tom, ">text" from the app's user. */
    void history(OtherUser tom, String date, String... lines) throws Exception {
        // A line starting with ">" is sent by me to tom, any other by tom to me, and the first
        // character is dropped. The time comes from nextId before say increases it: at nextId 75
        // the message gets id 1075 and time 10:01:15. After each send, the receiver's copy is
        // awaited so the messages are stored in order.
        for (String line : lines) {
            OtherUser from = line.startsWith(">") ? me : tom;
            say(from, from == me ? tom.id : myId, line.substring(1), date, String.format("10:%02d:%02d", nextId / 60, nextId % 60));
            (from == me ? tom : me).next("message");
        }
    }

    /** n turns that alternate, tom first. */
    void turns(OtherUser tom, int n) throws Exception {
        // Even steps come from tom and odd steps from me, one message each, so every message
        // starts a new turn: turns(tom, 29) gives 15 from tom and 14 from me, with tom's message
        // last.
        for (int i = 0; i < n; i++) {
            history(tom, day(0), (i % 2 == 0 ? "<" : ">") + i);
        }
    }

    /** from sends text through the server with the fields of the app's message_v2. */
    void say(OtherUser from, String to, String text, String date, String time) throws Exception {
        // ask blocks until the server acks, so the message is stored when say returns. id_message
        // is 1000 plus nextId, and nextId then goes up by one.
        from.ask("message_v2", "id_message", 1000 + nextId++, "index_message", 0, "timestamp", time, "date", date,
                "sender", from.id, "sender_name", "x", "receiver", to, "message", text, "datetime", "2020-01-01 00:00:00", "ack", 1);
    }

    /** MainActivity (started once), then Chat with the extras ListConversations gives it. */
    ActivityController<Chat> openChat(OtherUser other, int blurred) throws Exception {
        // Only on the first call: me closes so that the app's shared socket alone speaks for the
        // user. That socket connects, and set_socket ties it to myId on the server, before
        // MainActivity is built.
        if (main == null) {
            me.close();
            connectShared(); // the app's socket as Splash leaves it: connected and set
            sent.emit("set_socket", json("id", myId, "version", "1.0"));
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        Intent i = new Intent(main, Chat.class);
        // The BLURRED extra comes from the test: 1 in the picture tests, 0 elsewhere.
        i.putExtra("BLURRED", blurred);
        i.putExtra("RECEIVERID", other.id);
        i.putExtra("MYID", myId);
        i.putExtra("RECEIVERFIRSTNAME", "Tom");
        // Request code 2. Chat is then built from the intent that main started, so it gets the
        // extras as it would from ListConversations.
        main.startActivityForResult(i, 2);
        // The controller is returned, not the activity, so tests can pause, resume or destroy the
        // chat.
        return Robolectric.buildActivity(Chat.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Cuts or restores the network: while cut, the app's socket is down and cannot reconnect.
     * The main looper stands still meanwhile.
     */
    static void network(boolean up) throws Exception {
        // Manager keeps its server address in a private field, so it is set by reflection. While
        // the network is cut, the socket points away from SERVER; restoring sets SERVER back, and
        // the next connect, such as the one the chat makes on resume, reaches the server again.
        Field uri = Manager.class.getDeclaredField("uri");
        uri.setAccessible(true);
        uri.set(sent.io(), new URI(up ? SERVER : "http://localhost:9"));
        // Only a cut disconnects; on restore, reconnecting is left to the app.
        if (!up) {
            sent.disconnect();
            // waitQueued does not run the main looper, so events from the socket wait in its queue
            // until the test runs it.
            waitQueued("the socket down", new Callable<Boolean>() {
                public Boolean call() {
                    return !sent.connected();
                }
            });
        }
    }

    static View chatView(Chat chat) {
        // Page 0 of Chat's pager is the conversation; page 1 is the other's profile.
        return ((ChatFragment) chat.adapter.getPage(0)).getView();
    }

    static RecyclerView list(Chat chat) {
        return (RecyclerView) chatView(chat).findViewById(R.id.messages);
    }

    /** Row pos of the messages, as MessageAdapter draws it. */
    @SuppressWarnings("unchecked")
    static View row(Chat chat, int pos) {
        RecyclerView rv = list(chat);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        // A fresh holder is created and bound for pos instead of reading the RecyclerView's
        // children, so any position can be checked whether or not it is laid out.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }

    static boolean drawn(View v, int res) {
        // Compares constant states, because the view's background and a newly loaded drawable of
        // the same resource are different objects.
        return v.getBackground() != null
                && v.getBackground().getConstantState() == ContextCompat.getDrawable(v.getContext(), res).getConstantState();
    }

    static String dayLabel(Chat chat, int pos) {
        View r = row(chat, pos);
        // Returns "" when the row's date header is hidden, which is how rows on the same day as
        // the one above them are drawn.
        return r.findViewById(R.id.layoutDate).getVisibility() == View.VISIBLE ? ((TextView) r.findViewById(R.id.date)).getText().toString() : "";
    }

    /** The rows as "me: text" (own bubble) or "him: text". */
    static List<String> rows(Chat chat) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list(chat).getAdapter().getItemCount(); i++) {
            View r = row(chat, i);
            // The app's own messages are told apart by the in_message_bg background on their
            // bubble.
            out.add((drawn(r.findViewById(R.id.layout), R.drawable.in_message_bg) ? "me: " : "him: ")
                    + ((TextView) r.findViewById(R.id.message)).getText());
        }
        return out;
    }

    static String bar(Chat chat) {
        // The bar reads turns/next threshold, such as "2/10".
        return ((TextView) chatView(chat).findViewById(R.id.tv_nb_messages)).getText().toString();
    }

    static void type(Chat chat, String text) {
        ((EditText) chatView(chat).findViewById(R.id.message_input)).setText(text);
        // Fills the input and clicks send, the same path a user takes.
        chatView(chat).findViewById(R.id.send_button).performClick();
    }

    static void waitRows(final Chat chat, final int n) throws Exception {
        waitFor(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView rv = list(chat);
                // The row count alone is not enough: the check also waits for the input field to
                // be enabled before a test goes on to type.
                return rv.getAdapter() != null && rv.getAdapter().getItemCount() == n
                        && chatView(chat).findViewById(R.id.message_input).isEnabled();
            }
        });
    }

    static void waitBar(final Chat chat, final String text) throws Exception {
        waitFor("the bar at " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Used when the bar changes only after a message reaches the app through the
                // socket.
                return bar(chat).equals(text);
            }
        });
    }

    @Test
    public void historySendReceiveReadAndBack() throws Exception {
        final OtherUser tom = tom();
        history(tom, day(-1), "<Salut");
        history(tom, day(0), ">Coucou");
        // Set up before the chat opens, so the read report the app sends is recorded.
        tom.listen("message_ridden");
        final Chat chat = openChat(tom, 0).get();
        waitRows(chat, 2);
        assertEquals("[him: Salut, me: Coucou]", rows(chat).toString());
        // Tom's message is from yesterday and mine from today, so each row carries its own day
        // label.
        assertEquals("Hier", dayLabel(chat, 0));
        assertEquals("Aujourd'hui", dayLabel(chat, 1));
        // Two messages from two senders make 2 turns, under the first threshold of 10.
        assertEquals("2/10", bar(chat));

        type(chat, "Ça va ?");
        JSONObject got = (JSONObject) tom.next("message");
        assertEquals("Ça va ?", got.getString("message"));
        assertEquals(myId, got.getString("sender"));
        // The success_ack mark appears only once the server has acked the sent message.
        waitFor("the ack mark", new Callable<Boolean>() {
            public Boolean call() {
                return drawn(row(chat, 2).findViewById(R.id.ack), R.drawable.success_ack);
            }
        });
        assertEquals(View.VISIBLE, row(chat, 2).findViewById(R.id.layoutAck).getVisibility());
        // Same day as the row above, so no label is shown.
        assertEquals("", dayLabel(chat, 2));

        say(tom, myId, "Très bien", day(0), "12:00:00");
        // Row 2 is my message and row 3 is Tom's reply.
        waitRows(chat, 4);
        assertEquals("him: Très bien", rows(chat).get(3));
        // Reading Tom's message while the chat is open makes the app report it as read, with the
        // app's user as sender.
        assertEquals(myId, ((JSONObject) tom.next("message_ridden")).getString("sender"));
        type(chat, "Super");
        tom.next("message");
        // Tom's read time comes after my "Super", so row 4 takes the read mark.
        tom.emit("update_checked", "sender", tom.id, "receiver", myId, "date", day(0), "time", "12:01:00");
        waitFor("the read mark", new Callable<Boolean>() {
            public Boolean call() {
                return row(chat, 4).findViewById(R.id.layoutRidden).getVisibility() == View.VISIBLE;
            }
        });
        // On a read message the read mark takes the place of the ack mark.
        assertEquals(View.INVISIBLE, row(chat, 4).findViewById(R.id.layoutAck).getVisibility());
        // Salut (Tom), Coucou and Ça va (me), Très bien (Tom) and Super (me) make 4 turns.
        assertEquals("4/10", bar(chat));

        // Back closes the chat with result 3 and the other's id, and without a DELETE extra.
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        assertEquals(3, shadowOf(chat).getResultCode());
        assertEquals(tom.id, shadowOf(chat).getResultIntent().getStringExtra("USER"));
        assertFalse(shadowOf(chat).getResultIntent().hasExtra("DELETE"));
    }

    /** From the history: read between two own messages marks the first; read after the last marks the last. */
    @Test
    public void readMarksFromTheHistory() throws Exception {
        OtherUser tom = tom();
        me.listen("message_ridden");
        // A at 11:50 and B at 12:10 fall on either side of the read at 12:05.
        say(me, tom.id, "A", day(0), "11:50:00");
        tom.next("message");
        tom.emit("update_checked", "sender", tom.id, "receiver", myId, "date", day(0), "time", "12:05:00");
        me.next("message_ridden");
        say(me, tom.id, "B", day(0), "12:10:00");
        tom.next("message");
        Chat chat = openChat(tom, 0).get();
        waitRows(chat, 2);
        // The read at 12:05 marks A, the last message before it; B shows its ack mark instead.
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.layoutRidden).getVisibility());
        assertEquals(View.INVISIBLE, row(chat, 1).findViewById(R.id.layoutRidden).getVisibility());
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.layoutAck).getVisibility());

        chat.onBackPressed();
        // A second read at 12:20 comes after B, so the read mark moves to B.
        tom.emit("update_checked", "sender", tom.id, "receiver", myId, "date", day(0), "time", "12:20:00");
        tom.ask("load_messages_v2", "userone", tom.id, "usertwo", myId, "end", 20); // after the read
        chat = openChat(tom, 0).get();
        waitRows(chat, 2);
        assertEquals(View.INVISIBLE, row(chat, 0).findViewById(R.id.layoutRidden).getVisibility());
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.layoutRidden).getVisibility());
    }

    @Test
    public void emptyChatThenDeletedFromTheMenuOrByTheOther() throws Exception {
        // Both conversations are opened by users named Tom, with different ids.
        OtherUser tom = tom();
        OtherUser ann = tom();
        tom.listen("delete_conversation");
        final Chat chat = openChat(tom, 0).get();
        waitFor("the empty-chat text", new Callable<Boolean>() {
            public Boolean call() {
                return chatView(chat).findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Vous avez débuté une conversation avec Tom...",
                ((TextView) chatView(chat).findViewById(R.id.textChat)).getText().toString());
        // No message yet, so 0 turns.
        assertEquals("0/10", bar(chat));

        // Deleting from the menu finishes the chat with result 2 and emits delete_conversation
        // with the app's user as user_one.
        assertTrue(shadowOf(chat).clickMenuItem(R.id.delete));
        assertTrue(chat.isFinishing());
        assertEquals(2, shadowOf(chat).getResultCode());
        JSONObject deleted = sent.of("delete_conversation").get(0);
        assertEquals(myId, deleted.getString("user_one"));
        assertEquals(tom.id, deleted.getString("user_two"));
        assertEquals(myId, ((JSONObject) tom.next("delete_conversation")).getString("user_one"));

        final Chat other = openChat(ann, 0).get();
        waitRows(other, 0);
        // A deletion from the other side closes the chat with result 3, the other's id and DELETE
        // 0.
        ann.emit("delete_conversation", "user_one", ann.id, "user_two", myId);
        waitFor("the chat closed", new Callable<Boolean>() {
            public Boolean call() {
                return other.isFinishing();
            }
        });
        assertEquals(3, shadowOf(other).getResultCode());
        assertEquals(ann.id, shadowOf(other).getResultIntent().getStringExtra("USER"));
        assertEquals(0, shadowOf(other).getResultIntent().getIntExtra("DELETE", -1));
    }

    /** Messages typed while the socket is down: resent every 8 s, each ack on its own message. */
    @Test
    public void offlineMessagesAreResentAckedInPlaceAndMissedOnesLoaded() throws Exception {
        OtherUser tom = tom();
        history(tom, day(0), "<Salut");
        ActivityController<Chat> controller = openChat(tom, 0);
        final Chat chat = controller.get();
        waitRows(chat, 1);
        // With the network down, the three messages below are shown at once but not acked.
        network(false);
        type(chat, "Un");
        type(chat, "Deux");
        type(chat, "Trois");
        assertEquals("[him: Salut, me: Un, me: Deux, me: Trois]", rows(chat).toString());
        // A message still waiting for its ack shows the success drawable, not success_ack.
        assertTrue(drawn(row(chat, 3).findViewById(R.id.ack), R.drawable.success));
        waitFor("the resends", new Callable<Boolean>() {
            public Boolean call() {
                // Six or more sends means three first sends and at least one resend each.
                return sent.of("message_v2").size() >= 6;
            }
        });
        // The resend repeats the first send's payload unchanged, message id included.
        assertEquals(sent.of("message_v2").get(0).toString(), sent.of("message_v2").get(3).toString());
        // Tom writes while the app is offline; the server keeps the message for later loading.
        say(tom, myId, "Tu es là ?", day(0), "12:00:00");

        network(true);
        controller.pause().resume(); // back to the chat: it reconnects
        // Tom gets the three resent messages in the order they were typed.
        for (String text : new String[]{"Un", "Deux", "Trois"}) {
            assertEquals(text, ((JSONObject) tom.next("message")).getString("message"));
        }
        // Five rows: the message Tom sent while the app was offline is loaded on reconnect.
        waitRows(chat, 5);
        assertEquals("[him: Salut, me: Un, me: Deux, me: Trois, him: Tu es là ?]", rows(chat).toString());
        // Salut (Tom), Un, Deux and Trois (me), Tu es là (Tom) make 3 turns.
        assertEquals("3/10", bar(chat));

        // Tom's next message is shown while "Quatre", typed offline, waits for its ack; then "Cinq"
        final boolean[] came = {false};
        // A one-time listener on the shared socket notes the arrival without running the main
        // looper, so the chat's own handler waits in the queue.
        sent.once("message", args -> came[0] = true);
        say(tom, myId, "Et toi ?", day(0), "12:01:00");
        waitQueued("the message", () -> came[0]);
        network(false);
        type(chat, "Quatre");
        // Running the looper now shows the queued "Et toi ?" after "Quatre", so rows 5 to 7 are
        // Quatre, Et toi, Cinq.
        idle();
        type(chat, "Cinq");
        network(true);
        controller.pause().resume();
        // Each ack must mark its own row even with Tom's message between the two.
        waitFor("both acks", () -> drawn(row(chat, 5).findViewById(R.id.ack), R.drawable.success_ack)
                && drawn(row(chat, 7).findViewById(R.id.ack), R.drawable.success_ack));
        assertEquals("[me: Quatre, him: Et toi ?, me: Cinq]", rows(chat).subList(5, 8).toString());
    }

    /** A chat that goes without a back press leaves no handler on the shared socket, and no resend. */
    @Test
    public void destroyedWithoutBackLeavesNoHandlerAndNoResend() throws Exception {
        OtherUser tom = tom();
        ActivityController<Chat> controller = openChat(tom, 0);
        final Chat chat = controller.get();
        waitRows(chat, 0);
        type(chat, "A");
        // A is acked while online, so only B remains to be resent after the cut.
        waitFor("the ack mark", () -> drawn(row(chat, 0).findViewById(R.id.ack), R.drawable.success_ack));
        network(false);
        type(chat, "B"); // resent every 8 s while unacked
        // The time B was typed is kept for the sleep below.
        long typed = System.currentTimeMillis();
        // The chat is destroyed without a back press.
        controller.pause().stop().destroy();
        // None of the chat's handlers may stay on the shared socket.
        for (String event : new String[]{"message", "message_ridden", "load_new_message", "get_info_receiver", "get_discovery_information"}) {
            assertFalse(event, sent.hasListeners(event));
        }
        // The main screen's and the conversation list's handlers stay, exactly one each.
        assertEquals(1, sent.listeners("connection").size()); // the main screen's
        assertEquals(1, sent.listeners("delete_conversation").size()); // the conversations'
        int sends = sent.of("message_v2").size();
        // Sleeps until 8.5 s after B was typed, one 8 s resend period plus margin; the count of
        // sends must not change.
        Thread.sleep(Math.max(0, typed + 8500 - System.currentTimeMillis()));
        assertEquals(sends, sent.of("message_v2").size());
    }

    /** Turns, not messages, fill the bar; blurred_flag from 10; day labels; older messages on demand. */
    @Test
    public void turnsDayLabelsAndLoadMore() throws Exception {
        final OtherUser tom = tom();
        // 21 messages over three days: a (Tom), b (me), c (Tom), d (me), e (Tom), f (me), g (Tom),
        // h (me), i (Tom) make 9 turns.
        history(tom, "14/02/2020", "<a1", "<a2", "<a3", "<a4", "<a5");
        history(tom, day(-1), ">b1", ">b2", "<c1", "<c2", ">d1", ">d2");
        history(tom, day(0), "<e1", "<e2", ">f1", ">f2", "<g1", "<g2", ">h1", ">h2", "<i1", "<i2");
        final Chat chat = openChat(tom, 0).get();
        // Only the last 20 rows are shown, so a1 is left out and a2 is row 0.
        waitRows(chat, 20);
        assertEquals("9/10", bar(chat));
        assertEquals("him: a2", rows(chat).get(0));
        assertEquals("14/02/2020", dayLabel(chat, 0));
        assertEquals("", dayLabel(chat, 1));
        // Row 4 is b1, the first of yesterday's messages, and row 10 is e1, the first of today's.
        assertEquals("Hier", dayLabel(chat, 4));
        assertEquals("", dayLabel(chat, 5));
        assertEquals("Aujourd'hui", dayLabel(chat, 10));
        assertEquals("him: i2", rows(chat).get(19));
        // No blurred_flag under 10 turns.
        assertTrue(sent.of("blurred_flag").isEmpty());

        View more = row(chat, 0).findViewById(R.id.more_messages);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Loading the older messages brings a1 to the top; the date label moves to a1, and the
        // link is hidden.
        more.performClick();
        waitRows(chat, 21);
        assertEquals("him: a1", rows(chat).get(0));
        assertEquals("14/02/2020", dayLabel(chat, 0));
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.more_messages).getVisibility());
        assertEquals("him: a2", rows(chat).get(1));
        assertEquals("", dayLabel(chat, 1));
        assertEquals("9/10", bar(chat));

        type(chat, "A"); // me, me, them, me: 3 turns
        assertEquals("10/20", bar(chat));
        // Reaching 10 turns with BLURRED 0 emits blurred_flag for this pair.
        JSONObject blurred = sent.of("blurred_flag").get(0);
        assertEquals(myId, blurred.getString("sender"));
        assertEquals(tom.id, blurred.getString("receiver"));
        type(chat, "B");
        assertEquals("10/20", bar(chat));
        say(tom, myId, "C", day(0), "12:00:00");
        // C reaches the app through the socket, so the test waits for the bar.
        waitBar(chat, "11/20");
        type(chat, "D");
        assertEquals("12/20", bar(chat));
        assertEquals("[me: A, me: B, him: C, me: D]", rows(chat).subList(21, 25).toString());
    }

    /** Opens the "Profil" tab and waits until the server's unlock states are shown. */
    static View profile(Chat chat) throws Exception {
        ((SmartTabLayout) chat.findViewById(R.id.tab_layout)).getTabAt(1).performClick();
        // The profile's view comes from page 1 of Chat's pager.
        final View v = chat.adapter.getPage(1).getView();
        waitFor("the unlock states", new Callable<Boolean>() {
            public Boolean call() {
                // The unlock icon on picture 1 shows that the server's unlock states have been
                // applied.
                return drawn(v.findViewById(R.id.unlockpicture1), R.mipmap.unlock);
            }
        });
        return v;
    }

    static boolean shown(View profile, int id) {
        // A picture counts as shown when its ImageView holds a drawable.
        return ((ImageView) profile.findViewById(id)).getDrawable() != null;
    }

    static void waitShown(final View profile, final int id) throws Exception {
        waitFor("picture shown", new Callable<Boolean>() {
            public Boolean call() {
                return shown(profile, id);
            }
        });
    }

    static boolean clickable(View profile, int id) {
        // A clickable item is one with a click listener, which at 29 turns pictures 1 and 2 have
        // and picture 3 does not.
        return profile.findViewById(id).hasOnClickListeners();
    }

    @Test
    public void picturesUnlockAt10To30TurnsAndStayUnlocked() throws Exception {
        OtherUser tom = tom();
        // Three photos are put on S3 under Tom's id, numbered 1 to 3.
        putPictures(tom.id, 1, 2, 3);
        turns(tom, 29);
        Chat chat = openChat(tom, 1).get();
        waitRows(chat, 20);
        assertEquals("29/30", bar(chat));
        View profile = profile(chat);
        // Opening the profile asks the server for the pair's unlock states.
        JSONObject asked = sent.of("get_discovery_information").get(0);
        assertEquals(myId, asked.getString("userone"));
        assertEquals(tom.id, asked.getString("usertwo"));
        assertTrue(clickable(profile, R.id.picture1));
        assertTrue(clickable(profile, R.id.picture2));
        assertFalse(clickable(profile, R.id.picture3));
        assertFalse(clickable(profile, R.id.facebookProfile));

        // Tom sent the 29th message, so "x" starts turn 30.
        type(chat, "x");
        assertEquals("30/40", bar(chat));
        assertTrue(sent.of("blurred_flag").isEmpty()); // BLURRED 1: the other already sees the picture
        assertTrue(clickable(profile, R.id.picture3));
        assertFalse(clickable(profile, R.id.facebookProfile));
        // Opening picture 1 shows it and saves the "image" state on the server; the picture is no
        // longer clickable.
        profile.findViewById(R.id.picture1).performClick();
        waitShown(profile, R.id.picture1);
        assertFalse(clickable(profile, R.id.picture1));
        assertEquals("image", sent.of("update_info_state").get(0).getString("type"));
        profile.findViewById(R.id.picture3).performClick();
        waitShown(profile, R.id.picture3);
        assertEquals("image3", sent.of("update_info_state").get(1).getString("type"));

        chat.onBackPressed();
        // On reopening, the saved states show pictures 1 and 3, while picture 2 is unlocked but
        // not opened, still clickable and behind its lock.
        chat = openChat(tom, 1).get();
        waitRows(chat, 20);
        profile = profile(chat);
        waitShown(profile, R.id.picture1);
        waitShown(profile, R.id.picture3);
        assertFalse(shown(profile, R.id.picture2));
        assertTrue(clickable(profile, R.id.picture2));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutlock2).getVisibility());
    }

    @Test
    public void facebookAt40AndPhoneAt50Turns() throws Exception {
        OtherUser tom = tom();
        // Tom's phone is stored on the server before any turn.
        tom.emit("update_phone", "id", tom.id, "phone", "0612345678");
        // 49 turns, the last from Tom, unlock the Facebook profile but not the phone.
        turns(tom, 49);
        Chat chat = openChat(tom, 0).get();
        waitRows(chat, 20);
        assertEquals("49/50", bar(chat));
        final View profile = profile(chat);
        assertTrue(clickable(profile, R.id.facebookProfile));
        assertFalse(clickable(profile, R.id.phoneLock));
        // "x" makes turn 50, which unlocks the phone.
        type(chat, "x");
        assertEquals("50/50", bar(chat));
        assertTrue(clickable(profile, R.id.phoneLock));

        profile.findViewById(R.id.facebookProfile).performClick();
        waitFor("the Facebook name", new Callable<Boolean>() {
            public Boolean call() {
                return profile.findViewById(R.id.layoutFacebook).getVisibility() == View.VISIBLE;
            }
        });
        // The Facebook name is the first and last name Tom was created with.
        assertEquals("Tom Other", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        profile.findViewById(R.id.url).performClick();
        // The profile link opens as an ACTION_VIEW intent with Tom's profile address.
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/" + tom.id, page.getDataString());

        profile.findViewById(R.id.phoneLock).performClick();
        waitFor("the phone", new Callable<Boolean>() {
            public Boolean call() {
                return profile.findViewById(R.id.phone).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("0612345678", ((TextView) profile.findViewById(R.id.phone)).getText().toString());
        profile.findViewById(R.id.phone).performClick();
        // Clicking the phone starts an insert-contact intent that carries the number.
        Intent contact = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, contact.getType());
        assertEquals("0612345678", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        chat.onBackPressed();
        // On reopening, the Facebook name and the phone are still shown.
        chat = openChat(tom, 0).get();
        waitRows(chat, 20);
        View again = profile(chat);
        assertEquals("Tom Other", ((TextView) again.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutFacebook).getVisibility());
        assertEquals("0612345678", ((TextView) again.findViewById(R.id.phone)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.phone).getVisibility());
    }
}
