/*
 * Backs a ListView with the chat items stored under one tag. The constructor starts a load, and
 * reload starts a new one only when the previous load has finished. Each load reads from ChatDb on
 * a worker thread and hands the rows to the UI thread, where the list is filled, the loading flag
 * is cleared, the view is notified and the options menu is rebuilt. getView reuses recycled rows
 * through a holder kept in each view's tag, and clearAll empties the store and the shown list
 * together.
 */
package dratera.deletedwatsappchatrecover;

import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dratera.deletedwatsappchatrecover.db.ChatDb;
import dratera.deletedwatsappchatrecover.utils.ChatFactory;
import dratera.deletedwatsappchatrecover.utils.ChatItem;
import dratera.deletedwatsappchatrecover.utils.IconLoader;

/**
 * Lists the stored chat items for one tag in a ListView, read on a background thread and
 * shown on the UI thread.
 */
public class ChatAdapter extends BaseAdapter {
    /**
     * Starts true because the constructor loads at once, and is cleared only on the UI thread when
     * a load's items arrive, so any reload called while a load runs does nothing instead of
     * starting a second one.
     */
    private boolean isLoading = true;
    private final List<ChatItem> mNotifications = new ArrayList<>();

    private ChatDetailsActivity activity;
    private LayoutInflater mInflater;
    private ExecutorService mExecutorService;

    private String tag;

    public ChatAdapter(ChatDetailsActivity activity, String tag) {
        this.activity = activity;
        mInflater = activity.getLayoutInflater();

        this.tag = tag;

        IconLoader.init(activity);

        load();
    }

    /**
     * Emptying the list and notifying before the new load means the ListView shows its empty state
     * while rows are read, instead of old rows that may have been deleted.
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
        // Each load makes a new single-thread executor, shut down once its task is queued, so its
        // thread ends with the load.
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // The rows are read on the worker thread and added to the list on the UI thread,
                // together with the notify below.
                final List<ChatItem> items = ChatDb.getAllNotificationByTag(tag);

                // When the activity is gone or finishing, the rows are dropped and no UI work is
                // posted, so isLoading stays true for this adapter.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            mNotifications.addAll(items);
                            notifyDataSetChanged();
                            // The activity is asked to rebuild its options menu now that the item
                            // count has changed.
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

    static class NotificationHolder  {
        private final TextView tvAppName;
        private final TextView tvTime;
        private final View itemView;

        public NotificationHolder(View view) {
            itemView = view;
            tvAppName = (TextView) view.findViewById(R.id.nf_title);
            tvTime = (TextView) view.findViewById(R.id.nf_time);
        }


    }

    /**
     * The position must be below getCount, because mNotifications.get throws otherwise; ListView
     * only asks for positions in that range. Each row shows only the item's content and its
     * formatted time.
     */
    public void onBindViewHolder(NotificationHolder holder, final int position) {
        final ChatItem app;

        app = mNotifications.get(position);


        holder.tvAppName.setText(app.content);
        holder.tvTime.setText(app.getTime());
    }


    public NotificationHolder onCreateViewHolder(ViewGroup parent) {
        // Passing false for attachToRoot lets ListView add the row itself, while parent still
        // supplies the layout params for inflation.
        return new NotificationHolder(mInflater.inflate(R.layout.item_row_details, parent, false));
    }


    /**
     * ChatFactory's clearAll takes no tag, so whatever it removes is not limited to this adapter's
     * tag; the shown list is then emptied and the menu rebuilt to match.
     */
    public void clearAll() {
        ChatFactory.getInstance().clearAll();
        mNotifications.clear();
        notifyDataSetChanged();
        ActivityCompat.invalidateOptionsMenu(activity);
    }
}
