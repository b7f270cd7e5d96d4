/*
 * Stores the account token, settings and a per-token sync cursor in SharedPreferences and builds a
 * RealtimeClient around them. Its state callback posts notifications for items newer than the
 * stored cursor, saves the advanced cursor and revision, and broadcasts ACTION when the revision
 * changes. Its unauthorized callback drops the token and broadcasts ACTION flagged expired.
 */
package com.zennevo.realtime;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealtimeState {
    public static final String ACTION = "com.zennevo.realtime.CHANGED";
    public static final String CHANNEL = "nl_live_changes";

    public static String role(Context c){
        // Any failure, including absent manifest meta-data, surfaces as an IllegalStateException.
        try{ PackageManager p=c.getPackageManager(); return p.getApplicationInfo(c.getPackageName(),PackageManager.GET_META_DATA).metaData.getString("nl.realtime.role"); }
        catch(Exception e){ throw new IllegalStateException(e); }
    }
    public static SharedPreferences account(Context c){ return c.getSharedPreferences("nl_"+role(c),Context.MODE_PRIVATE); }
    public static String token(Context c){ return account(c).getString("token",""); }
    public static SharedPreferences settings(Context c){ return c.getSharedPreferences("nl_realtime_settings",Context.MODE_PRIVATE); }
    // Per-token preferences, named by the SHA-256 hex of the token.
    public static SharedPreferences cursor(Context c,String token){
        // Each digest byte becomes two lowercase hex digits, giving a 64-character suffix, so
        // every token keeps its own after and revision cursor.
        try { byte[] h=MessageDigest.getInstance("SHA-256").digest(token.getBytes("UTF-8")); StringBuilder s=new StringBuilder(); for(byte b:h) s.append(String.format("%02x",b)); return c.getSharedPreferences("nl_realtime_"+s,Context.MODE_PRIVATE);} catch(Exception e){ throw new IllegalStateException(e); }
    }
    public static boolean background(Context c){ return settings(c).getBoolean("enabled",false) && !token(c).isEmpty(); }
    /**
     * Before API 33 posting needs no runtime permission, so only newer releases check
     * POST_NOTIFICATIONS.
     */
    public static boolean canNotify(Context c){ return Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED; }

    public static RealtimeClient client(Context source, boolean notify, boolean background){
        // The application context is captured so the listener outlives any activity.
        final Context c=source.getApplicationContext();
        final String token=token(c); final SharedPreferences p=cursor(c,token);
        return new RealtimeClient("https://backend.example/negocios_locales/api/events.php?role="+role(c),token,
            p.getInt("after",-1),p.getString("revision",""),new RealtimeClient.Listener(){ public void unauthorized(){
                // The token is cleared only if it still matches the one this client was built
                // with, so a newer login is left alone.
                if(token.equals(token(c))){ account(c).edit().remove("token").apply(); c.sendBroadcast(new Intent(ACTION).setPackage(c.getPackageName()).putExtra("expired",true)); }
            }
            // Locking on the class serializes the read-modify-write of the cursor across clients.
            public void state(JSONObject d){ synchronized(RealtimeState.class){
                if(!token.equals(token(c))) return;
                String old=p.getString("revision",""), next=d.optString("revision"); int after=p.getInt("after",-1);
                int notificationCursor=d.optInt("notification_cursor",after);
                JSONArray items=d.optJSONArray("notifications");
                // With after at -1 the first update only records the cursor and posts no backlog;
                // otherwise, say after 10 and ids 9, 11, 12, only 11 and 12 are posted.
                if(notify && after>=0 && items!=null && canNotify(c))
                    for(int i=0;i<items.length();i++){ JSONObject n=items.optJSONObject(i); if(n!=null && n.optInt("id")>after) RealtimeState.notify(c,n); }
                // Math.max keeps the cursor from moving backwards if the server reports a lower
                // notification_cursor.
                p.edit().putString("revision",next).putInt("after",Math.max(after,notificationCursor)).apply();
                if(!old.equals(next)) c.sendBroadcast(new Intent(ACTION).setPackage(c.getPackageName()));
            }} });
    }
    public static void channels(Context c){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){ NotificationManager m=c.getSystemService(NotificationManager.class); m.createNotificationChannel(NotificationApi.newChannel(CHANNEL,"Pedidos y novedades",NotificationManager.IMPORTANCE_DEFAULT)); m.createNotificationChannel(NotificationApi.newChannel("nl_live_service","Actualizaciones en segundo plano",NotificationManager.IMPORTANCE_LOW)); }
    }
    /**
     * The item id serves as request code, so each notification gets its own PendingIntent.
     */
    public static PendingIntent open(Context c,int id){ return PendingIntent.getActivity(c,id,c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); }
    private static void notify(Context c,JSONObject n){
        channels(c); Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?NotificationApi.newBuilder(c,CHANNEL):new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(n.optString("titulo","Negocios Locales"))
         .setContentText(n.optString("mensaje")).setStyle(new Notification.BigTextStyle().bigText(n.optString("mensaje")))
         .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open(c,n.optInt("id")));
        // Reusing the item id replaces an earlier notification with that id; a SecurityException,
        // such as from a permission revoked after the check, is dropped.
        try{c.getSystemService(NotificationManager.class).notify(n.optInt("id"),b.build());}catch(SecurityException ignored){}
    }
}
