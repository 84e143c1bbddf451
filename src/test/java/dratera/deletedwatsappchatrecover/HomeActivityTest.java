/*
 * Robolectric tests of the home screen and the chat details screen. It also holds static helpers
 * that CaptureTest and Start reuse to read list rows. Tests seed rows with Host.store, start
 * HomeActivity, and wait with Host.await for the background load. They then check rows, menu
 * visibility, started intents and ChatDb contents. Counts are read only after the main looper is
 * idled, because the adapters publish reloaded rows on the UI thread, as
 * reloadsChangeTheListsOnlyOnTheUiThread shows.
 */
package dratera.deletedwatsappchatrecover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;

import dratera.deletedwatsappchatrecover.db.ChatDb;
import dratera.deletedwatsappchatrecover.service.ChatReceiverService;
import dratera.deletedwatsappchatrecover.utils.ChatItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {



    /**
     * Both activities use R.id.listview, so this works for home and details.
     */
    static ListView listOf(android.app.Activity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }

    static View row(android.app.Activity activity, int position) {
        ListView list = listOf(activity);
        // Asks the adapter directly for a new row view with no recycled view to reuse.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Starts the home screen and waits for its first load. */
    static HomeActivity startHome(int rows) throws Exception {
        // setupActivity runs through onResume, so its reload has started before await polls the
        // count.
        final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Host.await(() -> listOf(home).getCount() == rows);
        return home;
    }

    @Test
    public void startsWithActionBarListAndEmptyText() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertTrue(home.getSupportActionBar().isShowing());
        View empty = home.findViewById(R.id.empty);
        // No rows are stored, so the empty view set in onCreate is visible.
        assertSame(empty, listOf(home).getEmptyView());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void listsOneRowAChatNewestFirstAndReloadsOnNewMessage() throws Exception {
        Host.store("bob-jid", "Bob", "see you", 1000);
        Host.store("alice-jid", "Alice", "hi", 2000);
        Host.store("alice-jid", "Alice", "how are you", 3000);
        // Three rows over two tags give two rows. Alice comes first because her newest row, at
        // 3000, is newer than Bob's at 1000.
        final HomeActivity home = startHome(2);
        assertEquals("Alice", text(row(home, 0), R.id.nf_title));
        assertEquals("Bob", text(row(home, 1), R.id.nf_title));

        Host.store("carol-jid", "Carol", "hello", 4000);
        // The home screen's receiver reloads on this broadcast; Carol, at 4000, then heads the
        // list.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.action.NOTIFICATION_NEW_MESSAGE"));
        Host.await(() -> listOf(home).getCount() == 3);
        assertEquals("Carol", text(row(home, 0), R.id.nf_title));
    }

    @Test
    public void toggleWritesThePreferenceAndAsksForAccess() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        SwitchCompat toggle = (SwitchCompat) home.findViewById(R.id.capture_switch);
        // The preference defaults to false, so the switch starts off.
        assertFalse(toggle.isChecked());

        toggle.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("state_enabled", false));
        // Access is not granted yet, so turning on opens the listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Still without access, the toggle shows capture off.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.action.NOTIFICATION_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isChecked());

        // Access granted: the listener starts and says so, and the toggle shows capture on.
        Host.grantAccess();
        Robolectric.setupService(ChatReceiverService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());

        toggle.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("state_enabled", true));
        // Turning off writes false and starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void clearAllEmptiesTheListTheTableAndTheIcons() throws Exception {
        ChatItem alice = Host.store("alice-jid", "Alice", "hi", 1000);
        HomeActivity home = startHome(1);
        Menu menu = new RoboMenu(home);
        // The menu is built and prepared by hand on a RoboMenu so the clear_all visibility can be
        // read.
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.clear_all).isVisible());

        assertTrue(shadowOf(home).clickMenuItem(R.id.clear_all));
        Host.await(() -> ChatDb.getAllNotification().isEmpty());
        assertEquals(0, listOf(home).getCount());
        // Clear all also removes the icon file, so getIconFile returns null afterwards.
        assertNull(alice.getIconFile(home));
        // Prepared again with no rows, clear_all is hidden.
        home.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.clear_all).isVisible());
    }

    @Test
    public void deleteChatFromTheRowMenuRemovesItsRows() throws Exception {
        Host.store("bob-jid", "Bob", "see you", 1000);
        Host.store("alice-jid", "Alice", "hi", 2000);
        Host.store("alice-jid", "Alice", "there", 3000);
        HomeActivity home = startHome(2);

        row(home, 0).findViewById(R.id.popup_menu_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete_chat));
        // The list drops to one row before the store is awaited, so the adapter changes its rows
        // at once.
        assertEquals(1, listOf(home).getCount());
        Host.await(() -> ChatDb.getAllNotification().size() == 1);
        assertEquals("Bob", ChatDb.getAllNotification().get(0).title);
        assertEquals("Bob", text(row(home, 0), R.id.nf_title));
    }

    @Test
    public void rowOpensTheChatsMessagesNewestFirstAndUpClosesThem() throws Exception {
        ChatItem first = Host.store("alice-jid", "Alice", "first", 1000);
        Host.store("alice-jid", "Alice", "second", 2000);
        HomeActivity home = startHome(1);

        row(home, 0).performClick();
        // The row starts ChatDetailsActivity for a result with the chat's tag, title and a time
        // string. Its data Uri points at the icon file of the row stored at 1000.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ChatDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("alice-jid", intent.getStringExtra("TAG"));
        assertEquals("Alice", intent.getStringExtra("TITLE"));
        assertNotNull(intent.getStringExtra("TIME"));
        assertEquals(Uri.fromFile(first.getIconFile(home)), intent.getData());

        ActivityController<ChatDetailsActivity> controller = Robolectric.buildActivity(ChatDetailsActivity.class, intent).setup();
        final ChatDetailsActivity details = controller.get();
        assertEquals("Alice", ((TextView) details.findViewById(R.id.nf_title)).getText().toString());
        // The details list shows both messages newest first, each message's text in its nf_title
        // view.
        Host.await(() -> listOf(details).getCount() == 2);
        assertEquals("second", text(row(details, 0), R.id.nf_title));
        assertEquals("first", text(row(details, 1), R.id.nf_title));

        ActionBar bar = details.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(details).clickMenuItem(android.R.id.home));
        // Up in the action bar finishes the details screen.
        assertTrue(details.isFinishing());
    }

    @Test
    public void reloadsChangeTheListsOnlyOnTheUiThread() throws Exception {
        Host.store("alice-jid", "Alice", "hi", 1000);
        HomeActivity home = startHome(1);
        final MainAdapter homeRows = (MainAdapter) listOf(home).getAdapter();
        // After reload and 300 ms of real time without idling, the count is 0. The rows return
        // only once Host.await idles the main looper.
        homeRows.reload();
        Thread.sleep(300);
        assertEquals(0, homeRows.getCount());
        Host.await(() -> homeRows.getCount() == 1);

        // No TIME extra or data is given; the details screen still loads Alice's one message.
        Intent chat = new Intent().putExtra("TAG", "alice-jid").putExtra("TITLE", "Alice");
        final ChatDetailsActivity details = Robolectric.buildActivity(ChatDetailsActivity.class, chat).setup().get();
        final ChatAdapter messages = (ChatAdapter) listOf(details).getAdapter();
        Host.await(() -> messages.getCount() == 1);
        messages.reload();
        Thread.sleep(300);
        assertEquals(0, messages.getCount());
        Host.await(() -> messages.getCount() == 1);
    }

    @Test
    public void backClosesTheTask() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Back starts CloseAllViewsDemo, which is already finishing right after create.
        home.onBackPressed();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CloseAllViewsDemo.class.getName(), next.getComponent().getClassName());
        CloseAllViewsDemo close = Robolectric.buildActivity(CloseAllViewsDemo.class, next).create().get();
        assertTrue(close.isFinishing());
    }
}
