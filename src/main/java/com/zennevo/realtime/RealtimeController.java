/*
 * Ties live updates to an Activity between start and stop. start registers a receiver for
 * RealtimeState.ACTION and a listener on the account preferences, then connect picks one path:
 * nothing when there is no token and the role is not "cliente", the foreground RealtimeService
 * plus RealtimeJob when RealtimeState.background and canNotify are both true, otherwise an
 * in-process RealtimeClient. Broadcasts are coalesced, and refresh runs only while the window has
 * focus and no EditText is focused. All handler work runs on the main looper, and stop undoes
 * every registration.
 */
package com.zennevo.realtime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

/** Ties live updates to the lifecycle of an Activity. */
public final class RealtimeController {
    private final Activity activity;
    private final Runnable refresh;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;
    private RealtimeClient client;
    /**
     * Posted, not called directly, so connect runs on the main looper after the preference
     * callback returns.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener accountListener = (prefs, key) -> { if ("token".equals(key)) handler.post(this::connect); };
    private final Runnable deferredRefresh = new Runnable() {
        @Override public void run() {
            if (!active) return;
            if (!activity.hasWindowFocus() || activity.getCurrentFocus() instanceof EditText) {
                handler.postDelayed(this, 3_000); // Wait while the user is typing.
                return;
            }
            refresh.run();
        }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
        if (!active) return;
        // Each broadcast cancels the pending refresh and restarts the wait, so broadcasts 200 ms
        // apart yield a single refresh 700 ms after the last one.
        handler.removeCallbacks(deferredRefresh); handler.postDelayed(deferredRefresh, 700); // coalesce bursts
    }};

    public RealtimeController(Activity activity, Runnable refresh) { this.activity = activity; this.refresh = refresh; }

    public void start() {
        if (active) return; active = true;
        // NOT_EXPORTED keeps other apps from delivering ACTION here; the flag argument exists only
        // from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, new IntentFilter(RealtimeState.ACTION), Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(receiver, new IntentFilter(RealtimeState.ACTION));
        RealtimeState.account(activity).registerOnSharedPreferenceChangeListener(accountListener);
        connect();
    }

    /**
     * Any existing client is closed first, so a controller holds at most one.
     */
    private void connect() {
        if (!active) return;
        if (client != null) { client.close(); client = null; }
        if (RealtimeState.token(activity).isEmpty() && !"cliente".equals(RealtimeState.role(activity))) return;
        // "asked" is saved before the dialog shows, so a user with a token is asked only once,
        // even if the dialog is dismissed without a choice.
        if (!RealtimeState.token(activity).isEmpty() && !RealtimeState.settings(activity).getBoolean("asked", false)) {
            RealtimeState.settings(activity).edit().putBoolean("asked", true).apply();
            new AlertDialog.Builder(activity).setTitle("Actualizaciones en segundo plano")
                .setMessage("¿Recibir avisos con la app cerrada? Se mostrará una notificación permanente mientras la conexión esté activa. Android puede retrasar avisos durante el reposo.")
                .setPositiveButton("Activar", (d,w) -> enable(true)).setNegativeButton("Ahora no", (d,w) -> {}).show();
        }
        if (RealtimeState.background(activity) && RealtimeState.canNotify(activity)) {
            // If starting the service throws, the job is still scheduled and control falls through
            // to the in-process client.
            try {
                Intent i = new Intent(activity, RealtimeService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(i); else activity.startService(i);
                // On success the in-process client is skipped; the service and the job carry the
                // updates instead.
                RealtimeJob.schedule(activity); return;
            } catch (RuntimeException e) { RealtimeJob.schedule(activity); }
        }
        client = RealtimeState.client(activity, false, true); client.start();
    }

    /**
     * Only reconnects when background mode is on.
     */
    public void resume() { if (active && RealtimeState.background(activity)) connect(); }
    /**
     * When permission is still missing, "enabled" is cleared before reconnecting.
     */
    public void permissionResult() { if (!RealtimeState.canNotify(activity)) RealtimeState.settings(activity).edit().putBoolean("enabled", false).apply(); connect(); }
    public void enable(boolean on) {
        RealtimeState.settings(activity).edit().putBoolean("enabled", on).putBoolean("asked", true).apply();
        // The permission prompt exists only on API 33 and later, so older versions go straight to
        // connect.
        if (on && !RealtimeState.canNotify(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8201);
        // Turning it off stops the service and cancels the job before connect runs.
        if (!on) { activity.stopService(new Intent(activity, RealtimeService.class)); RealtimeJob.cancel(activity); }
        connect();
    }
    public void addSettings(LinearLayout parent) { Switch s = new Switch(activity); s.setText("Actualizaciones en segundo plano"); s.setChecked(RealtimeState.settings(activity).getBoolean("enabled", false)); s.setOnCheckedChangeListener((b,v) -> enable(v)); parent.addView(s); }
    /**
     * removeCallbacksAndMessages(null) drops pending refreshes and posted connects, so none run
     * after stop.
     */
    public void stop() { if (!active) return; active = false; activity.unregisterReceiver(receiver); RealtimeState.account(activity).unregisterOnSharedPreferenceChangeListener(accountListener); handler.removeCallbacksAndMessages(null); if (client != null) { client.close(); client = null; } }
}
