/*
 * Keeps one process-wide record of captured notifications: an in-memory map from tag to the latest
 * Notification, rows stored through ChatDb, and icon images saved to the cache directory.
 * initNotificationHandler has to run before the other methods, because it sets the application
 * context, the database helper and the "deleted" marker text that addOld uses when merging.
 * addOld, deleteNotification and clearAll each do their work in a parallel background AsyncTask.
 * Each then sends the local broadcast "com.action.NOTIFICATION_NEW_MESSAGE" on the main thread,
 * and addOld also calls every Listener registered through setListener.
 */
package dratera.deletedwatsappchatrecover.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.AsyncTaskCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dratera.deletedwatsappchatrecover.db.ChatDb;
import dratera.deletedwatsappchatrecover.db.DB;
import dratera.deletedwatsappchatrecover.service.ChatReceiverService;

public class ChatFactory {
    public interface Listener {
        void onNotification();
    }

    /**
     * Application context set by initNotificationHandler; it is null before that call, so every
     * background task's broadcast depends on init having run first.
     */
    private static Context mContext;
    /**
     * Created when the class loads, but its database helper stays null until
     * initNotificationHandler runs.
     */
    private static ChatFactory _instance = new ChatFactory();
    /**
     * A plain list with no locking; notifyDefault reads it from onPostExecute on the main thread.
     */
    private ArrayList<Listener> listeners = new ArrayList<>();
    private DB mNotificationDbHelper;
    /**
     * Maps a tag to the last Notification seen for it; it is synchronized because parallel
     * background tasks put, remove and clear entries.
     */
    private Map<String, Notification> map = Collections.synchronizedMap(new HashMap<String, Notification>());
    /**
     * Marker text that addOld looks for in new content to detect a deleted message; it is set once
     * by initNotificationHandler.
     */
    static String deletedText;

    private ChatFactory() {

    }

    public static void initNotificationHandler(Context context) {
        mContext = context.getApplicationContext();
        // The helper gets the context as passed in, while mContext keeps the application context.
        _instance.mNotificationDbHelper = new DB(context);
        deletedText = text(context);
    }

    // Uses WhatsApp's own localized "message deleted" text when available
    private static String text(Context c) {
        // Fallback used when the package is not installed, the resource id is 0, or any exception
        // is caught below.
        String text = "This message was deleted";
        try {
            final String packageName = "com.whatsapp";
            Resources resourcesForApplication = c.getPackageManager().getResourcesForApplication(packageName);
            int identifier = resourcesForApplication.getIdentifier("revoked_msg_incoming", "string", packageName);
            if (identifier != 0) {
                text = resourcesForApplication.getString(identifier);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public static ChatFactory getInstance() {
        return _instance;
    }

    /**
     * Runs only from addOld's onPostExecute, so listeners are called on the main thread after the
     * row is written.
     */
    private void notifyDefault() {
        Iterator<Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onNotification();
        }
    }

    /**
     * Returns null for a tag never added, or one removed by deleteNotification or clearAll.
     */
    @Nullable
    public Notification getNotification(String tag) {
        return map.get(tag);
    }

    public void setListener(Listener listener) {
        // Duplicate registrations are ignored; contains compares with equals.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void deleteNotification(final ChatItem bean) {
        AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The in-memory entry and the stored rows for the tag are both removed before the
                // broadcast tells receivers to reload.
                map.remove(bean.tag);
                ChatDb.deleteNotificationByTag(bean.tag);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.action.NOTIFICATION_NEW_MESSAGE"));
            }
        });
    }

    public void addOld(final ChatItem bean, final Notification notification) {
        AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A null bean or a null _id skips all storage, but onPostExecute still notifies
                // listeners and broadcasts.
                if (!(bean == null || bean._id == null)) {
                    if (bean.tag == null) {
                        bean.tag = "WhatsApp";
                    }
                    // A newer notification replaces the older one for the same tag.
                    map.put(bean.tag, notification);
                    // Prefers the notification's own large icon, then the sending app's icon; the
                    // app icon lookup can return null.
                    Bitmap bmp = notification.largeIcon;
                    if (bmp == null) {
                        bmp = IconLoader.getBitmapByPackageName(mContext, bean.packageName);
                    }
                    Utilities.saveImage(bean.getFile(mContext), bmp);
                    // Tasks run in parallel, so reading and writing one id's row is done by one
                    // task at a time.
                    synchronized (ChatFactory.this) {
                        ChatItem nb = ChatDb.getNotificationById(bean._id);
                        if (nb == null) {
                            ChatDb.insertNotification(bean);
                        } else {
                            // A deletion keeps the stored text and marks it instead; for example,
                            // stored "hi" becomes "hi(Deleted)".
                            if (bean.content.contains(deletedText)) {
                                bean.content = nb.content + "(Deleted)";
                            } else {
                                // A repeat of the last stored line is dropped, and new text is
                                // appended on its own line. Example: stored "hi" plus new "hi" stays
                                // "hi"; stored "hi" plus new "bye" becomes "hi\nbye", and stored
                                // "hello" plus new "lo" becomes "hello\nlo".
                                if (!("\n" + nb.content).endsWith("\n" + bean.content)) {
                                    bean.content = nb.content + "\n" + bean.content;
                                } else {
                                    bean.content = nb.content;
                                }
                            }
                            ChatDb.updateNotification(bean);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyDefault();
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.action.NOTIFICATION_NEW_MESSAGE"));
            }
        });
    }

    /**
     * Both accessors depend on initNotificationHandler having created the helper.
     */
    public SQLiteDatabase getWritableDb() {
        return mNotificationDbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return mNotificationDbHelper.getReadableDatabase();
    }

    public void clearAll() {
        AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                map.clear();
                // Icon files are deleted first, while the stored rows still give each item's icon
                // file name; after the table is cleared those names are gone.
                List<ChatItem> notifications = ChatDb.getAllNotification();
                for (ChatItem item : notifications) {
                    Utilities.delete(item.getFile(mContext));
                }
                ChatDb.clearNotifications();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.action.NOTIFICATION_NEW_MESSAGE"));
            }
        });
    }

    /**
     * Removes by equals; an unregistered listener is left alone.
     */
    public void remove(ChatReceiverService listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
