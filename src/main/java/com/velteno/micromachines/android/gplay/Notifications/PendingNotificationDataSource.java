/*
 * Stores pending notifications in a local SQLite table and reads them back as
 * PendingNotificationEntry objects. The constructor only builds the helper. open() must be called
 * before any insert, delete, count or query, because they all use the database handle it sets;
 * close() releases that handle through the helper. Every read maps a row by column position
 * through cursorToPendingNotification, which depends on the order of allColumns.
 */
package com.velteno.micromachines.android.gplay.Notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PendingNotificationDataSource
{
    // Database fields
    private SQLiteDatabase m_database;
    private PendingNotificationDatabase m_dbHelper;
    /**
     * The order here fixes the indices cursorToPendingNotification reads: 0 id, 1 title, 2 body, 3
     * payload, 4 timestamp. Reordering this array without changing those indices mixes up the
     * fields.
     */
    private String[] allColumns = { PendingNotificationDatabase.COLUMN_ID, PendingNotificationDatabase.COLUMN_TITLE, PendingNotificationDatabase.COLUMN_BODY, PendingNotificationDatabase.COLUMN_PAYLOAD, PendingNotificationDatabase.COLUMN_TIMESTAMP };

    public PendingNotificationDataSource(Context context)
    {
        m_dbHelper = new PendingNotificationDatabase(context);
    }

    public void open() throws SQLException
    {
        // m_database stays null until this runs, so every data method needs open() first; the
        // helper creates the table on the first open of the file.
        m_database = m_dbHelper.getWritableDatabase();
    }

    public void close()
    {
      m_dbHelper.close();
    }

    public long createPendingNotificationEntry(String title, String body, String payload, long timestamp)
    {
        ContentValues values = new ContentValues();
        values.put(PendingNotificationDatabase.COLUMN_TITLE, title);
        values.put(PendingNotificationDatabase.COLUMN_BODY, body);
        values.put(PendingNotificationDatabase.COLUMN_PAYLOAD, payload);
        values.put(PendingNotificationDatabase.COLUMN_TIMESTAMP, timestamp);

        // insert returns the row id that the autoincrement key assigned, and the query below uses
        // it to read that row back.
        long insertId = m_database.insert(PendingNotificationDatabase.TABLE_NOTIFICATIONS, null, values);

        Cursor cursor = m_database.query(PendingNotificationDatabase.TABLE_NOTIFICATIONS, allColumns, PendingNotificationDatabase.COLUMN_ID + " = " + insertId, null, null, null, null);

        // The filter is on the primary key, so at most one row comes back; the cursor must be
        // moved onto it before mapping.
        cursor.moveToFirst();
        PendingNotificationEntry newEntry = cursorToPendingNotification(cursor);
        cursor.close();

        return newEntry.getId();
    }

    public void deletePendingNotificationEntry(long pendingNotificationId)
    {
        long id = pendingNotificationId;
        // _id is the primary key, so at most one row is removed; an id with no matching row
        // deletes nothing.
        m_database.delete(PendingNotificationDatabase.TABLE_NOTIFICATIONS, PendingNotificationDatabase.COLUMN_ID + " = " + id, null);
    }

    public void deleteAllPendingNotificationEntries()
    {
        // A null where clause deletes every row. SQLite keeps the AUTOINCREMENT counter, so ids
        // for later inserts keep rising rather than starting again from 1.
        m_database.delete(PendingNotificationDatabase.TABLE_NOTIFICATIONS, null, null);
    }

    public List<PendingNotificationEntry> getAllPendingNotifications()
    {
        List<PendingNotificationEntry> pendingNotifications = new ArrayList<PendingNotificationEntry>();

        Cursor cursor = m_database.query(PendingNotificationDatabase.TABLE_NOTIFICATIONS, allColumns, null, null, null, null, null);

        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop runs
        // zero times and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            PendingNotificationEntry pendingNotification = cursorToPendingNotification(cursor);
            pendingNotifications.add(pendingNotification);
            cursor.moveToNext();
        }

        cursor.close();

        return pendingNotifications;
    }

    public int getPendingNotificationsCount()
    {
        Cursor cursor = m_database.query(PendingNotificationDatabase.TABLE_NOTIFICATIONS, allColumns, null, null, null, null, null);

        // The count is the number of rows the full-table query returned.
        int rowCount = cursor.getCount();

        cursor.close();

        return rowCount;
    }

    private PendingNotificationEntry cursorToPendingNotification(Cursor cursor)
    {
        PendingNotificationEntry pendingNotification = new PendingNotificationEntry();

        // These positions match allColumns, for example getString(3) is the payload column.
        pendingNotification.setId(cursor.getLong(0));
        pendingNotification.setTitle(cursor.getString(1));
        pendingNotification.setBody(cursor.getString(2));
        pendingNotification.setPayload(cursor.getString(3));
        pendingNotification.setTimestamp(cursor.getLong(4));

        return pendingNotification;
    }
}
