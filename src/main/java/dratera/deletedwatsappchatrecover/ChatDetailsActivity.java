/*
 * Shows one conversation. A header holds the title and time text from the launching Intent, plus
 * an optional icon loaded from the Intent's data Uri. Below it is a ListView backed by a
 * ChatAdapter for the Intent's TAG extra. The list reloads on every onResume and whenever a local
 * broadcast with the new-message action arrives; the receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package dratera.deletedwatsappchatrecover;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class ChatDetailsActivity extends AppCompatActivity {
    private ChatAdapter mAdapter;
    private ListView mListView;
    private ActionBar bar;
    private ImageView im_icon;
    private TextView nf_title, nf_content;

    /**
     * Receives only broadcasts sent through LocalBroadcastManager in this process; the adapter
     * ignores the reload when a load is already running, so bursts of messages cause one load at a
     * time.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.reload();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here; it closes the screen with its exit transition, and
        // every other item goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            ActivityCompat.finishAfterTransition(this);
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        // A missing extra gives null, and TextView shows null as empty text.
        String title = getIntent().getStringExtra("TITLE");
        String time = getIntent().getStringExtra("TIME");

        im_icon = (ImageView) findViewById(R.id.im_icon);

        nf_content = (TextView) findViewById(R.id.nf_content);
        nf_title = (TextView) findViewById(R.id.nf_title);

        nf_title.setText(title);
        nf_content.setText(time);


        // MainAdapter sets the data to null when an item has no icon file; then no image is loaded
        // and im_icon keeps its layout's look.
        if (getIntent().getData() != null) {
            Glide.with((Activity) this).load(getIntent().getData()).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                    if (resource != null) {
                        // setBackground needs API 16, which is why this callback carries
                        // RequiresApi.
                        im_icon.setBackground(new BitmapDrawable(getResources(), resource));
                    }

                }
            });
        }

        mListView = (ListView) findViewById(R.id.listview);

        String tag = getIntent().getStringExtra("TAG");
        View emptyText = findViewById(R.id.empty);
        mAdapter = new ChatAdapter(this, tag);
        mListView.setAdapter(mAdapter);
        // The empty view appears whenever the adapter count is zero, which includes the moment a
        // reload clears the list.
        mListView.setEmptyView(emptyText);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.action.NOTIFICATION_NEW_MESSAGE");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    }

    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            // just in case, if receiver is not registered, this will crash
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate; the reload is ignored while the constructor's
        // first load is still running, so opening the screen usually does not load twice.
        if (mAdapter != null) {
            mAdapter.reload();
        }
    }
}
