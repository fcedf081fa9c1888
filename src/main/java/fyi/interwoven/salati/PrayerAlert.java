/*
 * Raises prayer-time alerts from OS alarms, using a list of alert objects stored in the
 * "salati_native" preferences, where "at" is epoch milliseconds and "title" and "text" feed the
 * notification. save writes the list and an on/off flag, then scheduleNext cancels any pending
 * alarm and arms one for the soonest entry more than a second ahead. When that alarm fires, fire
 * shows the latest entry inside its drift window as a full-screen notification opening
 * AlertActivity. It then posts a throttled reminder once fewer than 1.5 days of entries remain and
 * rearms the next alarm.
 */
package fyi.interwoven.salati;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native prayer-time alert — fires from the OS alarm. The alert timestamps are
 * handed in via {@link #save}; we then schedule exact alarms and post a
 * full-screen alert that launches {@link AlertActivity}.
 */
public class PrayerAlert extends BroadcastReceiver {
    static final String CH = "salati_fullscreen";
    /**
     * NOTE is the alert's notification id and activity request code, and NOTE + 1 is the
     * reminder's; REQ is the alarm's broadcast request code.
     */
    static final int NOTE = 7901, REQ = 7900;

    /** Store the timestamp list and (re)arm the next alarm. */
    static void save(Context ctx, JSONArray alerts, boolean on) {
        // apply() writes to disk later but updates the in-memory preferences at once, so
        // scheduleNext already reads the new list.
        ctx.getSharedPreferences("salati_native", Context.MODE_PRIVATE).edit()
                .putString("alerts", alerts.toString()).putBoolean("alertsOn", on).apply();
        scheduleNext(ctx);
    }

    /** Arm one exact alarm for the soonest future alert time (cancel prior). */
    static void scheduleNext(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("salati_native", Context.MODE_PRIVATE);
        android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ,
                new Intent(ctx, PrayerAlert.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first means switching alerts off, or running out of future entries, leaves no
        // alarm armed; the same request code and intent give the same PendingIntent, so arming
        // replaces rather than stacks.
        am.cancel(pi);
        if (!sp.getBoolean("alertsOn", true)) return;
        long now = System.currentTimeMillis(), best = Long.MAX_VALUE;
        try {
            // A malformed stored list is swallowed, leaving best unset, so no alarm is armed.
            JSONArray a = new JSONArray(sp.getString("alerts", "[]"));
            for (int i = 0; i < a.length(); i++) {
                long at = a.getJSONObject(i).optLong("at");
                // Entries missing "at" read as 0 and are skipped, like anything not more than a
                // second ahead; with now = 1_000_000 and at values 999_000, 1_000_500, 1_300_000
                // and 1_200_000, best becomes 1_200_000.
                if (at > now + 1000 && at < best) best = at;
            }
        } catch (Exception ignored) {}
        if (best == Long.MAX_VALUE) return;                     // nothing upcoming
        try {
            // Without exact-alarm permission on API 31+, or if the exact call throws, the inexact
            // variant is used, so delivery may drift; fire's window absorbs that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, best, pi);
            else
                am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, best, pi);
        } catch (Exception e) { am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, best, pi); }
    }

    /** How many days the stored alert-time table still covers. */
    static double daysLeft(Context ctx) {
        try {
            JSONArray a = new JSONArray(ctx.getSharedPreferences("salati_native", Context.MODE_PRIVATE)
                    .getString("alerts", "[]"));
            long max = 0;
            for (int i = 0; i < a.length(); i++) max = Math.max(max, a.getJSONObject(i).optLong("at"));
            // Days run to the furthest entry, so one 36 hours ahead gives 1.5; an empty list
            // leaves max at 0 and a negative span, which is clamped to 0, and a parse failure also
            // returns 0.
            return Math.max(0, (max - System.currentTimeMillis()) / 86_400_000.0);
        } catch (Exception e) { return 0; }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Swallowing every failure keeps a bad entry or a notification error from crashing the
        // broadcast.
        try { fire(ctx); } catch (Throwable ignored) {}
    }

    private void fire(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("salati_native", Context.MODE_PRIVATE);
        // Pick the latest alert due between 10 min ago and 1 min ahead (handles alarm drift).
        long now = System.currentTimeMillis();
        JSONObject due = null;
        try {
            JSONArray a = new JSONArray(sp.getString("alerts", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                long at = o.optLong("at");
                // The window runs from now-10 min (exclusive) to now+1 min (inclusive); at
                // 12:00:00 with entries at 11:49, 11:55 and 12:00:30, 11:49 falls outside and
                // 12:00:30 wins as the latest.
                if (at <= now + 60_000 && at > now - 600_000 && (due == null || at > due.optLong("at")))
                    due = o;
            }
        } catch (Exception ignored) {}
        // alertsOn, defaulting to on, gates only the alert; the low-supply check and rearming
        // below still run.
        if (due != null && sp.getBoolean("alertsOn", true)) show(ctx, due);
        if (daysLeft(ctx) < 1.5) {
            long last = sp.getLong("lowNoticeAt", 0);
            // lowNoticeAt starts at 0, so the first low check always posts; it is stored before
            // posting, so a failed post still waits 20 hours.
            if (last < now - 20 * 60 * 60_000L) {             // at most every 20h
                sp.edit().putLong("lowNoticeAt", now).apply();
                notifyLow(ctx);
            }
        }
        // Rearming after every firing keeps the alarm chain going even when no entry matched the
        // window.
        scheduleNext(ctx);
        try { StatusService.refresh(ctx); } catch (Throwable ignored) {}
    }

    /** Asks the user to open the app when the stored alert times are running out. */
    static void notifyLow(Context ctx) {
        channel(ctx);
        Intent i = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(ctx, NOTE + 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CH) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_salati)
                .setContentTitle("🕌 افتح صلاتي مرة")
                .setContentText("علشان مواعيد الأيام الجاية تتحدّث")
                .setAutoCancel(true).setContentIntent(tap);
        try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTE + 1, b.build()); }
        catch (Exception ignored) {}
    }

    /**
     * Creates the channel only once, and the platform does not let an app change an existing
     * channel's importance or vibration, so edits here reach only channels created afterwards.
     */
    static void channel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CH) != null) return;
        NotificationChannel c = new NotificationChannel(CH, "Prayer time · وقت الصلاة (full screen)",
                NotificationManager.IMPORTANCE_HIGH);
        // The pattern is a 0 ms delay, 600 ms on, 300 ms off, then 600 ms on.
        c.setBypassDnd(true); c.enableVibration(true); c.setVibrationPattern(new long[]{0, 600, 300, 600});
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(c);
    }

    static void show(Context ctx, JSONObject a) {
        channel(ctx);
        // The whole entry travels to AlertActivity as JSON; CLEAR_TOP brings an existing
        // AlertActivity forward instead of stacking another.
        Intent act = new Intent(ctx, AlertActivity.class)
                .putExtra("json", a.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT under the fixed NOTE request code swaps in the new entry's extras,
        // and notify under the same NOTE id replaces an alert still showing.
        PendingIntent fs = PendingIntent.getActivity(ctx, NOTE, act,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CH) : new Notification.Builder(ctx);
        // One PendingIntent serves both tap and full-screen launch; MAX priority and the alarm
        // category matter below API 26, where channel importance does not apply.
        b.setSmallIcon(R.drawable.ic_stat_salati)
                .setContentTitle(a.optString("title", "🕌 صلاتي"))
                .setContentText(a.optString("text", ""))
                .setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC).setColor(Color.parseColor("#2E7D5B"))
                .setAutoCancel(true)
                .setContentIntent(fs).setFullScreenIntent(fs, true);
        // On API 26+ the notification removes itself after 10 min, matching the fire window.
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(600_000);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try { nm.notify(NOTE, b.build()); } catch (Exception ignored) {}
    }
}
