/*
 * Stores the given activity and the newest constructed instance in static fields shared by the
 * whole class.
 */
package com.jalmera.mm.Notifications;

import android.app.Activity;

public class NotificationManagerModule
{
    private static Activity s_mainActivity;
    private static NotificationManagerModule s_instance = null;

    public NotificationManagerModule(Activity a_mainActivity)
    {
        s_instance = this;
        s_mainActivity = a_mainActivity;
    }
}
