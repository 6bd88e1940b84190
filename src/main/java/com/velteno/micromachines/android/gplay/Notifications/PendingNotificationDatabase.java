/*
 * Defines the notifications table schema and the column names that the data source uses, and
 * creates or rebuilds that table when Android opens the database file. On a version change it
 * drops the table and recreates it, so stored rows do not survive an upgrade.
 */
package com.velteno.micromachines.android.gplay.Notifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PendingNotificationDatabase extends SQLiteOpenHelper
{
    public static final String TABLE_NOTIFICATIONS = "notifications";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_PAYLOAD = "payload";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    private static final String DATABASE_NAME = "notifications.db";
    /**
     * Raising this number makes the next open call onUpgrade, which discards all stored
     * notifications.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NOTIFICATIONS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_TITLE + " text not null, " + COLUMN_BODY + " text not null, " + COLUMN_PAYLOAD + " text, " + COLUMN_TIMESTAMP + " integer);";

    public PendingNotificationDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drop the old table and recreate it
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        onCreate(db);
    }
}
