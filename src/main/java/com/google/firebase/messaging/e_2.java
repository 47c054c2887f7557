/*
 * Static helpers around Android notification channels, foreground service start, Configuration and
 * StrictMode. Each channel id has a lookup method and a create method: rwb_track_live for live
 * location sharing, fcm_fallback_notification_channel, and com.google.android.gms.availability at
 * high importance. Other methods set options on a channel object or delete channels by id.
 */
package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.StrictMode;

import in.bravonor.twa.TrackService;

public abstract class e_2 {
    /**
     * The builder posts to rwb_track_live, so the channel from c() must be registered before a
     * notification built here is shown.
     */
    public static Notification.Builder b(TrackService s) { return new Notification.Builder(s, "rwb_track_live"); }
    /**
     * This id must match the one used in b() and v().
     */
    public static NotificationChannel c() { return new NotificationChannel("rwb_track_live", "Sharing live location (Track)", NotificationManager.IMPORTANCE_DEFAULT); }
    /**
     * getNotificationChannel returns null when the id has not been created yet; e() builds the
     * missing channel.
     */
    public static NotificationChannel d(NotificationManager nm) { return nm.getNotificationChannel("fcm_fallback_notification_channel"); }
    public static NotificationChannel e(String name) { return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT); }
    /**
     * Channel setters like this one only take effect before the channel is passed to
     * createNotificationChannel; after that the system keeps the stored settings.
     */
    public static void j(NotificationChannel c) { c.setSound(null, null); }
    public static void l(NotificationManager nm) { nm.deleteNotificationChannel("talk"); }
    /**
     * The started service must call startForeground soon after, or the system stops it.
     */
    public static void m(Context c, Intent i) { c.startForegroundService(i); }
    public static void n(Configuration c, int mode) { c.colorMode = mode; }
    /**
     * Flags reads and writes that go through no buffer on the thread this policy applies to.
     */
    public static void o(StrictMode.ThreadPolicy.Builder b) { b.detectUnbufferedIo(); }
    public static NotificationChannel r(NotificationManager nm) { return nm.getNotificationChannel("com.google.android.gms.availability"); }
    public static NotificationChannel s(String name) { return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH); }
    public static void t(NotificationChannel c) { c.enableVibration(false); }
    public static void u(NotificationManager nm) { nm.deleteNotificationChannel("talk_play"); }
    public static NotificationChannel v(NotificationManager nm) { return nm.getNotificationChannel("rwb_track_live"); }
    public static void w(NotificationChannel c) { c.setShowBadge(false); }
    /**
     * Removes rwb_track, an id different from the rwb_track_live channel used by b, c and v.
     */
    public static void x(NotificationManager nm) { nm.deleteNotificationChannel("rwb_track"); }
    /**
     * The full content shows on the lock screen.
     */
    public static void y(NotificationChannel c) { c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); }
    public static void z(NotificationChannel c) { c.setDescription("Shows while Northwind shares your live location. Tap Stop sharing to end it."); }
}
