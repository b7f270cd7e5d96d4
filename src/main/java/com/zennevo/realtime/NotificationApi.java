/*
 * Wraps the channel-taking Notification.Builder constructor and the NotificationChannel
 * constructor, both API 26 additions, so callers reach them only after a version check.
 */
package com.zennevo.realtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

final class NotificationApi {
    private NotificationApi() {}
    static Notification.Builder newBuilder(Context context, String channelId) { return new Notification.Builder(context, channelId); }
    static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
