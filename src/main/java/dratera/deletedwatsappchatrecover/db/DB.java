/*
 * Opens the Chats.db SQLite file at schema version 1 and creates its single Chats table when the
 * file is first made.
 */
package dratera.deletedwatsappchatrecover.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {
    public DB(Context context) {
        super(context, "Chats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.beginTransaction();
        try {
            // logicId carries no unique constraint, and postTime is declared TEXT although ChatDb
            // writes and reads it as a long.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Chats ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "logicId TEXT, "
                    + "notificationId INTEGER, "
                    + "packageName TEXT, "
                    + "postTime TEXT,"
                    + "title TEXT,"
                    + "subText TEXT,"
                    + "content TEXT,"
                    + "iconName TEXT,"
                    + "ledARGB INTEGER,"
                    + "ledOnMS INTEGER,"
                    + "ledOffMS INTEGER,"
                    + "vibrateArray TEXT, "
                    + "jsonData TEXT,"
                    + "jsonContentIntent TEXT"
                    + ");");
            // Reached only when execSQL succeeds; otherwise the exception is swallowed and
            // endTransaction rolls the creation back.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
