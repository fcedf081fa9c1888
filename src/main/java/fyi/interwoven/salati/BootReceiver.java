package fyi.interwoven.salati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Survive a reboot: bring the background service back if the alert engine was on, then
    // re-arm the alarms and motion updates. Each is guarded independently.
    SharedPreferences sp = ctx.getSharedPreferences("salati_native", Context.MODE_PRIVATE);
    // Each step has its own try, so one failure never skips the others. statusOn defaults to
    // false, so the service stays off unless it was explicitly on.
    try { if (sp.getBoolean("statusOn", false)) StatusService.start(ctx); } catch (Throwable t) {}
    try { PrayerAlert.scheduleNext(ctx); } catch (Throwable t) {}
    try { MotionReceiver.register(ctx); } catch (Throwable t) {}
  }
}
