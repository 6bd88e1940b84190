/*
 * Wraps the pending-notification SQLite table behind the helper class. open() obtains a writable
 * database that the delete, list and count calls all use, and close() releases it through the
 * helper. Rows are read in the fixed column order of allColumns and mapped into entries by
 * position, so that array and the mapper must change together.
 */
package com.jalmera.mm.Notifications;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velteno.micromachines.android.gplay.Notifications.PendingNotificationDatabase;
import com.velteno.micromachines.android.gplay.Notifications.PendingNotificationEntry;

import java.util.ArrayList;
import java.util.List;

public class PendingNotificationDataSource
{
    private SQLiteDatabase m_database;

    private PendingNotificationDatabase m_dbHelper;
    private String[] allColumns = { "_id", "title", "body", "payload", "timestamp" };

    public PendingNotificationDataSource(Context a_context)
    {
        m_dbHelper = new PendingNotificationDatabase(a_context);
    }

    public void open() throws SQLException
    {
        m_database = m_dbHelper.getWritableDatabase();
    }

    public void close()
    {
        m_dbHelper.close();
    }

    public void deletePendingNotificationEntry(long a_id)
    {
        // The row id is concatenated into the where clause; deleting an id that has no row removes
        // nothing.
        m_database.delete("notifications", "_id = " + a_id, null);
    }

    public List<PendingNotificationEntry> getAllPendingNotifications()
    {
        List<PendingNotificationEntry> m_pendingNotifications = new ArrayList<PendingNotificationEntry>();

        Cursor m_cursor = m_database.query("notifications", allColumns, null, null, null, null, null);
        // On an empty table the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        m_cursor.moveToFirst();
        while(!m_cursor.isAfterLast())
        {
            PendingNotificationEntry m_pendingNotification = cursorToPendingNotification(m_cursor);
            m_pendingNotifications.add(m_pendingNotification);
            m_cursor.moveToNext();
        }
        m_cursor.close();

        return m_pendingNotifications;
    }

    public int getPendingNotificationsCount()
    {
        // The count is the row total of an unfiltered query over the whole table.
        Cursor m_cursor = m_database.query("notifications", allColumns, null, null, null, null, null);

        int m_count = m_cursor.getCount();
        m_cursor.close();

        return m_count;
    }

    private PendingNotificationEntry cursorToPendingNotification(Cursor a_cursor)
    {
        PendingNotificationEntry m_pendingNotification = new PendingNotificationEntry();

        // Indexes 0 to 4 follow allColumns: id, title, body, payload, timestamp.
        m_pendingNotification.setId(a_cursor.getLong(0));
        m_pendingNotification.setTitle(a_cursor.getString(1));
        m_pendingNotification.setBody(a_cursor.getString(2));
        m_pendingNotification.setPayload(a_cursor.getString(3));
        m_pendingNotification.setTimestamp(a_cursor.getLong(4));

        return m_pendingNotification;
    }
}
