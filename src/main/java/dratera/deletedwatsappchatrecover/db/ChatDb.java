/*
 * Static helpers that store ChatItem objects as rows of the "Chats" table, using database handles
 * from the ChatFactory singleton. getContentValues maps an item's fields to columns for writes and
 * getNewNotification maps a row back, so both must use the same column names. Single-row lookups,
 * updates and deletes match logicId, which holds the item's _id; jsonData holds its tag, and title
 * drives grouping. Each query method walks its cursor, converts each row and closes the cursor,
 * while addItem merges only in memory.
 */
package dratera.deletedwatsappchatrecover.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import dratera.deletedwatsappchatrecover.utils.ChatFactory;
import dratera.deletedwatsappchatrecover.utils.ChatItem;
import dratera.deletedwatsappchatrecover.utils.IntentModel;

public class ChatDb {
    // newest first
    private static Comparator<ChatItem> mComp=new Comparator<ChatItem>() {
        @Override
        public int compare(ChatItem chatItem, ChatItem t1) {
            // The arguments are swapped so a larger postTime sorts first: items at 300 and 100 end
            // up ordered 300, 100.
            return Long.compare(t1.postTime, chatItem.postTime);
        }
    };
    /**
     * Builds a ChatItem from the row the cursor points at, so callers must move onto a row first.
     * Columns are found by name, and each query here passes a null column list, which returns the
     * whole row.
     */
    @NonNull
    private static ChatItem getNewNotification(Cursor cursor) {
        ChatItem mChatItem=new ChatItem();
        mChatItem._id=cursor.getString(cursor.getColumnIndex("logicId"));
        mChatItem.notificationId=cursor.getInt(cursor.getColumnIndex("notificationId"));
        mChatItem.packageName=cursor.getString(cursor.getColumnIndex("packageName"));
        mChatItem.postTime=cursor.getLong(cursor.getColumnIndex("postTime"));
        mChatItem.title=cursor.getString(cursor.getColumnIndex("title"));
        mChatItem.content=cursor.getString(cursor.getColumnIndex("content"));
        mChatItem.iconName=cursor.getString(cursor.getColumnIndex("iconName"));
        mChatItem.tag=cursor.getString(cursor.getColumnIndex("jsonData"));
        mChatItem.contentIntent= IntentModel.fromJSON(cursor.getString(cursor.getColumnIndex("jsonContentIntent")));
        return mChatItem;
    }
    /**
     * Returns the first row whose logicId equals id, or null when none matches; further matches
     * are ignored.
     */
    @Nullable
    public static ChatItem getNotificationById(String id) {
        ChatItem mChatItem=null;
        Cursor cursor= ChatFactory.getInstance().getReadableDb().query("Chats",null,"logicId = ?",new String[]{id},null,null,null);
        if (cursor.moveToNext()) mChatItem=getNewNotification(cursor);
        cursor.close();
        return mChatItem;
    }
    public static void clearNotifications() {
        ChatFactory.getInstance().getWritableDb().delete("Chats",null,null);
    }

    /**
     * Adds a new row on each call; the schema puts no unique constraint on logicId, so inserting
     * one item twice yields two rows that updates and deletes by id both hit.
     */
    public static void insertNotification(ChatItem mChatItem) {
        ChatFactory.getInstance().getWritableDb().insert("Chats",null,getContentValues(mChatItem));
    }
    /**
     * Overwrites the nine mapped columns of each row whose logicId equals the item's _id; nothing
     * changes if no row has that id.
     */
    public static void updateNotification(ChatItem mChatItem) {
        ChatFactory.getInstance().getWritableDb().update("Chats",getContentValues(mChatItem),"logicId = ?",new String[]{mChatItem._id});
    }
    public static void deleteNotificationById(String id) {
        ChatFactory.getInstance().getWritableDb().delete("Chats","logicId = ?",new String[]{id});
    }
    /**
     * Tags are stored in the jsonData column, so this removes every row saved with the given tag.
     */
    public static void deleteNotificationByTag(String tag) {
        ChatFactory.getInstance().getWritableDb().delete("Chats","jsonData = ?",new String[]{tag});
    }
    /**
     * Schema columns this map omits, such as subText or the led and vibrate columns, stay null on
     * insert and keep their values on update.
     */
    private static ContentValues getContentValues(ChatItem mChatItem){
        ContentValues cv = new ContentValues();
        cv.put("logicId", mChatItem._id);
        cv.put("notificationId", mChatItem.notificationId);
        cv.put("packageName", mChatItem.packageName);
        cv.put("postTime", mChatItem.postTime);
        cv.put("title", mChatItem.title);
        cv.put("content", mChatItem.content);
        cv.put("iconName", mChatItem.iconName);
        cv.put("jsonData", mChatItem.tag);
        cv.put("jsonContentIntent", mChatItem.getJsonContentIntent());
        return cv;
    }
    @NonNull
    public static ArrayList<ChatItem> getAllNotification() {
        ArrayList<ChatItem> mChatItems=new ArrayList<>();
        Cursor cursor= ChatFactory.getInstance().getReadableDb().query("Chats",null,null,null,null,null,"postTime DESC");
        while (cursor.moveToNext()){
            mChatItems.add(getNewNotification(cursor));
        }
        cursor.close();
        return mChatItems;
    }
    @NonNull
    public static ArrayList<ChatItem> getAllNotificationInGroup() {
        ArrayList<ChatItem> mChatItems=new ArrayList<>();
        Cursor cursor= ChatFactory.getInstance().getReadableDb().query("Chats",null,null,null,"title",null,"postTime DESC");
        while (cursor.moveToNext()){
            mChatItems.add(getNewNotification(cursor));
        }
        cursor.close();
        return mChatItems;
    }
    /**
     * No ORDER BY is given, so rows come in the database's order, and only items tagged exactly
     * "WhatsApp" are kept.
     */
    public static ArrayList<ChatItem> getAllNotificationByTitle(String title) {
        ArrayList<ChatItem> mChatItems=new ArrayList<>();
        Cursor cursor= ChatFactory.getInstance().getReadableDb().query("Chats",null,"title=?",new String[]{title},null,null,null);
        while (cursor.moveToNext()){
            ChatItem chatItem=getNewNotification(cursor);
            if (chatItem.tag.equals("WhatsApp"))
            mChatItems.add(chatItem);
        }
        cursor.close();
        return mChatItems;
    }
    /**
     * Ordering happens in memory with mComp after the cursor is closed, giving newest first.
     */
    public static ArrayList<ChatItem> getAllNotificationByTag1(String tag) {
        ArrayList<ChatItem> mChatItems=new ArrayList<>();
        Cursor cursor= ChatFactory.getInstance().getReadableDb().query("Chats",null,"jsonData = ?",new String[]{tag},null,null,null);
        while (cursor.moveToNext()){
            mChatItems.add(getNewNotification(cursor));
        }
        cursor.close();
        Collections.sort(mChatItems, mComp);
        return mChatItems;
    }

    /**
     * Collects every row with this tag and remembers the title of the last row read. For any tag
     * but "WhatsApp", whose rows are all read already, it then adds the "WhatsApp"-tagged rows with
     * that title. The result is sorted newest first. With no tagged rows, the title stays "" and
     * the second query matches only rows titled "".
     */
    public static ArrayList<ChatItem> getAllNotificationByTag(String tag) {
        ArrayList<ChatItem> mChatItems=new ArrayList<>();
        Cursor cursor= ChatFactory.getInstance().getReadableDb().query("Chats",null,"jsonData = ?",new String[]{tag},null,null,null);
        String title="";
        while (cursor.moveToNext()){
            ChatItem mChatItem = getNewNotification(cursor);
            title=mChatItem.title;
            mChatItems.add(mChatItem);
        }
        cursor.close();
        if (!"WhatsApp".equals(tag)){
            mChatItems.addAll(getAllNotificationByTitle(title));
        }
        Collections.sort(mChatItems, mComp);
        return mChatItems;
    }

    /**
     * Membership is decided by ChatItem's equals, then the first element with an equal tag absorbs
     * the new content. If contains succeeds but no element shares the tag, the list is left
     * unchanged.
     */
    public static void addItem(ArrayList<ChatItem> chatItems,ChatItem mChatItem) {
        if (chatItems.contains(mChatItem)){
            for (ChatItem mItem: chatItems) {
                if (mChatItem.tag.equals(mItem.tag)){
                    // New text is appended unless it repeats the existing last line, ignoring
                    // case. For example, "hi\nbye" plus "BYE" stays unchanged, while plus "ok" or
                    // "e" it becomes "hi\nbye\nok" or "hi\nbye\ne".
                    if (!("\n"+mItem.content.toLowerCase()).endsWith("\n"+mChatItem.content.toLowerCase())){
                        mItem.content+="\n"+mChatItem.content;
                    }
                    // The merged element takes the newer intent and time, so sorting with mComp
                    // moves it forward.
                    mItem.contentIntent=mChatItem.contentIntent;
                    mItem.postTime=mChatItem.postTime;
                    break;
                }
            }
        }else {
            chatItems.add(mChatItem);
        }
    }
}
