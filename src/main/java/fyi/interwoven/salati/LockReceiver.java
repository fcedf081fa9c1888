package fyi.interwoven.salati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

// Fires at prayer time and starts LockService, which draws the lock overlay. If the user seems to
// be on the move, the lock is deferred and re-armed instead.
//
// If overlay permission was never granted, only a status note is posted.
public class LockReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Checked first, so without the permission no re-arm is ever scheduled.
    if (!Settings.canDrawOverlays(ctx)) {
      StatusService.note(ctx,
        "\uD83D\uDD12 " + intent.getStringExtra("title") + " · القفل ماشتغلش",
        "صلاتي محتاج إذن «الظهور فوق التطبيقات» · افتح صلاتي › الإعدادات");
      return;
    }
    // Past the deadline: do nothing.
    if (System.currentTimeMillis() > intent.getLongExtra("deadline", Long.MAX_VALUE)) return;

    // Last known position.
    double[] where = MoveCheckReceiver.lastPosition(ctx);
    long now = System.currentTimeMillis();

    // Deferrals stop after 6 retries. After that the panel shows even while moving, at most about
    // 30 minutes after the first fire.
    int retries = intent.getIntExtra("retries", 0);
    // The baseline + time of the last re-arm this panel scheduled (0 on the first fire).
    long prevAt = intent.getLongExtra("checkAt", 0);
    double prevLat = intent.getDoubleExtra("checkLat", 0.0);
    double prevLng = intent.getDoubleExtra("checkLng", 0.0);
    // Every re-arm reuses this code.
    int code = intent.getIntExtra("code", 7730);

    float recent = MoveCheckReceiver.recentMoveMeters(ctx);
    // A negative value means no recent movement reading.
    if (recent >= 0) {
      if (recent > 400 && retries < 6) {                       // genuine movement: defer, re-arm
        // Copies every extra, so title, deadline and code carry into the re-arm.
        Intent next = new Intent().putExtras(intent);
        next.putExtra("retries", retries + 1);
        LockService.schedule(ctx, code, now + 5 * 60_000L, next);
        StatusService.note(ctx,
          "\uD83D\uDE97 " + intent.getStringExtra("title") + " · شكلك سايق",
          "القفل اتأجل ٥ دقايق · صلّي أول ما توصل");
        return;
      }
      // otherwise fall through and show the panel
    } else if (where != null && retries < 6) {        // no recent movement reading: compare positions
      // A latitude of exactly 0.0 doubles as "no baseline". A baseline older than 12 minutes is
      // reseeded, and the position is compared again 3 minutes later.
      if (prevLat == 0.0 || now - prevAt > 12 * 60_000L) {     // no or stale baseline: seed it
        Intent next = new Intent().putExtras(intent);
        next.putExtra("checkLat", where[0]).putExtra("checkLng", where[1])
            .putExtra("checkAt", now).putExtra("retries", retries + 1);
        LockService.schedule(ctx, code, now + 3 * 60_000L, next);
        return;
      }
      float[] moved = new float[1];
      // Distance in meters from the baseline to the current position.
      Location.distanceBetween(prevLat, prevLng, where[0], where[1], moved);
      if (moved[0] > 300) {                         // real movement since the baseline: defer, re-arm
        Intent next = new Intent().putExtras(intent);
        next.putExtra("checkLat", where[0]).putExtra("checkLng", where[1])
            .putExtra("checkAt", now).putExtra("retries", retries + 1);
        LockService.schedule(ctx, code, now + 5 * 60_000L, next);
        StatusService.note(ctx,
          "\uD83D\uDE97 " + intent.getStringExtra("title") + " · شكلك سايق",
          "القفل اتأجل ٥ دقايق · صلّي أول ما توصل");
        return;
      }
      // no real movement — fall through to the panel
    }
    // (If no movement or position can be read at all, fall through and show the panel.)

    Intent svc = new Intent(ctx, LockService.class);
    svc.putExtras(intent);
    try {
      // From API 26 a background receiver must start the service as a foreground service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
      else ctx.startService(svc);
    } catch (Exception e) { /* service start refused: ignored */ }
  }
}
