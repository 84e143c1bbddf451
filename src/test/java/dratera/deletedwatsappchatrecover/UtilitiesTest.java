/*
 * Robolectric tests of Utilities and IconLoader. They cover three things: capturing a
 * PendingIntent's Intent into an IntentModel and rebuilding it from JSON; choosing the
 * PendingIntent that opens a stored chat; and loading an app icon at a requested size. A custom
 * shadow makes PendingIntent.getIntent return the saved intent for the one test that needs it. The
 * PendingIntent test registers activities and a service in the fake package manager, then checks
 * the kind and target that each captured class name gives.
 */
package dratera.deletedwatsappchatrecover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

import dratera.deletedwatsappchatrecover.utils.ChatItem;
import dratera.deletedwatsappchatrecover.utils.IconLoader;
import dratera.deletedwatsappchatrecover.utils.IntentModel;
import dratera.deletedwatsappchatrecover.utils.Utilities;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /** Gives the hidden PendingIntent.getIntent() an answer, as Android did for this app. */
    @Implements(PendingIntent.class)
    public static class PendingIntentWithIntent extends ShadowPendingIntent {
        /**
         * Returns the Intent that ShadowPendingIntent saved when the PendingIntent was created.
         */
        @Implementation
        protected Intent getIntent() {
            return getSavedIntent();
        }
    }

    @Test
    @Config(shadows = PendingIntentWithIntent.class)
    public void capturedIntentSurvivesJsonAndIsRebuilt() {
        // Action, data with type, an explicit component and a category are all set, so
        // filterEquals compares each of them after the round trip.
        Intent chat = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://chats/1"), "vnd.chat/item")
                .setClassName(Host.WHATSAPP, Host.WHATSAPP + ".Conversation")
                .addCategory(Intent.CATEGORY_DEFAULT);
        IntentModel captured = Utilities.getContentIntent(
                PendingIntent.getActivity(Host.context(), 0, chat, PendingIntent.FLAG_IMMUTABLE));

        Intent rebuilt = Utilities.getIntent(IntentModel.fromJSON(captured.asJsonString()));
        // filterEquals ignores flags, so FLAG_ACTIVITY_NEW_TASK on the rebuilt intent is checked
        // separately.
        assertTrue(rebuilt.filterEquals(chat));
        assertTrue((rebuilt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * A WhatsApp item whose captured intent targets the given class suffix; null leaves
     * contentIntent unset.
     */
    private static ChatItem itemOpening(String className) {
        ChatItem item = new ChatItem();
        item.packageName = Host.WHATSAPP;
        if (className != null) {
            item.contentIntent = new IntentModel();
            item.contentIntent.packageName = Host.WHATSAPP;
            item.contentIntent.className = Host.WHATSAPP + className;
        }
        return item;
    }

    private static String target(PendingIntent pendingIntent) {
        // The short class name is relative to the package, so com.whatsapp.Main reads ".Main".
        return shadowOf(pendingIntent).getSavedIntent().getComponent().getShortClassName();
    }

    @Test
    public void pendingIntentOpensTheCapturedComponentOrTheLauncher() {
        Host.installWhatsApp();
        PackageManager pm = Host.context().getPackageManager();
        // Only .Main gets a MAIN/LAUNCHER filter, which makes it the package's launch activity.
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(Host.WHATSAPP, Host.WHATSAPP + ".Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // .Hidden is registered but left unexported.
        ActivityInfo hidden = new ActivityInfo();
        hidden.packageName = Host.WHATSAPP;
        hidden.name = Host.WHATSAPP + ".Hidden";
        shadowOf(pm).addOrUpdateActivity(hidden);
        ServiceInfo sync = new ServiceInfo();
        sync.packageName = Host.WHATSAPP;
        sync.name = Host.WHATSAPP + ".Sync";
        sync.exported = true;
        shadowOf(pm).addOrUpdateService(sync);

        // Expected targets: .Main gives an activity intent to .Main. The unexported .Hidden and a
        // missing intent fall back to the launcher .Main. The exported .Sync service gives a
        // service intent, and the unregistered .Receiver gives a broadcast. A package with no
        // launcher gives null.
        PendingIntent main = Utilities.getPendingIntent(Host.context(), itemOpening(".Main"));
        assertTrue(shadowOf(main).isActivity());
        assertEquals(".Main", target(main));
        assertEquals(".Main", target(Utilities.getPendingIntent(Host.context(), itemOpening(".Hidden"))));
        assertEquals(".Main", target(Utilities.getPendingIntent(Host.context(), itemOpening(null))));
        PendingIntent service = Utilities.getPendingIntent(Host.context(), itemOpening(".Sync"));
        assertTrue(shadowOf(service).isService());
        assertEquals(".Sync", target(service));
        PendingIntent broadcast = Utilities.getPendingIntent(Host.context(), itemOpening(".Receiver"));
        assertTrue(shadowOf(broadcast).isBroadcast());
        assertEquals(".Receiver", target(broadcast));
        ChatItem noLauncher = itemOpening(null);
        noLauncher.packageName = "com.example.none";
        assertNull(Utilities.getPendingIntent(Host.context(), noLauncher));
    }

    @Test
    public void iconLoaderFallsBackToTheAppIconAtTheAskedSize() {
        Host.installWhatsApp();
        PackageManager pm = Host.context().getPackageManager();
        Bitmap icon = IconLoader.getBitmap(pm, Host.WHATSAPP, Host.WHATSAPP + ".Missing", 16);
        assertNotNull(icon);
        // The asked size is 16; any width from 16 to 31 passes.
        assertTrue(icon.getWidth() >= 16 && icon.getWidth() < 32);
        // An unknown package gives null from both lookups.
        assertNull(IconLoader.getBitmap(pm, "com.example.none", "", 16));
        assertNull(IconLoader.getBitmapByPackageName(Host.context(), "com.example.none"));
    }
}
