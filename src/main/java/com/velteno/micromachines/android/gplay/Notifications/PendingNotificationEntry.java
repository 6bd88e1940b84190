/*
 * Holds one pending notification as plain mutable fields, each with a getter and a setter. Nothing
 * is checked or derived, so a new entry has id and timestamp 0 and null texts until they are set.
 */
package com.velteno.micromachines.android.gplay.Notifications;

/**
 * One row of the notifications table: a notification waiting to be shown at its timestamp.
 */
public class PendingNotificationEntry
{
    private long m_id;
    private String m_title;
    private String m_body;
    /**
     * Carried as one string beside the title and body; this class never parses it.
     */
    private String m_payload;
    private long m_timestamp;

    public long getId()
    {
        return m_id;
    }

    public void setId(long id)
    {
        m_id = id;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    public String getBody()
    {
        return m_body;
    }

    public void setBody(String body)
    {
        m_body = body;
    }

    public String getPayload()
    {
        return m_payload;
    }

    public void setPayload(String payload)
    {
        m_payload = payload;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
    }
}
