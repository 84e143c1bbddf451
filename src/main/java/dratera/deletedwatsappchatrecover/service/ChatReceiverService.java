/*
 * Listens for posted notifications and, while the "state_enabled" preference is true, turns
 * WhatsApp notifications into ChatItems passed to ChatFactory.addOld. An untagged notification
 * flushes at once, forwarding the last buffered item if any, else its own. Tagged ones collect in
 * the parallel lists beans and sbns, and a runnable posted 2 seconds after the first forwards the
 * item only if it is still alone. The service registers as ChatFactory's listener on create and
 * unregisters on destroy.
 */
package dratera.deletedwatsappchatrecover.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dratera.deletedwatsappchatrecover.utils.ChatFactory;
import dratera.deletedwatsappchatrecover.utils.ChatItem;
import dratera.deletedwatsappchatrecover.utils.Utilities;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ChatReceiverService extends NotificationListenerService implements ChatFactory.Listener{
    private PowerManager powerManager;

    /**
     * Parallel buffer with sbns: the Notification at each index of sbns belongs to the ChatItem at
     * the same index here, and both lists are cleared together.
     */
    private List<ChatItem> beans=new ArrayList<>();
    /**
     * Runs on mHandler 2 seconds after the first tagged item is buffered. With two or more items
     * nothing is forwarded here; they wait for the next untagged notification or for
     * onNotification.
     */
    private Runnable mDelayedRunnable=new Runnable() {
        @Override
        public void run() {
            if (beans.size()==1){
                ChatFactory.getInstance().addOld(beans.get(0), sbns.get(0));
                sbns.clear();
                beans.clear();
            }
        }
    };
    /**
     * Bound to the looper of the thread that constructs the service, so the delayed runnable runs
     * there.
     */
    private Handler mHandler=new Handler();
    private List<Notification> sbns=new ArrayList<>();
    public ChatReceiverService() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.action.NOTIFICATION_STATE_CHANGED"));
        ChatFactory.initNotificationHandler(this);
        ChatFactory.getInstance().setListener(this);
        powerManager = (PowerManager)getSystemService(POWER_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ChatFactory.getInstance().remove(this);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn!=null&&!sbn.getPackageName().equals(getPackageName())){
            onNotification(sbn);
        }
    }

    private void onNotification(StatusBarNotification sbn) {
        // Defaults to false, so nothing is recorded until the preference is switched on.
        boolean isShow= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("state_enabled", false);
        if (isShow){
            if ("com.whatsapp".equals(sbn.getPackageName())){
                    showMyNotificationOld(sbn);
            }
        }
    }

    private void showMyNotificationOld(StatusBarNotification sbn) {
        ChatItem bean=getModelOld(sbn);
        // Trace: tagged A buffers [A] and starts the timer; tagged B within 2 seconds makes [A, B]
        // and cancels it; untagged C then forwards B with B's Notification, and A and C are
        // dropped.
        if (sbn.getTag()==null){
            if (beans.size()>=1) {
                ChatItem lastBean=beans.get(beans.size()-1);
                // Reads the same index as lastBean, relying on the two lists staying the same
                // length.
                Notification notification=sbns.get(beans.size()-1);
                if (lastBean!=null&&notification!=null){
                    ChatFactory.getInstance().addOld(lastBean, notification);
                }
            }else {
                ChatFactory.getInstance().addOld(bean, sbn.getNotification());
            }
            sbns.clear();
            beans.clear();
        }else{
            if (bean!=null&&sbn!=null){
                beans.add(bean);
                sbns.add(sbn.getNotification());
                mHandler.removeCallbacks(mDelayedRunnable);
                if (beans.size()==1)
                    mHandler.postDelayed(mDelayedRunnable,2000);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {

    }

    /**
     * Returns null for ongoing, non-clearable, this app's or com.android.* notifications, progress
     * notifications with a positive maximum, ones with an empty title or text, and any exception
     * while reading.
     */
    @SuppressLint("NewApi")
    @Nullable
    public ChatItem getModelOld(StatusBarNotification sbn) {
        if (sbn==null)return null;
        if (sbn.isOngoing())return null;
        if (!sbn.isClearable())return null;
        if (sbn.getPackageName().equals(getPackageName()))return null;
        if (sbn.getPackageName().startsWith("com.android"))return null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                Object o=sbn.getNotification().extras.get(Notification.EXTRA_PROGRESS_MAX);
                if (o!=null){
                    if ((Integer) o>0){
                        return null;
                    }
                }
            }
        }catch (Exception e){}
        try {
                // Fails, and so returns null, if the sender's package cannot be loaded; before
                // KitKat this context inflates the sender's layout.
                Context context = createPackageContext(sbn.getPackageName(), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                Resources res = context.getResources();
                ChatItem bean=new ChatItem();
                CharSequence title, text;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Bundle extras = sbn.getNotification().extras;
                    Object os=extras.get(Notification.EXTRA_TITLE);
                    // Styled titles of any CharSequence class are flattened to plain strings, and
                    // any other value is cast to String.
                    if (os instanceof CharSequence){
                        title=os.toString();
                    } else {
                        title = (String) os;
                    }
                    text=extras.getCharSequence(Notification.EXTRA_TEXT);
                }else {
                    // Without extras, the content view is inflated and re-applied, and the
                    // framework title and text views are read from it.
                    RemoteViews views = sbn.getNotification().contentView;
                    View view = LayoutInflater.from(context).inflate(views.getLayoutId(), null);
                    views.reapply(this, view);

                    int titleId = res.getIdentifier("android:id/title", null, null);
                    int textId = res.getIdentifier("android:id/text", null, null);
                    title = ((TextView) view.findViewById(titleId)).getText();
                    text = ((TextView) view.findViewById(textId)).getText();
                }
                if (title==null||TextUtils.isEmpty(title)){
                    return null;
                }
                if (TextUtils.isEmpty(text)){
                    return null;
                }
                bean.title = title.toString();
                bean.content = text.toString();
                bean.tag=sbn.getTag();
                bean.notificationId=sbn.getId();
                bean.packageName=sbn.getPackageName();
                bean.postTime=sbn.getPostTime();
                // For example, title "Ann" at 1234 ms gives "Ann_ID_1234", so repeated titles
                // still get distinct ids unless built in the same millisecond.
                bean._id=bean.title+"_ID_"+System.currentTimeMillis();
                bean.iconName=Utilities.iconName()+".png";
                bean.contentIntent= Utilities.getContentIntent(sbn.getNotification().contentIntent);
                return bean;
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
    }



    @SuppressLint("NewApi")
    private boolean isPower(){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH?powerManager.isInteractive():powerManager.isScreenOn();
    }

    /**
     * ChatFactory listener callback: discards every buffered item and cancels the pending timer,
     * so nothing buffered earlier is forwarded.
     */
    @Override
    public void onNotification() {
        sbns.clear();
        beans.clear();
        mHandler.removeCallbacks(mDelayedRunnable);
    }


}
