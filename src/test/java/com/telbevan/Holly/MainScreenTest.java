/*
 * Drives the main screen under Robolectric against the server that the AppDriver helpers reach.
 * Each test puts its users at a random place, makes the app's user known to the server and fills
 * Client as Splash would before building MainActivity. Other users made with OtherUser then emit
 * or ask socket events. The tests check both the screen and the events the app sent, as recorded
 * in sent. The private helpers find cards in the fling container and rows in the conversation list
 * by first name, then read their text, picture and typeface, inside waitFor conditions because the
 * replies arrive asynchronously.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/** The main screen, its swipe cards and its conversations, each test in a place of its own. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The text the Discover tab shows when no card is left. Tests wait for it to know that the
     * card request has been answered.
     */
    private static final String NO_ONE = "Personne autour de vous pour le moment... Revenez plus tard !";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The main screen: tabs, menu, screen results and reconnection. */
    @Test
    public void tabsMenuResultsAndReconnection() throws Exception {
        // The user and every other user are placed around this one point so they fall inside the 5
        // km search distance set in startMain. For example, at[0] + 0.01 is about 1.1 km north,
        // the distance a card shows.
        double[] at = place();
        String me = knownUser(at);
        OtherUser alice = new OtherUser("Alice", "female", 25, at[0] + 0.01, at[1]);
        alice.ask("load_messages_v2", "userone", alice.id, "usertwo", me, "end", 20);
        // The user looks for men only, so Alice, a woman, gets no card at first and the refresh
        // text appears.
        ActivityController<MainActivity> controller = startMain(me, "male", at);
        MainActivity main = controller.get();
        SmartTabLayout tabs = (SmartTabLayout) main.findViewById(R.id.tab_layout);
        assertEquals("Holly", main.getSupportActionBar().getTitle());
        // MainActivity registers itself, its tab layout and its pager in the Data singleton, which
        // the rest of the app reads them from.
        assertSame(main, Data.getInstance().getMainActivity());
        assertSame(tabs, Data.getInstance().getTabLayout());
        assertSame(main.findViewById(R.id.pager), Data.getInstance().getViewPager());
        assertEquals("Découvrir", text(tabs.getTabAt(0), R.id.custom_tab_text));
        assertEquals("Conversations", text(tabs.getTabAt(1), R.id.custom_tab_text));
        // Tab 1 is Conversations. Its news mark stays hidden until a push arrives.
        assertEquals(View.GONE, news(tabs, 1));
        waitFor("the refresh text", () -> texts(main).contains(NO_ONE)); // men only: no one around

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Each menu item starts an activity for result. getNextStartedActivityForResult takes the
        // oldest one off the queue, so each assertion reads the activity just started.
        menu.performIdentifierAction(R.id.profile, 0);
        assertEquals(Profile.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        menu.performIdentifierAction(R.id.settings, 0);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        menu.performIdentifierAction(R.id.discovery_preferences, 0);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Préférences de découverte", asked.getStringExtra("TITLE"));

        // women too: the cards are dropped and asked for again with the new filter
        DiscoveryPreferences preferences = Robolectric.buildActivity(DiscoveryPreferences.class, asked).setup().get();
        ((CompoundButton) preferences.findViewById(R.id.switchWoman)).setChecked(true);
        // Going back is what makes the preferences screen set its result. The result is then
        // handed to the main screen with receiveResult, as the system would do.
        preferences.onBackPressed();
        shadowOf(main).receiveResult(asked, shadowOf(preferences).getResultCode(), shadowOf(preferences).getResultIntent());
        waitFor("Alice's card", () -> texts(main).contains("Alice,"));
        // With the women switch on, the filter now carries both genders, space-separated.
        assertEquals("male female", last(sent.of("select_users_with_filter_v2")).getString("interestedby"));

        // Alice's is the only card, so the top card listener swipes her right.
        main.getListUsers().flingContainer.getTopCardListener().selectRight();
        // peek leaves the Chat intent in the queue. The next line takes it, and it is kept so its
        // result can be sent back later.
        waitFor("Chat", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult chat = shadowOf(main).getNextStartedActivityForResult();

        // a push marks the conversations tab; opening it clears the mark
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage());
        idle();
        assertEquals(View.VISIBLE, news(tabs, 1));
        tabs.getTabAt(1).performClick();
        idle();
        assertEquals(View.GONE, news(tabs, 1));
        ListConversations list = main.getListConversations();
        waitFor("Alice's row", () -> row(list, "Alice") != null);

        // Alice writes: bold until the user is back from the Chat opened from her card (request 3)
        say(alice, me, "Bonjour");
        waitFor("the last message", () -> "Bonjour".equals(text(row(list, "Alice"), R.id.lastmessage)));
        assertTrue(bold(row(list, "Alice")));
        // receiveResult finds the request code from chat.intent. The 3 here is the result code,
        // and USER names the conversation to unbold with DELETE 0.
        shadowOf(main).receiveResult(chat.intent, 3, new Intent().putExtra("USER", alice.id).putExtra("DELETE", 0));
        idle();
        assertFalse(bold(row(list, "Alice")));

        // back from the background the socket is bound to the user again
        int bound = sent.of("set_socket").size();
        controller.pause();
        // The socket is dropped by hand, so the resume has to connect and bind it again.
        sent.disconnect();
        waitFor("the socket down", () -> !sent.connected());
        controller.resume();
        waitFor("set_socket again", () -> sent.of("set_socket").size() > bound);
        // The first set_socket sent after the resume binds the socket to the user's id and the app
        // version.
        assertEquals(me, sent.of("set_socket").get(bound).getString("id"));
        assertEquals("1.0", sent.of("set_socket").get(bound).getString("version"));
    }

    /** Discover: location, cards, pictures, polling and swipes. */
    @Test
    public void locationCardsPicturesPollingAndSwipes() throws Exception {
        double[] at = place();
        String me = knownUser(at);
        OtherUser alice = new OtherUser("Alice", "female", 25, at[0] + 0.01, at[1]);
        OtherUser berthe = new OtherUser("Berthe", "female", 31, at[0] + 0.02, at[1]);
        alice.listen("create_conversation");
        // The picture is put before holly.s3.dir is switched, so it stays in the old directory
        // that the app no longer reads.
        putPictures(berthe.id, 1); // only the server has Berthe's picture: the app's S3 looks elsewhere
        String s3 = System.getProperty("holly.s3.dir");
        // From here on the app reads pictures from an empty temporary directory, where only
        // Alice's picture will be put.
        System.setProperty("holly.s3.dir", Files.createTempDirectory("holly-s3").toString());
        try {
            putPictures(alice.id, 1);
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // Permission is granted and GPS is on, but no fix has come yet. startMain gets a null
            // place, so Client has no location either.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            MainActivity main = startMain(me, "female", null).get();
            ListUsers cards = main.getListUsers();
            pump(300);
            // The card request waits for a position: none goes out while Client has no location.
            assertTrue("no location, no request", sent.of("select_users_with_filter_v2").isEmpty());

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(at[0]);
            fix.setLongitude(at[1]);
            fix.setTime(System.currentTimeMillis());
            // The fix reaches the app's location listener. It then reports the position with
            // update_location and asks for cards around it.
            shadowOf(lm).simulateLocation(fix);
            waitFor("both pictures", () -> picture(card(cards, "Alice,")) != null && picture(card(cards, "Berthe,")) != null);
            assertEquals(at[0], sent.of("update_location").get(0).getDouble("latitude"), 1e-9);
            assertEquals(at[1], sent.of("select_users_with_filter_v2").get(0).getDouble("longitude"), 1e-9);
            assertEquals("25 ans", text(card(cards, "Alice,"), R.id.age));
            // Alice is 0.01 degree of latitude away, about 1.11 km, shown with one decimal.
            assertEquals("1.1 km", text(card(cards, "Alice,"), R.id.distance));
            // both blurred (64 px photos scaled to 26); only Berthe's was asked of the server
            assertEquals(26, picture(card(cards, "Alice,")).getWidth());
            assertEquals(26, picture(card(cards, "Berthe,")).getWidth());
            assertEquals(1, sent.of("get_picture_conversation").size());
            assertEquals(berthe.id, sent.of("get_picture_conversation").get(0).getString("id"));

            // a newcomer comes with the 5 s polling; no picture anywhere: unknownperson, unblurred
            new OtherUser("Carla", "female", 28, at[0] + 0.03, at[1]);
            waitFor("Carla's card", () -> picture(card(cards, "Carla,")) != null);
            assertFalse(sent.of("get_users_with_timing_v2").isEmpty());
            // Carla has no picture anywhere, so the fallback picture is shown at its own 64 px,
            // not scaled.
            assertEquals(64, picture(card(cards, "Carla,")).getWidth());

            // right on Alice: the conversation, which reaches her, and Chat from the activity (3)
            swipe(cards, "Alice,", true);
            // next returns the create_conversation event Alice received. The app's user is
            // userone, the one who opened it.
            assertEquals(me, ((JSONObject) alice.next("create_conversation")).getString("userone"));
            IntentForResult chat = shadowOf(main).getNextStartedActivityForResult();
            // Request code 3 is the one used for Chat started from a card. A row tap uses 2.
            assertEquals(3, chat.requestCode);
            assertEquals(Chat.class.getName(), chat.intent.getComponent().getClassName());
            assertEquals(me, chat.intent.getStringExtra("MYID"));
            assertEquals(alice.id, chat.intent.getStringExtra("RECEIVERID"));
            assertEquals("Alice", chat.intent.getStringExtra("RECEIVERFIRSTNAME"));

            // left on Berthe and Carla: passed; no one left, the refresh text
            swipe(cards, "Berthe,", false);
            swipe(cards, "Carla,", false);
            waitFor("the refresh text", () -> texts(main).contains(NO_ONE));
            // Left swipes create nothing: the single create_conversation_v2 is Alice's.
            assertEquals(1, sent.of("create_conversation_v2").size());
            // No Chat was started for the two left swipes.
            assertNull(shadowOf(main).getNextStartedActivityForResult());
        } finally {
            // System.setProperty throws on a null value, so a property that was unset before is
            // cleared instead.
            if (s3 == null) {
                System.clearProperty("holly.s3.dir");
            } else {
                System.setProperty("holly.s3.dir", s3);
            }
        }
    }

    /** Discover: three conversations a day (number_conversation, last_connection). */
    @Test
    public void fourthConversationOfTheDayGivesTheLimitDialogUntilADayHasPassed() throws Exception {
        double[] at = place();
        String me = knownUser(at);
        new OtherUser("Alice", "female", 25, at[0] + 0.01, at[1]);
        OtherUser berthe = new OtherUser("Berthe", "female", 26, at[0] + 0.02, at[1]);
        berthe.listen("create_conversation");
        // two conversations opened an hour ago; Splash hands last_connection to Client
        long hourAgo = System.currentTimeMillis() - 3600000;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With 2 already counted, the next right swipe is the third and last one allowed. commit
        // writes synchronously, so the app reads it at start.
        prefs.edit().putInt("number_conversation", 2).putLong("last_connection", hourAgo).commit();
        // Client gets the same time that Splash would have handed it from the preferences.
        Client.getInstance().setLastConnection(hourAgo);
        ActivityController<MainActivity> controller = startMain(me, "female", at);
        MainActivity main = controller.get();
        ListUsers cards = main.getListUsers();

        swipe(cards, "Alice,", true); // the third opens
        // The count is stored after each conversation opened: 2 + 1 = 3.
        assertEquals(3, prefs.getInt("number_conversation", -1));
        // The fourth right swipe is refused. The card comes back, and swipe returns once a
        // different view is on top.
        swipe(cards, "Berthe,", true); // the fourth: the dialog, and Berthe stays
        waitFor("the limit dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Plus de conversations disponibles...", text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        assertEquals("Oups ! Vous pouvez créer seulement 3 conversations par jour. En attendant, vous pouvez continuer"
                + " à découvrir vos partenaires !", text(dialog.getWindow().getDecorView(), android.R.id.message));
        // Only the third conversation reached the server, and only its Chat was started.
        assertEquals(1, sent.of("create_conversation_v2").size());
        assertEquals(3, shadowOf(main).getNextStartedActivityForResult().requestCode); // the third's Chat only
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        dialog.dismiss();

        // a day later the count starts again
        controller.pause();
        // 25 hours back (25 * 3600000 ms) is more than a day, so the next resume starts a new
        // count.
        Client.getInstance().setLastConnection(System.currentTimeMillis() - 25 * 3600000L);
        controller.resume();
        // On resume the count went back to 0, and last_connection was rewritten with a time later
        // than an hour ago.
        assertEquals(0, prefs.getInt("number_conversation", -1));
        assertTrue(prefs.getLong("last_connection", 0) > hourAgo);
        swipe(cards, "Berthe,", true);
        assertEquals(me, ((JSONObject) berthe.next("create_conversation")).getString("userone"));
        // After the reset, Berthe's conversation is the first of the new day.
        assertEquals(1, prefs.getInt("number_conversation", -1));
        controller.pause();
        // The second pause and resume come less than a day after the reset, so the count is kept.
        controller.resume(); // later the same day: the count stays
        assertEquals(1, prefs.getInt("number_conversation", -1));
    }

    /** Conversations: first page, live changes, refresh and tap. */
    @Test
    public void conversationsFirstPageLiveChangesRefreshAndTap() throws Exception {
        double[] at = place();
        String me = knownUser(at);
        OtherUser berthe = new OtherUser("Berthe", "female", 27, at[0] + 0.02, at[1]);
        // Berthe opens her conversation before Alice does, so Alice's is newer and is listed first
        // below.
        berthe.emit("create_conversation_v2", "userone", berthe.id, "usertwo", me, "distance", 2.2);
        berthe.ask("load_messages_v2", "userone", berthe.id, "usertwo", me, "end", 20);
        OtherUser alice = new OtherUser("Alice", "female", 25, at[0] + 0.01, at[1]);
        putPictures(alice.id, 1);
        alice.emit("create_conversation_v2", "userone", alice.id, "usertwo", me, "distance", 1.1);
        // Only Alice writes. Berthe's row has no last message and shows an empty one.
        say(alice, me, "Salut");
        MainActivity main = startMain(me, "male", at).get();
        ListConversations list = main.getListConversations();
        waitFor("the cards' answer", () -> texts(main).contains(NO_ONE));
        // Conversations are loaded lazily: the first load_conversation_v2 is sent only when tab 1
        // is shown.
        assertTrue("nothing asked before the tab shows", sent.of("load_conversation_v2").isEmpty());

        ((SmartTabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).performClick();
        waitFor("the first page with its pictures", () -> names(list).equals(Arrays.asList("Alice", "Berthe"))
                && shown(row(list, "Alice")) && shown(row(list, "Berthe")));
        // The first page starts at offset 0.
        assertEquals(0, sent.of("load_conversation_v2").get(0).getInt("start"));
        View alices = row(list, "Alice");
        assertEquals(", 25 ans", text(alices, R.id.age));
        assertEquals("1.1 km", text(alices, R.id.distance));
        assertEquals("Salut", text(alices, R.id.lastmessage));
        assertTrue(bold(alices));
        // Alice's picture is kept as it came from S3 (64 px), blurred for the row alone
        String kept = PreferenceManager.getDefaultSharedPreferences(main).getString(alice.id, null);
        // The stored copy keeps the full 64 px width. Only the copy in the row is blurred.
        assertEquals(64, Utils.loadImageFromStorage(kept, alice.id + ".png").getWidth());
        assertEquals("", text(row(list, "Berthe"), R.id.lastmessage));

        // live: Carla opens a conversation with the user, Berthe deletes hers
        OtherUser carla = new OtherUser("Carla", "female", 28, at[0] + 0.03, at[1]);
        // A conversation opened live goes to the top, above the older ones.
        carla.emit("create_conversation_v2", "userone", carla.id, "usertwo", me, "distance", 3.3);
        waitFor("Carla's row", () -> names(list).equals(Arrays.asList("Carla", "Alice", "Berthe")));
        berthe.emit("delete_conversation", "user_one", berthe.id, "user_two", me);
        waitFor("Berthe's row gone", () -> names(list).equals(Arrays.asList("Carla", "Alice")));

        // missed while the user's pushes went to another device; pulling down brings them
        OtherUser elsewhere = new OtherUser(me, "Marc", "male", 30, at[0], at[1]);
        elsewhere.ask("load_messages_v2", "userone", me, "usertwo", me, "end", 20);
        say(alice, me, "Tu es là ?");
        OtherUser dora = new OtherUser("Dora", "female", 29, at[0] + 0.04, at[1]);
        dora.emit("create_conversation_v2", "userone", dora.id, "usertwo", me, "distance", 4.4);
        dora.ask("load_messages_v2", "userone", dora.id, "usertwo", me, "end", 20);
        // Closing it ends the window of missed events before the refresh.
        elsewhere.close();
        pump(300);
        // Without a refresh, nothing missed shows up: the list is still the one from the live
        // events.
        assertEquals(Arrays.asList("Carla", "Alice"), names(list));
        // Reflection into the support library's SwipeRefreshLayout reaches the listener that a
        // finished pull calls. A rename of that private field there would break this line.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what a pull ends in
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(list.mSwipeRefreshLayout)).onRefresh();
        waitFor("the missed conversation and message", () -> shown(row(list, "Dora"))
                && "Tu es là ?".equals(text(row(list, "Alice"), R.id.lastmessage)));
        assertEquals(2, sent.of("load_new_conversation").size());
        // The second load_last_message is the one made by the refresh, and it carries the user's
        // id.
        assertEquals(me, sent.of("load_last_message").get(1).getString("id"));
        assertTrue(bold(row(list, "Alice")));
        // Once the refresh has finished loading, the spinner is turned off.
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());

        // a tap opens Chat (request 2); back from it the message is no longer bold
        View row = row(list, "Alice");
        // performItemClick needs the row's adapter position, which getPositionForView gives from
        // the view.
        list.lv.performItemClick(row, list.lv.getPositionForView(row), 0);
        IntentForResult chat = shadowOf(main).getNextStartedActivityForResult();
        // Chat opened from a row uses request 2, not the 3 used from a card.
        assertEquals(2, chat.requestCode);
        assertEquals(Chat.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(alice.id, chat.intent.getStringExtra("RECEIVERID"));
        shadowOf(main).receiveResult(chat.intent, 3, new Intent().putExtra("USER", alice.id).putExtra("DELETE", 0));
        idle();
        assertFalse(bold(row(list, "Alice")));
    }

    /** Conversations: pages of 15, offset = rows listed; live conversations and deletions move it by one. */
    @Test
    public void pagingOffsetFollowsLiveConversationsAndDeletions() throws Exception {
        double[] at = place();
        String me = knownUser(at);
        // Zoe sits one degree of latitude away, about 111 km, beyond the 5 km search distance. Her
        // connection is used only to emit events for the made-up users W0 to W17.
        OtherUser others = new OtherUser("Zoe", "female", 50, at[0] + 1, at[1]);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < 18; i++) {
            // Each made-up id is Zoe's id plus the index, so it is unique to this test.
            ids.add(others.id + "-" + i);
            others.emit("create_user_v2", "id", ids.get(i), "first_name", "W" + i, "last_name", "Other", "url", "null",
                    "age", i == 0 ? 0 : 20 + i, "gender", "female");
            // W16 and W17 get no conversation here. They are opened live later to move the paging
            // offset.
            if (i < 16) { // W0 is the oldest, W15 the newest; W0 has no age and is 0 km away
                others.emit("create_conversation_v2", "userone", me, "usertwo", ids.get(i), "distance", i == 0 ? 0.0 : 1.0);
            }
        }
        // Zoe's ask runs under the user's own pair, as for the user in knownUser.
        others.ask("load_messages_v2", "userone", me, "usertwo", me, "end", 20);
        MainActivity main = startMain(me, "male", at).get();
        ListConversations list = main.getListConversations();
        // W16 comes while the first page's rows are still being made
        boolean[] came = {false, false};
        sent.once("load_conversation", args -> came[0] = true);
        sent.once("create_conversation", args -> came[1] = true);
        ((SmartTabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).performClick();
        waitQueued("the first page", () -> came[0]);
        others.emit("create_conversation_v2", "userone", ids.get(16), "usertwo", me, "distance", 1.0);
        waitQueued("W16", () -> came[1]);
        // 16 rows: the first page of 15 (W15 down to W1) plus the live W16. W0 is left for the
        // second page.
        waitFor("the first page, W16 and their pictures", () -> names(list).size() == 16 && pictured(list));
        assertEquals("W16", names(list).get(0));
        assertEquals("W15", names(list).get(1));
        // Newest first, so W1 is the oldest on the first page.
        assertEquals("W1", names(list).get(15));

        others.emit("create_conversation_v2", "userone", ids.get(17), "usertwo", me, "distance", 1.0);
        // A live conversation adds a row, and with it one to the offset: 17.
        waitFor("W17", () -> names(list).size() == 17);
        others.emit("delete_conversation", "user_one", ids.get(15), "user_two", me);
        // A deletion removes a row and takes one off the offset: 16.
        waitFor("W15 gone", () -> names(list).size() == 16);

        // the next page starts after the 16 rows listed: W0 alone, no row twice
        waitFor("the second page", () -> scrolledDown(list) && names(list).contains("W0") && !names(list).contains(null));
        // The second page starts at the 16 rows listed, not at 15. Rows W16 and W17 added, W15
        // removed, so nothing is skipped or loaded twice.
        assertEquals(16, sent.of("load_conversation_v2").get(1).getInt("start"));
        // The set and the list have the same size, so no name appears twice.
        assertEquals(17, new HashSet<String>(names(list)).size());
        assertEquals(17, names(list).size());
        // W0's row, made from W1's, shows neither W1's age nor its distance
        View row = list.conversationAdapter.getView(names(list).indexOf("W1"), null, list.lv);
        list.conversationAdapter.getView(names(list).indexOf("W0"), row, list.lv);
        assertEquals("W0", text(row, R.id.firstname));
        assertEquals("", text(row, R.id.age));
        assertEquals("", text(row, R.id.distance));
        // and the page after starts after those 17
        waitFor("the third page asked", () -> scrolledDown(list) && last(sent.of("load_conversation_v2")).getInt("start") == 17);
    }

    /** Swipes the top card, once it is name's, and waits for it to leave (or, refused, to come back). */
    private static void swipe(ListUsers cards, String name, boolean right) throws Exception {
        // The name is matched in full, "Alice," with its comma, against the card's username text.
        waitFor(name + " on top", () -> top(cards) != null && name.equals(text(top(cards), R.id.username)));
        View card = top(cards);
        if (right) {
            cards.flingContainer.getTopCardListener().selectRight();
        } else {
            cards.flingContainer.getTopCardListener().selectLeft(); // what R.id.chat and R.id.left do
        }
        // The comparison is by view identity. Any other view on top, or none, ends the wait.
        waitFor(name + " gone", () -> top(cards) != card);
    }

    private static View top(ListUsers cards) {
        // The fling container's last child is the card on top. An empty container gives null.
        int n = cards.flingContainer.getChildCount();
        return n == 0 ? null : cards.flingContainer.getChildAt(n - 1);
    }

    private static View card(ListUsers cards, String name) {
        // Cards are matched in child order, and the first one with the name wins. null means the
        // card is not shown.
        for (int i = 0; i < cards.flingContainer.getChildCount(); i++) {
            if (name.equals(text(cards.flingContainer.getChildAt(i), R.id.username))) {
                return cards.flingContainer.getChildAt(i);
            }
        }
        return null;
    }

    private static Bitmap picture(View card) {
        // A missing card or a drawable that is not a bitmap gives null. waitFor conditions use
        // that null for "no picture yet".
        Drawable picture = card == null ? null : ((ImageView) card.findViewById(R.id.pictureUsers)).getDrawable();
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap() : null;
    }

    /**
     * Names come from the adapter, not the list view. Items scrolled off screen count, and a null
     * first name is kept as null.
     */
    private static List<String> names(ListConversations list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.conversationAdapter.getCount(); i++) {
            names.add(((Conversation) list.conversationAdapter.getItem(i)).getFirstName());
        }
        return names;
    }

    /**
     * True when no conversation lacks a picture, which includes an empty list.
     */
    private static boolean pictured(ListConversations list) {
        for (int i = 0; i < list.conversationAdapter.getCount(); i++) {
            if (((Conversation) list.conversationAdapter.getItem(i)).getPicture() == null) {
                return false;
            }
        }
        return true;
    }

    /** The row is on screen with its picture. */
    private static boolean shown(View row) {
        // The loader view is made INVISIBLE once the picture is in. A null row counts as not
        // shown.
        return row != null && row.findViewById(R.id.loader).getVisibility() == View.INVISIBLE;
    }

    private static View row(ListConversations list, String name) {
        // Only the list view's children, the rows on screen, are searched. Children without a
        // firstname view are skipped.
        for (int i = 0; i < list.lv.getChildCount(); i++) {
            View row = list.lv.getChildAt(i);
            if (row.findViewById(R.id.firstname) != null && name.equals(text(row, R.id.firstname))) {
                return row;
            }
        }
        return null;
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.lastmessage)).getTypeface();
        // Only a plain BOLD style counts. A null typeface, bold italic or normal text give false.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /** Scrolls down a screen, as a finger does. */
    private static boolean scrolledDown(ListConversations list) {
        // Each call scrolls one list height. It always returns true, so when placed first in a
        // waitFor condition it scrolls again on every check until the next page shows.
        list.lv.scrollListBy(list.lv.getHeight());
        return true;
    }

    private static int news(SmartTabLayout tabs, int tab) {
        return tabs.getTabAt(tab).findViewById(R.id.custom_tab_news).getVisibility();
    }

    private static String text(View view, int id) {
        // The view must have a TextView under that id, or this throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so callers use it only after an event is known to be sent.
        return list.get(list.size() - 1);
    }

    private static void say(OtherUser from, String to, String message) throws Exception {
        // The message id is the text's hashCode, so the same text always gets the same id. The
        // time, date and index are fixed values.
        from.ask("message_v2", "sender", from.id, "receiver", to, "message", message, "timestamp", "10:15:00",
                "date", "2026-03-05", "id_message", message.hashCode(), "index_message", 0, "ack", 1);
    }

    /** A place of the test's own, far from other tests' users. */
    private static double[] place() {
        Random random = new Random();
        // Latitude falls in [-50, 50) and longitude in [-170, 170), so two tests rarely share a
        // neighbourhood.
        return new double[]{-50 + 100 * random.nextDouble(), -170 + 340 * random.nextDouble()};
    }

    /** The app's user as the server knows him. */
    private static String knownUser(double[] at) throws Exception {
        // The user is created on the server through an OtherUser connection, which is closed so
        // that the app's own socket is the one for that id.
        OtherUser me = new OtherUser("Marc", "male", 30, at[0], at[1]);
        me.ask("load_messages_v2", "userone", me.id, "usertwo", me.id, "end", 20);
        me.close();
        return me.id;
    }

    /** Starts the main screen as Splash does: Client as the server replied (at null: no location), socket bound. */
    private static ActivityController<MainActivity> startMain(String id, String interestedBy, double[] at) throws Exception {
        Client client = Client.getInstance();
        client.setFaceBookId(id);
        client.setFirstName("Marc");
        client.setGender("male");
        client.setAge(30);
        // The search is set to 5 km and ages 18 to 40, which covers every other user these tests
        // put nearby.
        client.setInterestedBy(interestedBy);
        client.setSearchDistance(5);
        client.setSearchAgeMin(18);
        client.setSearchAgeMax(40);
        if (at != null) {
            client.setLatitude(at[0]);
            client.setLongitude(at[1]);
        }
        // Opens the app's socket. The test waits until it is connected, then binds it to the user
        // with set_socket, the step Splash takes.
        SocketStatic.getSocket();
        waitFor("the socket", () -> sent.connected());
        sent.emit("set_socket", json("id", id, "version", Utils.getVersion()));
        // setup takes MainActivity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
