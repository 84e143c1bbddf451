/*
 * Shows the stored chats in a ListView through MainAdapter and lets the user turn capture on or
 * off with a switch backed by the "state_enabled" preference. onCreate opens the chat store
 * through ChatFactory, wires the adapter and its empty view, and registers a local receiver for
 * two actions. After that, onResume and the receiver keep the switch and the list current. The
 * switch shows the preference combined with the Utilities.isNotificationEnabled check, and turning
 * it on while that check fails opens the system listener settings. onDestroy unregisters the
 * receiver that onCreate registered.
 */
package dratera.deletedwatsappchatrecover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;

import dratera.deletedwatsappchatrecover.utils.ChatFactory;
import dratera.deletedwatsappchatrecover.utils.Utilities;

/**
 * Lists one row per chat, with the capture toggle above the list and "clear all" in the options
 * menu.
 */
public class HomeActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Set in onCreate, then reloaded on every resume and on each new-message broadcast.
     */
    private MainAdapter mAdapter;
    /**
     * Its change listener is attached only by refreshCaptureSwitch, so user taps reach
     * onCheckedChanged only from the first onResume on.
     */
    private SwitchCompat mCaptureSwitch;

    /**
     * NOTIFICATION_STATE_CHANGED refreshes the toggle; NOTIFICATION_NEW_MESSAGE reloads the list.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With this filter, any other action is NOTIFICATION_NEW_MESSAGE, which reloads the
            // rows.
            if ("com.action.NOTIFICATION_STATE_CHANGED".equals(intent.getAction())) {
                refreshCaptureSwitch();
            } else if (mAdapter != null) {
                mAdapter.reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // The screen can start before the listener service does, so the store is opened here too.
        ChatFactory.initNotificationHandler(this);

        ListView listView = (ListView) findViewById(R.id.listview);
        mAdapter = new MainAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.empty));

        mCaptureSwitch = (SwitchCompat) findViewById(R.id.capture_switch);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.action.NOTIFICATION_NEW_MESSAGE");
        filter.addAction("com.action.NOTIFICATION_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Shows capture on only while it is wanted and the system lets ChatReceiverService listen.
     */
    private void refreshCaptureSwitch() {
        boolean wanted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("state_enabled", false);
        // The listener is detached around setChecked so this programmatic change does not run
        // onCheckedChanged. That call would rewrite the preference and could open the settings
        // screen.
        mCaptureSwitch.setOnCheckedChangeListener(null);
        // Example: the preference is true but access is missing, so the result is false; the
        // switch shows off while the stored wish stays on.
        mCaptureSwitch.setChecked(wanted && Utilities.isNotificationEnabled(this));
        mCaptureSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The wish is stored even without access; refreshCaptureSwitch later combines it with the
        // access check.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("state_enabled", isChecked).apply();
        // Turning off never opens settings; turning on opens them only when access is lacking.
        if (isChecked && !Utilities.isNotificationEnabled(this)) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The adapters rebuild the menu after each load, so this follows the row count.
        menu.findItem(R.id.clear_all).setVisible(mAdapter.getCount() > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_all) {
            // The adapter does the removal; returning true marks the item as handled.
            mAdapter.clearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back starts CloseAllViewsDemo instead of calling super, so this activity is not finished
        // here.
        startActivity(new Intent(this, CloseAllViewsDemo.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Access may have changed while the user was in the system settings, so the switch and the
        // rows are read again on every resume.
        refreshCaptureSwitch();
        mAdapter.reload();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
