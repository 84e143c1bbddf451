/*
 * Holds one captured notification as a row: ids, text, tag, title, post time, icon file name and
 * an optional IntentModel. Its helpers locate the item's icon in the app cache directory and
 * format its time. Items compare equal and hash alike by tag alone.
 */
package dratera.deletedwatsappchatrecover.utils;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.File;

public class ChatItem {
    public String _id = "";
    public String content = "";
    public String iconName = "";
    /**
     * Starts at -1 until a real notification id is assigned.
     */
    public int notificationId = -1;
    public String packageName = "";
    public long postTime = 0;
    public String tag = "";
    public String title = "";
    public IntentModel contentIntent;

    /**
     * True only when content contains this exact, case-sensitive English phrase.
     */
    public boolean isNotifyOnlyMsg(){
        return content!=null && content.contains("This Message was deleted");
    }
    public String getJsonContentIntent(){
        // Returns contentIntent serialized as JSON, or "" when there is none.
        return contentIntent==null?"":contentIntent.asJsonString();
    }

    public String getFile(Context context) {
        // The icon lives in the app cache directory under iconName; ChatFactory writes it there
        // and deletes it from there.
        return context.getCacheDir().getAbsolutePath() + File.separator + this.iconName;
    }

    public File getIconFile(Context context) {
        File ff = new File(getFile(context));
        // Null until an image has been saved to that path.
        return ff.exists() ? ff : null;
    }

    public Uri getUri(Context context) {
        return Uri.fromFile(new File(getFile(context)));
    }

    public CharSequence getTime() {
        // Relative time with a minimum resolution of one minute.
        return DateUtils.getRelativeTimeSpanString(this.postTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    @Override
    public String toString() {
        return this.tag;
    }

    @Override
    public boolean equals(Object o) {
        // Only the tag counts, so two captures with different ids but the same tag are equal.
        return o instanceof ChatItem ? ((ChatItem) o).tag.equals(this.tag) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal items share a tag, so they share a hash code.
        return String.valueOf(tag).hashCode();
    }
}
