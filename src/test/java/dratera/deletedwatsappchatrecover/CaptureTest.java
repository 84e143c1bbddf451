/*
 * Robolectric tests that feed notifications to ChatReceiverService.onNotificationPosted through
 * Host, then check what lands in ChatDb and on the home screen. setUp installs the WhatsApp
 * package and, through Host.startCapture, grants access, turns capture on and starts a fresh
 * service. The tests cover four things: untagged posts are stored at once; tagged posts are held
 * for two seconds and flushed early by an untagged follow-up; ChatFactory.addOld merges messages
 * that share an id; and some posts are dropped. Background writes are waited for with Host.await.
 */
package dratera.deletedwatsappchatrecover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dratera.deletedwatsappchatrecover.db.ChatDb;
import dratera.deletedwatsappchatrecover.service.ChatReceiverService;
import dratera.deletedwatsappchatrecover.utils.ChatFactory;
import dratera.deletedwatsappchatrecover.utils.ChatItem;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * A new instance for each test, returned by Host.startCapture in setUp.
     */
    private ChatReceiverService service;

    @Before
    public void setUp() {
        Host.installWhatsApp();
        service = Host.startCapture();
    }

    @Test
    public void untaggedNotificationIsKeptAtOnceAndShownOnTheHomeScreen() throws Exception {
        // One row is seeded first, so the home list expects 1 row at start and 2 after Alice's
        // post.
        Host.store("bob-jid", "Bob", "see you", 1000);
        final HomeActivity home = HomeActivityTest.startHome(1);

        // A null tag must be stored under the tag "WhatsApp", as the assertions below require.
        Host.post(service, null, "Alice", "hello");
        Host.await(() -> HomeActivityTest.listOf(home).getCount() == 2);
        // Index 0 must be Alice's captured row, which is newer than Bob's seeded time of 1000.
        ChatItem item = ChatDb.getAllNotification().get(0);
        assertEquals("WhatsApp", item.tag);
        assertEquals("Alice", item.title);
        assertEquals("hello", item.content);
        assertEquals(Host.WHATSAPP, item.packageName);
        // Capture must also have written an icon file for the row.
        assertNotNull(item.getIconFile(home));
        assertEquals("Alice", HomeActivityTest.text(HomeActivityTest.row(home, 0), R.id.nf_title));
    }

    @Test
    public void taggedNotificationWaitsTwoSecondsUnlessAnUntaggedOneFlushesIt() throws Exception {
        Host.post(service, "alice-jid", "Alice", "hi");
        // idleFor advances the looper clock. At 1900 ms the tagged message is still held; after
        // 100 ms more it is written, so the hold is two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(ChatDb.getAllNotification().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.await(() -> ChatDb.getAllNotification().size() == 1);
        assertEquals("alice-jid", ChatDb.getAllNotification().get(0).tag);

        // The untagged summary that follows a tagged message keeps the tagged one in its place.
        Host.post(service, "bob-jid", "Bob", "yo");
        // Bob's untagged summary follows the tagged "yo". Only "yo" is kept under bob-jid and
        // nothing under "WhatsApp", which leaves 2 rows counting Alice's.
        Host.post(service, null, "Bob", "2 new messages");
        Host.await(() -> ChatDb.getAllNotification().size() == 2);
        assertEquals(1, ChatDb.getAllNotificationByTag1("bob-jid").size());
        assertEquals("yo", ChatDb.getAllNotificationByTag1("bob-jid").get(0).content);
        assertTrue(ChatDb.getAllNotificationByTag1("WhatsApp").isEmpty());
    }

    /**
     * Builds an item for addOld with a fixed tag and title; the id decides which row messages join
     * and also names the icon file.
     */
    private static ChatItem message(String id, String text) {
        ChatItem item = new ChatItem();
        item._id = id;
        item.tag = "alice-jid";
        item.title = "Alice";
        item.content = text;
        item.packageName = Host.WHATSAPP;
        item.iconName = id + ".png";
        return item;
    }

    @Test
    public void messagesOfOneIdAreJoinedInOneRowWithoutRepeats() throws Exception {
        // A one-element array lets the lambda change the count; the listener is expected to run
        // once per finished addOld.
        final int[] done = {0};
        ChatFactory.getInstance().setListener(() -> done[0]++);
        Notification notification = Host.notification("Alice", "hi");
        // The four texts on one id are sent without waiting, so they may finish in any order; the
        // lines are sorted before comparing.
        for (String text : new String[] {"a", "b", "c", "d"}) {
            ChatFactory.getInstance().addOld(message("Alice_ID_1", text), notification);
        }
        Host.await(() -> done[0] == 4);
        List<ChatItem> rows = ChatDb.getAllNotification();
        assertEquals(1, rows.size());
        List<String> lines = Arrays.asList(rows.get(0).content.split("\n"));
        Collections.sort(lines);
        assertEquals(Arrays.asList("a", "b", "c", "d"), lines);

        // Here each addOld is awaited before the next. The expected "hello\nlo" shows that "lo" is
        // added even though "hello" ends with it, while its repeat is not.
        for (String text : new String[] {"hello", "lo", "lo"}) {
            ChatFactory.getInstance().addOld(message("Alice_ID_2", text), notification);
            // Read before waiting, so each await expects exactly one more listener call.
            final int posted = done[0] + 1;
            Host.await(() -> done[0] == posted);
        }
        assertEquals("hello\nlo", ChatDb.getNotificationById("Alice_ID_2").content);
    }

    @Test
    public void otherAppsOngoingProgressEmptyAndDisabledCaptureAreSkipped() throws Exception {
        // Five posts must each be dropped: another package, an ongoing event, one with a progress
        // maximum, one with empty text, and one sent while state_enabled is false.
        Host.post(service, "com.example.other", null, Host.notification("Eve", "other app"));
        Notification ongoing = Host.notification("Eve", "ongoing call");
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        Host.post(service, Host.WHATSAPP, null, ongoing);
        Notification progress = Host.notification("Eve", "sending video");
        progress.extras.putInt(Notification.EXTRA_PROGRESS_MAX, 100);
        Host.post(service, Host.WHATSAPP, null, progress);
        Host.post(service, null, "Eve", "");
        // Capture is switched off only around the one post and back on before the kept post.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("state_enabled", false).commit();
        Host.post(service, null, "Eve", "capture off");
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("state_enabled", true).commit();

        Host.post(service, null, "Alice", "kept");
        // Exactly 1 row, holding "kept", shows that none of the five earlier posts was stored.
        Host.await(() -> ChatDb.getAllNotification().size() == 1);
        assertEquals("kept", ChatDb.getAllNotification().get(0).content);
    }
}
