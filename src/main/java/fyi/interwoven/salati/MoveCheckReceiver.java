package fyi.interwoven.salati;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

/**
 * The "did you make the salat at this place?" confirmation.
 *
 * Fires at the scheduled time only if you're still near the place it was armed for
 * and the activity classifier doesn't report you moving.
 */
public class MoveCheckReceiver extends BroadcastReceiver {
    /**
     * The id is fixed, so a new prompt replaces any prompt already shown.
     */
    static final int NOTIF_ID = 7710;
    /** Counts as "still at the place" out to this distance. */
    static final float STAY_M = 300f;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Missing extras read as 0. A lat of 0, or no known position, skips the distance check,
        // and the prompt is still shown.
        double lat = intent.getDoubleExtra("lat", 0), lng = intent.getDoubleExtra("lng", 0);
        // Move-aware: prompt only if we're still roughly where the salat was due.
        float[] d = new float[1];
        double[] last = lastPosition(ctx);
        if (last != null && lat != 0) {
            Location.distanceBetween(lat, lng, last[0], last[1], d);
            // Beyond the stay radius → we've moved on; no prompt.
            if (d[0] > STAY_M) return;
        }
        // Skip when the activity classifier says we're currently moving.
        try {
            // An unset or "still" kind lets the prompt through. A failure reading the prefs is
            // ignored and also lets it through.
            String kind = ctx.getSharedPreferences("salati_motion", Context.MODE_PRIVATE).getString("kind", "");
            if ("car".equals(kind) || "bike".equals(kind) || "walk".equals(kind) || "run".equals(kind)) return;
        } catch (Throwable ignored) {}
        Intent tap = new Intent(ctx, MainActivity.class);
        // This request code differs from the alarm's so the two PendingIntents stay separate.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7711, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, "salati_nudge")
                : new Notification.Builder(ctx);
        // The body also goes into the big-text style so long texts can expand.
        b.setSmallIcon(R.drawable.ic_stat_salati)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setStyle(new Notification.BigTextStyle().bigText(intent.getStringExtra("body")))
                .setContentIntent(pi).setAutoCancel(true);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIF_ID, b.build());
    }

    /**
     * Did the track show movement in the last few minutes? Returns the straight-line
     * metres between the first and last fixes of the recent stretch, or -1 when we
     * can't tell (no file / too few fixes / stalled track / stretch too short).
     */
    static float recentMoveMeters(Context ctx) {
        try {
            java.io.File f = TrackService.fileFor(ctx, new java.util.Date());
            if (!f.exists()) return -1f;
            long now = System.currentTimeMillis();
            java.util.ArrayList<double[]> pts = new java.util.ArrayList<>(); // {t, lat, lng}
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(f))) {
                String l; while ((l = r.readLine()) != null) {
                    String[] c = l.split(",");
                    long t = Long.parseLong(c[0]);
                    // This assumes the file is in time order, so the first kept line is the oldest
                    // fix in the window and the last is the newest. A malformed line aborts the
                    // whole read and gives -1.
                    if (now - t > 6 * 60_000L) continue; // only the last 6 min
                    pts.add(new double[]{t, Double.parseDouble(c[1]), Double.parseDouble(c[2])});
                }
            }
            if (pts.size() < 2) return -1f;
            double[] last = pts.get(pts.size() - 1), first = pts.get(0);
            // Gap-safe: the newest fix must be recent, and the fixes must span
            // at least two minutes.
            if (now - last[0] > 3 * 60_000L) return -1f; // track stalled
            // For example, fixes at now−5 min and now−1 min pass both checks (the newest is 1 min
            // old and the span is 4 min). Fixes only 90 s apart return -1.
            if (last[0] - first[0] < 2 * 60_000L) return -1f;
            float[] d = new float[1];
            // This is straight-line distance only, so a loop that ends where it started reads near
            // 0.
            android.location.Location.distanceBetween(first[1], first[2], last[1], last[2], d);
            return d[0];
        } catch (Exception e) { return -1f; }
    }

    /** Newest good position we have: the app's own background track when fresh,
     *  else the OS's last-known fix when fresh, else null. */
    static double[] lastPosition(Context ctx) {
        try {
            java.io.File f = TrackService.fileFor(ctx, new java.util.Date());
            if (f.exists()) {
                String last = null;
                try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(f))) {
                    // The whole file is read to reach the final line.
                    String l; while ((l = r.readLine()) != null) last = l;
                }
                if (last != null) {
                    String[] c = last.split(",");
                    // Only trust it if the track is fresh (service alive and writing).
                    if (System.currentTimeMillis() - Long.parseLong(c[0]) < 15 * 60_000L)
                        return new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[2])};
                }
            }
        } catch (Exception ignored) {}
        // Only SecurityException, from missing location permission, is caught here.
        try {
            android.location.LocationManager lm = (android.location.LocationManager)
                    ctx.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String p : new String[]{"gps", "network"}) {
                Location l = lm.getLastKnownLocation(p);
                // The newer of the two providers' last fixes wins.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null && System.currentTimeMillis() - best.getTime() < 20 * 60_000L)
                return new double[]{best.getLatitude(), best.getLongitude()};
        } catch (SecurityException ignored) {}
        return null;
    }

    /**
     * Schedule and cancel use the same request code and component. Extras are ignored when
     * matching, so cancel with a bare intent finds the armed alarm, and FLAG_UPDATE_CURRENT swaps
     * in the new extras.
     */
    private static PendingIntent pending(Context ctx, Intent intent) {
        return PendingIntent.getBroadcast(ctx, 7712, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arm (or re-arm) the single move check — replaces any older pending one. */
    static void schedule(Context ctx, long fireAt, double lat, double lng, String title, String body) {
        Intent i = new Intent(ctx, MoveCheckReceiver.class)
                .putExtra("lat", lat).putExtra("lng", lng).putExtra("title", title).putExtra("body", body);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pending(ctx, i);
        // Without exact-alarm permission on API 31+, an inexact while-idle alarm is used and may
        // fire late.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
    }

    static void cancel(Context ctx) {
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                .cancel(pending(ctx, new Intent(ctx, MoveCheckReceiver.class)));
    }
}
