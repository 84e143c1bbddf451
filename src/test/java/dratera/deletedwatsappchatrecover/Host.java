/*
 * Test helpers that play the system's and the user's parts around the app on Robolectric. They
 * install a fake WhatsApp package, grant listener access through the secure setting, and switch
 * capture on. They also build and post notifications to the service and seed ChatDb rows with
 * their icon files. await is how tests wait for the app's background work: it idles the main
 * looper in a loop until a condition holds or ten seconds pass.
 */
package dratera.deletedwatsappchatrecover;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dratera.deletedwatsappchatrecover.db.ChatDb;
import dratera.deletedwatsappchatrecover.service.ChatReceiverService;
import dratera.deletedwatsappchatrecover.utils.ChatFactory;
import dratera.deletedwatsappchatrecover.utils.ChatItem;
import dratera.deletedwatsappchatrecover.utils.Utilities;

/** Does the host's part for the tests: WhatsApp's package, notification access, posting. */
public class Host {
    /**
     * The package capture watches; CaptureTest checks that posts from other packages are dropped.
     */
    public static final String WHATSAPP = "com.whatsapp";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs com.whatsapp with a launcher activity, as the phone would have it. */
    public static void installWhatsApp() {
        // Both PackageInfo and its ApplicationInfo carry the name, so lookups by package name find
        // it.
        PackageInfo info = new PackageInfo();
        info.packageName = WHATSAPP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WHATSAPP;
        info.applicationInfo.name = "WhatsApp";
        shadowOf(context().getPackageManager()).installPackage(info);
        // An exported .Main activity gives the package a component to resolve; UtilitiesTest adds
        // its launcher filter separately.
        ActivityInfo home = new ActivityInfo();
        home.packageName = WHATSAPP;
        home.name = WHATSAPP + ".Main";
        home.exported = true;
        home.applicationInfo = info.applicationInfo;
        shadowOf(context().getPackageManager()).addOrUpdateActivity(home);
    }

    /** The user lets ChatReceiverService read notifications in the system settings. */
    public static void grantAccess() {
        // Writes ChatReceiverService's flattened component name as the only entry of
        // enabled_notification_listeners, replacing any earlier value.
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context(), ChatReceiverService.class).flattenToString());
    }

    /** Grants notification access and turns capture on, then starts the listener. */
    public static ChatReceiverService startCapture() {
        grantAccess();
        // commit writes synchronously, so the preference is in place before the service is
        // created.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("state_enabled", true).commit();
        return Robolectric.setupService(ChatReceiverService.class);
    }

    public static Notification notification(String title, String text) {
        // The content intent targets a .Conversation activity in WhatsApp, giving capture a
        // PendingIntent to record.
        Intent chat = new Intent(Intent.ACTION_VIEW).setClassName(WHATSAPP, WHATSAPP + ".Conversation");
        return new Notification.Builder(context(), "messages")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context(), 0, chat, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    public static void post(ChatReceiverService service, String pkg, String tag, Notification notification) {
        // The package is passed as both package and op package, with id 1, this process's uid and
        // user, and the current time as the post time.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, tag, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    public static void post(ChatReceiverService service, String tag, String title, String text) {
        // Posts under WhatsApp's package; a null tag makes an untagged notification.
        post(service, WHATSAPP, tag, notification(title, text));
    }

    /** A chat row as capture keeps it, with its icon file. */
    public static ChatItem store(String tag, String title, String content, long postTime) {
        ChatFactory.initNotificationHandler(context());
        ChatItem item = new ChatItem();
        // Example: title "Alice" at 1000 gives id "Alice_ID_1000" and icon "Alice_ID_1000.png".
        // Two rows with one title and one time would share an id.
        item._id = title + "_ID_" + postTime;
        item.tag = tag;
        item.title = title;
        item.content = content;
        item.postTime = postTime;
        item.packageName = WHATSAPP;
        item.iconName = item._id + ".png";
        // An 8 by 8 bitmap is saved as the item's file, so icon lookups and clear-all removal have
        // a real file.
        Utilities.saveImage(item.getFile(context()), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ChatDb.insertNotification(item);
        return item;
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The deadline is ten seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs queued main-thread work, such as adapter results, before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            // A short sleep lets background threads progress between polls.
            Thread.sleep(10);
        }
    }
}
