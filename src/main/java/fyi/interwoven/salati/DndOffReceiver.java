package fyi.interwoven.salati;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

// Restores the interruption filter that was in effect before prayer mode turned on Do Not Disturb.
// Fired by an alarm as a backstop, and callable directly.
public class DndOffReceiver extends BroadcastReceiver {
  private static final String PREFS = "salati_native";

  @Override
  public void onReceive(Context ctx, Intent intent) { restore(ctx); }

  static void restore(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // If prayer mode never set the flag, target stays at ALL.
    boolean wasOn = sp.getBoolean("prayModeActive", false);
    int target = NotificationManager.INTERRUPTION_FILTER_ALL;
    int prev = sp.getInt("prevFilter", NotificationManager.INTERRUPTION_FILTER_ALL);
    // Only restore a known previous filter other than priority; otherwise fall back to all.
    if (wasOn && prev != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        && prev != NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
      target = prev;
    }
    // Without policy access, setInterruptionFilter would throw a SecurityException. The flag is
    // still cleared below, so a later call falls back to ALL.
    if (nm.isNotificationPolicyAccessGranted()) nm.setInterruptionFilter(target);
    sp.edit().putBoolean("prayModeActive", false).apply();
  }

  private static PendingIntent pending(Context ctx) {
    // schedule and cancel must build this identically, with request code 7701 and the same
    // component, to address the same alarm.
    return PendingIntent.getBroadcast(ctx, 7701,
      new Intent(ctx, DndOffReceiver.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // Arm the backstop to fire minutesFromNow out; re-arming replaces the previous alarm.
  static void schedule(Context ctx, int minutesFromNow) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // Elapsed realtime ignores wall-clock changes. 30 minutes is 1,800,000 ms, and the long
    // literal keeps the multiplication in long.
    long triggerAt = SystemClock.elapsedRealtime() + minutesFromNow * 60_000L;
    PendingIntent pending = pending(ctx);
    // On API 31+ without exact-alarm permission the exact call would throw, so an inexact alarm is
    // used, which may fire late.
    if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
      am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending);
    } else {
      am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending);
    }
  }

  static void cancel(Context ctx) {
    ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pending(ctx));
  }
}
