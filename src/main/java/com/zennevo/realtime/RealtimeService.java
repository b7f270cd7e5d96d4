/*
 * Foreground service that holds one RealtimeClient and keeps it matched to the current token. Each
 * start command posts the ongoing notification, whose "Desactivar" action sends the service a STOP
 * intent; STOP clears "enabled", cancels the job and stops. restart runs on each start and on
 * token changes, and stops the service when background mode is off. After five hours, or when the
 * system calls onTimeout, the job is scheduled and the service stops.
 */
package com.zennevo.realtime;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Visible foreground service that keeps the live update stream open. */
public final class RealtimeService extends Service {
    private RealtimeClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Token the current client was built for; starts empty.
     */
    private String activeToken = "";
    private final Runnable timeout = () -> { RealtimeJob.schedule(this); stopSelf(); };

    /**
     * Channels are created before any notification uses "nl_live_service".
     */
    @Override public void onCreate() { super.onCreate(); RealtimeState.channels(this); listener = (p,k) -> { if ("token".equals(k)) handler.post(this::restart); };
        RealtimeState.account(this).registerOnSharedPreferenceChangeListener(listener); }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // STOP is handled before startForeground, so no notification is posted for it.
        if (intent != null && "STOP".equals(intent.getAction())) { RealtimeState.settings(this).edit().putBoolean("enabled", false).apply(); RealtimeJob.cancel(this); stopSelf(); return START_NOT_STICKY; }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "nl_live_service") : new Notification.Builder(this);
        // Request code 73 with FLAG_UPDATE_CURRENT reuses the same stop intent on every start.
        PendingIntent stop = PendingIntent.getService(this, 73, new Intent(this, RealtimeService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.setSmallIcon(android.R.drawable.ic_popup_sync).setContentTitle("Actualizaciones en segundo plano").setContentText("Recibiendo cambios de pedidos y novedades")
            .setOngoing(true).setShowWhen(false).setContentIntent(RealtimeState.open(this, 0))
            .addAction(android.R.drawable.ic_media_pause, "Desactivar", stop);
        startForeground(7301, b.build());
        // Each start clears the previous timeout, so the 18,000,000 ms run from the latest start.
        restart(); handler.removeCallbacks(timeout); handler.postDelayed(timeout, 5 * 3_600_000L); // After five hours, hand over to the periodic job
        return START_NOT_STICKY;
    }

    private void restart() {
        if (!RealtimeState.background(this)) { stopSelf(); return; }
        String token = RealtimeState.token(this);
        // The same token keeps the existing client, so repeated start commands do not reconnect.
        if (client != null && activeToken.equals(token)) return;
        if (client != null) client.close(); activeToken = token; client = RealtimeState.client(this, true, true); client.start();
    }

    @Override public void onTimeout(int id, int type) { RealtimeJob.schedule(this); stopSelf(); }

    /**
     * Pending timeouts and posted restarts are removed before the client is closed.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); if (client != null) client.close();
        RealtimeState.account(this).unregisterOnSharedPreferenceChangeListener(listener); super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }
}
