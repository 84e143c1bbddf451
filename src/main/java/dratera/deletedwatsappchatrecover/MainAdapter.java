/*
 * Backs the home ListView with chat items grouped by conversation, loaded the same way as
 * ChatAdapter. A worker thread reads ChatDb, then the UI thread fills the list, clears isLoading,
 * notifies the view and rebuilds the menu. Each row shows a title, content, time and icon: Glide
 * loads the icon from the item's file when one exists, otherwise IconLoader loads it by package
 * name. Tapping a row opens ChatDetailsActivity for that item, and the row's overflow menu can
 * delete the item from both the store and the list.
 */
package dratera.deletedwatsappchatrecover;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dratera.deletedwatsappchatrecover.db.ChatDb;
import dratera.deletedwatsappchatrecover.utils.ChatFactory;
import dratera.deletedwatsappchatrecover.utils.ChatItem;
import dratera.deletedwatsappchatrecover.utils.IconLoader;

public class MainAdapter extends BaseAdapter {
    private boolean isLoading = true;
    private final List<ChatItem> mNotifications = new ArrayList<>();
    private HomeActivity activity;
    private LayoutInflater mInflater;
    private ExecutorService mExecutorService;
    /**
     * Glide shows this drawable when an icon file fails to load; it is read only in
     * onBindViewHolder.
     */
    private Drawable defaultDrawable;

    public MainAdapter(HomeActivity activity) {
        this.activity = activity;
        mInflater = activity.getLayoutInflater();


        IconLoader.init(activity);

        load();

        // Looked up once by a fixed package name, not once per row.
        defaultDrawable = IconLoader.getDrawableByPackageName(activity, "com.whatsapp");
    }

    /**
     * The same rule as in ChatAdapter applies: a reload during a running load is ignored, and
     * otherwise the list is emptied before reading again.
     */
    public void reload() {
        if (!isLoading) {
            isLoading = true;
            mNotifications.clear();
            notifyDataSetChanged();
            load();
        }
    }

    private void load() {
        // A new single-thread executor is made per load and shut down once its task is queued.
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Read on the worker thread; the list is filled on the UI thread with the notify.
                final List<ChatItem> items = ChatDb.getAllNotificationInGroup();

                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            mNotifications.addAll(items);
                            notifyDataSetChanged();
                            ActivityCompat.invalidateOptionsMenu(activity);
                        }
                    });
                }
            }
        });
        mExecutorService.shutdown();
    }

    @Override
    public int getCount() {
        return mNotifications.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        NotificationHolder holder;
        if (view == null) {
            holder = onCreateViewHolder(viewGroup);
            view = holder.itemView;
            view.setTag(holder);
        } else {
            holder = (NotificationHolder) view.getTag();
        }

        onBindViewHolder(holder, position);
        return view;
    }

    static class NotificationHolder {
        private final TextView tvAppName;
        private final TextView tvContent;
        private final TextView tvTime;
        private final View itemView;
        private final ImageView imMore;
        final ImageView imageApp;

        public NotificationHolder(View view) {
            itemView = view;
            imageApp = (ImageView) view.findViewById(R.id.im_icon);
            tvAppName = (TextView) view.findViewById(R.id.nf_title);
            tvContent = (TextView) view.findViewById(R.id.nf_content);
            tvTime = (TextView) view.findViewById(R.id.nf_time);
            imMore = (ImageView) view.findViewById(R.id.popup_menu_more);
            // With SRC_ATOP, the tint recolors only the icon's opaque pixels, so the icon keeps
            // its shape.
            imMore.setColorFilter(0xFF00963E, PorterDuff.Mode.SRC_ATOP);
        }


    }

    /**
     * Every view and listener is set again on each bind because rows are recycled: a row view that
     * showed position 3 may next show position 7, so the captured position and uri must be the
     * current ones.
     */
    public void onBindViewHolder(final NotificationHolder holder, final int position) {
        final ChatItem app;

        app = mNotifications.get(position);


        holder.tvAppName.setText(app.title);
        holder.tvContent.setText(app.content);
        holder.tvTime.setText(app.getTime());

        final Uri uri;
        // With no icon file, uri stays null; that null is also sent as the details Intent's data,
        // so the details screen skips its own image load.
        if (app.getIconFile(activity) == null) {
            uri = null;
            IconLoader.getInstance().displayImage(app.packageName, "", holder.imageApp);
        } else {
            uri = app.getUri(activity);
            Glide.with(activity).load(uri).error(defaultDrawable).into(holder.imageApp);
        }
        holder.imMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverFlowPopup(v, position);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The Intent carries the tag that ChatDetailsActivity uses to load this
                    // conversation's items, and any exception from the launch is caught so a tap
                    // cannot crash the list.
                    activity.startActivityForResult(new Intent(activity, ChatDetailsActivity.class).setData(uri).putExtra("TAG", app.tag).putExtra("TITLE", app.title).putExtra("TIME", app.getTime()), 13);
                } catch (Exception e) {
                }
            }
        });
    }


    public NotificationHolder onCreateViewHolder(ViewGroup parent) {
        return new NotificationHolder(mInflater.inflate(R.layout.item_row_main, parent, false));
    }


    /**
     * The popup is built fresh on each tap and anchored to the tapped overflow view.
     */
    private void showOverFlowPopup(View view, final int position) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(R.menu.menu_open_delete, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete_chat:
                        // The item is deleted from the store before it leaves the list, because
                        // removing it first would shift the list. For example, with 5 items and
                        // position 2, remove(2) would make get(2) return the item that was at 3,
                        // and the wrong item would be deleted.
                        ChatFactory.getInstance().deleteNotification(mNotifications.get(position));
                        mNotifications.remove(position);
                        notifyDataSetChanged();
                        ActivityCompat.invalidateOptionsMenu(activity);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }


    /**
     * Same steps as ChatAdapter.clearAll: clear the store through ChatFactory, empty the list,
     * notify the view and rebuild the menu.
     */
    public void clearAll() {
        ChatFactory.getInstance().clearAll();
        mNotifications.clear();
        notifyDataSetChanged();
        ActivityCompat.invalidateOptionsMenu(activity);
    }
}
