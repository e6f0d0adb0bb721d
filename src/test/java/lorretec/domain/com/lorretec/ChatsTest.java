/*
 * Drives Chats and Record through Robolectric against a live Parse server, and each test creates
 * its own users, room and messages. setUp signs up two users, leaving the second logged in, and
 * saves a fresh room. open starts Chats on that room, and waitForRows blocks until the list has
 * loaded and drawn. Server calls finish on other threads, so waitFor polls while stepping the main
 * looper to let their callbacks run. tearDown stops the refresh timer, waits out any reload and
 * resets Parse's static state.
 */
package lorretec.domain.com.lorretec;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.parse.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** What Chats and Record do, run in the app as Robolectric hosts it, against the Parse server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    ParseUser me, other;
    ParseObject room;
    ActivityController<Chats> controller;
    Chats chats;

    @Before
    public void setUp() throws ParseException {
        // Signed up second, me stays the current user, so messages by me count as the viewer's
        // own.
        other = signUp("other");
        me = signUp("me");
        room = ParseObject.create(Configs.ROOMS_CLASS_NAME);
        room.put(Configs.ROOMS_NAME, "Room " + System.nanoTime());
        room.save();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (chats != null) {
            chats.refreshTimer.cancel();
            waitFor(() -> !chats.pd.isShowing()); // a reload still in flight must not land in the next test
        }
        ParseReset.destroy();
    }

    /**
     * Signs up a user under a unique name and gives it a 4x4 PNG avatar; signUp also makes this
     * user the current one.
     */
    static ParseUser signUp(String name) throws ParseException {
        var user = new ParseUser();
        user.setUsername(name + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        var png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        user.put(Configs.USER_AVATAR, new ParseFile("avatar.png", png.toByteArray()));
        user.save();
        return user;
    }

    /**
     * Saves a chat whose file holds a few fixed bytes; the reported flag decides whether the
     * room's list should show it.
     */
    ParseObject message(ParseUser author, ParseObject inRoom, boolean reported) throws ParseException {
        var chat = ParseObject.create(Configs.CHAT_CLASS_NAME);
        chat.put(Configs.CHAT_ROOM_POINTER, inRoom);
        chat.put(Configs.CHAT_USER_POINTER, author);
        chat.put(Configs.CHAT_IS_REPORTED, reported);
        chat.put(Configs.CHAT_MESSAGE, new ParseFile("voice.m4a", "voice".getBytes()));
        chat.save();
        return chat;
    }

    /**
     * Polls for up to 20 seconds: each round advances the main looper 20 ms so posted callbacks
     * run, then sleeps so server threads can progress; the assertion fails the test on timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until an alert with the message has shown. */
    static void waitForAlert(String message) throws InterruptedException {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))));
    }

    void open(int rows) throws InterruptedException {
        var intent = new Intent(RuntimeEnvironment.getApplication(), Chats.class).putExtra("objectID", room.getObjectId());
        controller = Robolectric.buildActivity(Chats.class, intent).setup();
        chats = controller.get();
        waitForRows(chats, rows);
    }

    /** Waits until the list is loaded with that many rows (any, if negative) and its visible rows are filled. */
    static void waitForRows(Chats chats, int rows) throws InterruptedException {
        var list = chats.chatsListView;
        // The child check means every visible row is drawn, e.g. 11 messages with position 4 last
        // visible need 5 children; a filled date in the last child shows fillValues reached it.
        waitFor(() -> list.getAdapter() != null && !chats.pd.isShowing() && (rows < 0 || list.getCount() == rows)
                && list.getChildCount() == Math.min(list.getCount(), list.getLastVisiblePosition() + 1)
                && (list.getChildCount() == 0
                    || ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ccmDateTxt)).length() > 0));
    }

    <T extends View> T cell(int row, int id) {
        return chats.chatsListView.getChildAt(row).findViewById(id);
    }

    String text(int row, int id) {
        return ((TextView) cell(row, id)).getText().toString();
    }

    /**
     * A cancelled Timer throws IllegalStateException on schedule, so this proves the timer was
     * cancelled.
     */
    static void assertStopped(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 1));
    }

    int countOnServer(boolean reported) throws ParseException {
        return ParseQuery.getQuery(Configs.CHAT_CLASS_NAME)
                .whereEqualTo(Configs.CHAT_ROOM_POINTER, room).whereEqualTo(Configs.CHAT_IS_REPORTED, reported).count();
    }

    @Test
    public void openShowsTheRoomsUnreportedMessagesNewestFirstAndAnAd() throws Exception {
        // me posts first and other second, so newest first puts other in row 0 and me in row 1;
        // the reported message and the one in another room must not appear, leaving two rows.
        message(me, room, false);
        message(other, room, false);
        message(other, room, true);
        var elsewhere = ParseObject.create(Configs.ROOMS_CLASS_NAME);
        elsewhere.save();
        message(other, elsewhere, false);
        // me loses the avatar, so open still has to fill me's row without one.
        me.remove(Configs.USER_AVATAR);
        me.save();
        open(2);

        assertEquals(room.getString(Configs.ROOMS_NAME), ((TextView) chats.findViewById(R.id.chTitleTxt)).getText().toString());
        assertEquals("Loading...", shadowOf(chats.pd).getMessage().toString());
        assertEquals(other.getUsername(), text(0, R.id.ccmUsernameTxt));
        assertEquals(me.getUsername(), text(1, R.id.ccmUsernameTxt));
        assertEquals(Configs.bebasFont, ((TextView) cell(0, R.id.ccmUsernameTxt)).getTypeface());
        assertEquals("Just now", text(1, R.id.ccmDateTxt));
        assertEquals(View.INVISIBLE, cell(0, R.id.ccmProgBar).getVisibility());
        waitFor(() -> ((ImageView) cell(0, R.id.ccmAvatarImg)).getDrawable() != null);
        assertEquals("Ad", ((AdView) chats.findViewById(R.id.admobBanner)).getText().toString());
    }

    @Test
    public void tenMessageLimitFollowsThePreference() throws Exception {
        for (int i = 0; i < 11; i++) message(me, room, false);
        // With the limit on, 11 messages load as 10 rows; the flipped preference and a reload give
        // the other count.
        open(Configs.tenMessLimit ? 10 : 11);
        PreferenceManager.getDefaultSharedPreferences(chats).edit().putBoolean("tenMessLimit", !Configs.tenMessLimit).commit();
        chats.loadChats();
        waitForRows(chats, Configs.tenMessLimit ? 11 : 10);
    }

    @Test
    public void listReloadsEveryRefreshTime() throws Exception {
        open(0);
        message(other, room, false);
        long start = System.currentTimeMillis();
        waitForRows(chats, 1);
        // The new message must arrive through the periodic reload within REFRESH_TIME plus 5
        // seconds, 15 seconds in all.
        assertTrue(System.currentTimeMillis() - start < Configs.REFRESH_TIME + 5000);

        var first = chats.refreshTimer;
        // Going through the lifecycle must cancel the earlier timer, whatever timer the screen
        // holds afterwards.
        controller.pause().stop().restart().resume();
        assertStopped(first);
    }

    @Test
    public void playStreamsTheMessageAndMissingFileToasts() throws Exception {
        var missing = message(me, room, false);
        var voice = message(other, room, false);
        // The voice URL plays for 1000 ms; setting the missing one as a source throws.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getParseFile(Configs.CHAT_MESSAGE).getUrl()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getParseFile(Configs.CHAT_MESSAGE).getUrl()),
                new IOException("gone"));
        open(2);

        // voice is newer, so it is row 0; a second tap must release the first player and start
        // over, with the playing icon, a visible progress bar and the refresh timer stopped.
        cell(0, R.id.ccmPlayButt).performClick();
        var first = chats.mediaPlayer;
        cell(0, R.id.ccmPlayButt).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.drawable.playing_butt, shadowOf(cell(0, R.id.ccmPlayButt).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, cell(0, R.id.ccmProgBar).getVisibility());
        assertStopped(chats.refreshTimer);

        // 1500 ms passes the 1000 ms length, so completion must restore the play icon and hide the
        // bar.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(R.drawable.play_butt, shadowOf(cell(0, R.id.ccmPlayButt).getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, cell(0, R.id.ccmProgBar).getVisibility());

        // Row 1 holds missing, whose source throws, so a toast replaces playback.
        cell(1, R.id.ccmPlayButt).performClick();
        assertEquals("Message not found!", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(chats.mediaPlayer).getState());
    }

    @Test
    public void onlyTheAuthorDeletesAMessage() throws Exception {
        // Newest first, the rows become: the unknown user's message, two of other's, mine at
        // position 3, two more of other's.
        for (int i = 0; i < 2; i++) message(other, room, false);
        var mine = message(me, room, false);
        for (int i = 0; i < 2; i++) message(other, room, false);
        // The author pointer names a user that does not exist on the server, so resolving it
        // fails.
        message(ParseObject.createWithoutData(ParseUser.class, "deletedUser"), room, false);
        open(6);

        // Row 1 belongs to other, so deleting is refused; row 0's author cannot be fetched, so
        // that error shows instead, and nothing is deleted.
        cell(1, R.id.ccmDeleteButt).performClick();
        waitForAlert("You can delete only your own messages!");
        cell(0, R.id.ccmDeleteButt).performClick();
        waitForAlert("Object not found.");
        assertEquals(6, countOnServer(false));

        var list = chats.chatsListView;
        list.scrollListBy(list.getHeight()); // rows that leave the top are reused below
        // After scrolling, position 3 is child 3 minus the first visible position, e.g. child 1 if
        // position 2 is first.
        cell(3 - list.getFirstVisiblePosition(), R.id.ccmDeleteButt).performClick();
        waitFor(() -> chats.chatsArray.size() == 5);
        assertFalse(chats.chatsArray.stream().anyMatch(chat -> chat.getObjectId().equals(mine.getObjectId())));
        assertEquals(5, countOnServer(false));
    }

    @Test
    public void reportMarksTheMessageAfterConfirmAndCancelDoesNot() throws Exception {
        message(other, room, false);
        open(1);

        cell(0, R.id.ccmReportButt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, countOnServer(false));

        cell(0, R.id.ccmReportButt).performClick();
        // Confirming marks it reported, thanks the user, and the next reload drops it from the
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForAlert("Thanks for reporting this message. We'll check it out within 24h.");
        assertEquals(1, countOnServer(true));
        waitForRows(chats, 0);
    }

    @Test
    public void recordButtonOpensRecordAndTheSentMessageShowsInTheList() throws Exception {
        open(0);
        chats.findViewById(R.id.chRecButt).performClick();
        // Opening Record stops the refresh; the started Intent then builds Record, so it carries
        // the room id.
        assertStopped(chats.refreshTimer);
        var started = shadowOf(chats).getNextStartedActivity();
        assertEquals(Record.class.getName(), started.getComponent().getClassName());
        controller.pause().stop();

        var record = Robolectric.buildActivity(Record.class, started).setup().get();
        record.findViewById(R.id.recSendButt).performClick();
        waitForAlert("Record a message first!");

        record.findViewById(R.id.recRecButt).performClick();
        // Written between start and stop, the file holds known bytes that the last assertion
        // compares with the upload.
        Files.write(record.audioFile.toPath(), "recorded voice".getBytes()); // the microphone, which Robolectric lacks
        record.findViewById(R.id.recRecButt).performClick();
        record.findViewById(R.id.recSendButt).performClick();
        waitFor(record::isFinishing);

        // Coming back to Chats must reload and show the sent message, by me, as its only row.
        controller.restart().resume();
        waitForRows(chats, 1);
        var sent = chats.chatsArray.get(0);
        assertEquals(me.getObjectId(), sent.getParseObject(Configs.CHAT_USER_POINTER).getObjectId());
        assertEquals("recorded voice", new String(sent.getParseFile(Configs.CHAT_MESSAGE).getData()));
    }

    @Test
    public void backStopsTheRefreshAndCloses() throws Exception {
        open(0);
        chats.findViewById(R.id.chBackButt).performClick();
        assertTrue(chats.isFinishing());
        assertStopped(chats.refreshTimer);
    }

    @Test
    public void failingQueryShowsItsErrorInAnAlert() throws Exception {
        open(0);
        // Deleting the current session on the server invalidates the stored token, so the next
        // query fails with that error.
        var session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();
        chats.loadChats();
        waitForAlert("Invalid session token");
        assertFalse(chats.pd.isShowing());
    }
}
