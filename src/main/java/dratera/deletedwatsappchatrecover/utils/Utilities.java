/*
 * Static helpers for checking notification-listener access, deleting and saving files, checking
 * connectivity, and rebuilding tappable intents from captured notifications. getContentIntent
 * copies the Intent wrapped in a PendingIntent into an IntentModel by reflection, and
 * getIntent(IntentModel) turns that model back into an Intent. getPendingIntent wraps the rebuilt
 * Intent as an activity, service or broadcast PendingIntent, depending on what the package manager
 * reports for the component. When there is no component, or it is not exported, it falls back to
 * the package's launcher intent from getIntent(Context, String). No mutable state is kept between
 * calls.
 */
package dratera.deletedwatsappchatrecover.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import dratera.deletedwatsappchatrecover.service.ChatReceiverService;

public class Utilities {


    /**
     * Secure-settings key whose value lists the enabled notification listeners as flattened
     * component names joined by colons.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";



    /**
     * Matches on package only, so any listener component of this app counts. For
     * "a.b/a.b.X:c.d/c.d.Y", the value splits into two entries and returns true if this app's
     * package is a.b or c.d; a null or empty setting returns false.
     */
    public static boolean isNotificationEnabled(Context context){
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // Malformed entries make unflattenFromString return null and are skipped rather
                // than ending the scan.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }



    /**
     * A null or empty path does nothing, and any exception is swallowed, so the caller gets no
     * sign of whether the file went away.
     */
    public static void delete(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                File   file = new File(url);
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * create PendingIntent by {@link ChatItem}, or null when the launcher activity it needs is missing
     */
    @SuppressLint("WrongConstant")
    @Nullable
    public static PendingIntent getPendingIntent(@NonNull Context context, @NonNull ChatItem bean) {
        PendingIntent pendingIntent;
        IntentModel   contentIntent = bean.contentIntent;
        // With no captured component, the fallback is the package's launcher activity. getIntent
        // returns null when that package has no launcher entry, and then so does this.
        if (contentIntent == null || TextUtils.isEmpty(contentIntent.packageName)) {
            Intent              intent =getIntent(context, bean.packageName);
            if (intent == null) return null;
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntent;
        }

        // Built before the lookups because the activity, service and broadcast branches all send
        // this same rebuilt intent.
        Intent          intent        = getIntent(contentIntent);
        PackageManager  packageManager = context.getPackageManager();
        ComponentName   component     = new ComponentName(contentIntent.packageName, contentIntent.className);
        ActivityInfo    activityInfo;
        try {
            // Throws NameNotFoundException when the component is not a registered activity, which
            // sends control on to the service check below.
            activityInfo = packageManager.getActivityInfo(component, 0);
            // A component that is not exported cannot be launched by this app, so the package's
            // launcher activity is used instead, which may itself be null.
            if (activityInfo.exported) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent launchIntent = getIntent(context, contentIntent.packageName);
                pendingIntent = launchIntent == null ? null : PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            return pendingIntent;
        } catch (PackageManager.NameNotFoundException e) {
            // not an activity, try it as a service
        }
        // Same approach as above for services: exported ones are started directly, others fall
        // back to the launcher activity.
        try {
            ServiceInfo serviceInfo = packageManager.getServiceInfo(component, 0);
            if (serviceInfo.exported) {
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent launchIntent = getIntent(context, contentIntent.packageName);
                pendingIntent = launchIntent == null ? null : PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            return pendingIntent;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached only when the component is neither a known activity nor a known service. Every
        // branch uses request code 0 with FLAG_UPDATE_CURRENT, so an equal intent reuses the
        // existing PendingIntent and has its extras replaced.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Get Launcher Activity intent by pkg 
     */
    @SuppressLint("WrongConstant")
    @Nullable
    public static Intent getIntent(@NonNull Context context, @NonNull String packageName) {
        Intent resolveIntent = new Intent(
                Intent.ACTION_MAIN);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            PackageManager pm = context.getPackageManager();
            // Scans every launcher activity on the device and returns the first one whose package
            // matches exactly, so a package with several launcher entries yields whichever the
            // query lists first.
            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
            for (int i = 0; i < apps.size(); i++) {
                ResolveInfo ri = apps.get(i);
                String pkgName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;
                if (pkgName.equals(packageName)) {
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                    // context that is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(pkgName, className);
                    return intent;
                }
            }
        } catch (Exception e) {
        }
        // No match, or an exception during the query, gives null; callers must handle that.
        return null;
    }

    /**
     * create Intent by {@link IntentModel}
     */
    @SuppressLint("WrongConstant")
    @NonNull
    public static Intent getIntent(@NonNull IntentModel model) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(model.action)) {
            intent.setAction(model.action);
        }
        // Both are set in one call because Intent.setData clears the type and setType clears the
        // data, so setting them separately would keep only the last one.
        if (!TextUtils.isEmpty(model.type) && !TextUtils.isEmpty(model.dataString)) {
            intent.setDataAndType(Uri.parse(model.dataString), model.type);
        } else {
            if (!TextUtils.isEmpty(model.type)) {
                intent.setType(model.type);
            }
            if (!TextUtils.isEmpty(model.dataString)) {
                intent.setData(Uri.parse(model.dataString));
            }
        }
        // Pins the intent to the captured component explicitly, so no resolution by action or
        // category is involved.
        intent.setClassName(model.packageName, model.className);
        if (model.categoryList != null) {
            Iterator<String> iterator = model.categoryList.iterator();
            while (iterator.hasNext()) {
                intent.addCategory(iterator.next());
            }
        }
        return intent;

    }

    //generate random icon name
    public static String iconName() {
        // A UUID string is 36 characters with 4 hyphens, so this returns 32 hex characters, random
        // for each call.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * create IntentModel by {@link PendingIntent}
     */
    @NonNull
    public static IntentModel getContentIntent(@NonNull PendingIntent pendingIntent) {
        IntentModel contentIntent = new IntentModel();
        try {
            // PendingIntent.getIntent is not public API, so it is reached by reflection. If any
            // step fails, the exception is swallowed and the model keeps whatever fields were set
            // before the failure, possibly none.
            Method method = pendingIntent.getClass().getDeclaredMethod("getIntent");
            method.setAccessible(true);
            Intent intent = (Intent) method.invoke(pendingIntent);
            contentIntent.action = intent.getAction();
            contentIntent.type = intent.getType();
            contentIntent.dataString = intent.getDataString();
            contentIntent.scheme = intent.getScheme();
            Set<String> categoryList = intent.getCategories();
            // getCategories returns null when the intent has no categories, and then categoryList
            // stays unset.
            if (categoryList != null) {
                contentIntent.categoryList = new ArrayList<>();
                for (String category : categoryList) {
                    contentIntent.categoryList.add(category);
                }
            }
            ComponentName component = intent.getComponent();
            // An implicit intent has no component, which leaves packageName empty so that
            // getPendingIntent takes its launcher fallback.
            if (component != null) {
                contentIntent.className = component.getClassName();
                contentIntent.packageName = component.getPackageName();
            }
        } catch (Exception e) {
        }
        return contentIntent;
    }

    /**
     * Creates missing parent directories, writes the bitmap as PNG and returns the file; on an
     * IOException it returns null instead.
     */
    public static File saveImage(String photoPath, Bitmap image) {
        FileOutputStream fileOutputStream = null;
        File file = null;
        try {
            file = new File(photoPath);
            if(!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            fileOutputStream = new FileOutputStream(
                    file);
            // PNG is lossless, so the quality value 100 has no effect. The stream is closed
            // after writing.
            image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The file is set to null so callers can treat null as a failed write.
            file = null;
        }
        return file;
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requires an active network that is both available and connected; with no active network,
        // the first check returns false before the others run.
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void handlerNotification(Context context, ChatItem bean) {

        // The request code is the current time in milliseconds truncated to an int, so calls made
        // at different moments usually get distinct PendingIntents.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, (int) System.currentTimeMillis(),
                        new Intent(context, ChatReceiverService.class), 0
                );

        getContentIntent(pendingIntent);
    }

}
