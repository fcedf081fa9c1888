/*
 * Tracks the user's movement mode from Play services activity transitions and keeps it in the
 * "salati_motion" preferences, which MoveCheckReceiver also reads so it can skip its prompt while
 * the user is moving. register subscribes this receiver to enter and exit transitions. onReceive
 * then converts each event's time to wall-clock time and maps its activity to a mode string with
 * kindOf. The first entry into a vehicle calls openRoad, which checks preferences, overlay
 * permission and, through frontApp, the app in front before launching the road screen.
 */
package fyi.interwoven.salati;

import android.Manifest;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Driving/walking detection via Activity Transitions.
 * ENTER events store the current mode in prefs; EXIT of the stored mode means the
 * trip just ended, so the mode drops back to "still" and the ended one is kept.
 * Registered via {@link #register(Context)}.
 */
public class MotionReceiver extends BroadcastReceiver {
    /**
     * Holds kind, since, last and lastEnd as written here, plus the roadAuto and tripPlanned flags
     * openRoad reads; MoveCheckReceiver opens this name as a literal, so both must change
     * together.
     */
    static final String PREFS = "salati_motion";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            if (!ActivityTransitionResult.hasResult(intent)) return;
            ActivityTransitionResult r = ActivityTransitionResult.extractResult(intent);
            if (r == null) return;
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Any exception aborts the rest of this batch and is swallowed by the outer catch.
            for (ActivityTransitionEvent ev : r.getTransitionEvents()) {
                // Event times are on the elapsed-realtime clock, so the event's age is subtracted
                // from the wall clock: an event 5_000_000_000 ns old gives wall = now - 5000 ms.
                long wall = System.currentTimeMillis()
                        - (SystemClock.elapsedRealtimeNanos() - ev.getElapsedRealTimeNanos()) / 1_000_000L;
                String kind = kindOf(ev.getActivityType());
                if (ev.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                    // OPEN-ROAD: the user just got into a car.
                    boolean justCar = "car".equals(kind) && !"car".equals(sp.getString("kind", ""));
                    // justCar is computed from the stored kind before this write replaces it;
                    // evaluated afterwards it would always be false, and a repeated car ENTER does
                    // not relaunch the road screen.
                    sp.edit().putString("kind", kind).putLong("since", wall).apply();
                    if (justCar) openRoad(ctx, sp);
                } else if (!"still".equals(kind) && kind.equals(sp.getString("kind", ""))) {
                    // An EXIT counts only when it matches the stored mode, so exits from still, or
                    // from a mode already replaced by a later ENTER, are ignored; kind=car
                    // followed by EXIT car stores kind=still, last=car and lastEnd=since=wall.
                    sp.edit().putString("kind", "still").putLong("since", wall)
                            .putString("last", kind).putLong("lastEnd", wall).apply();
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Entered a vehicle → open the road screen on its own. Gated: road-auto on, no
     * trip already planned, and overlay permission granted. If Maps/Waze is in front,
     * only a status note is posted instead of opening Salati over it.
     */
    static void openRoad(Context ctx, SharedPreferences sp) {
        try {
            // roadAuto defaults to on and tripPlanned to off, so with overlay permission granted
            // the first car entry opens the road screen.
            if (!sp.getBoolean("roadAuto", true)) return;
            if (sp.getBoolean("tripPlanned", false)) return;
            if (!Settings.canDrawOverlays(ctx)) return;
            String front = frontApp(ctx);
            // A null from frontApp (no recent resume, or no usage access) counts as no navigation
            // app; matching is a substring test on the package name.
            boolean navFront = front != null && (front.contains("maps") || front.contains("waze"));
            if (navFront) {
                // Driver is navigating — don't yank them into ours. Tell them
                // Salati is ready; one tap opens it.
                StatusService.note(ctx, "🚗 في الطريق",
                        "صلاتي جاهز · دوس هنا لما توقف أو تحب تشوف الصلاة");
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("salati://road"));
            i.setClass(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ctx.startActivity(i);
        } catch (Throwable ignored) {}
    }

    /** The last app brought to the foreground in the last minute, via UsageStats. */
    static String frontApp(Context ctx) {
        try {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Only the last 60 seconds are scanned, and each later resume overwrites last; a null
            // manager or any other failure lands in the catch and yields null.
            UsageEvents ev = usm.queryEvents(now - 60_000, now);
            UsageEvents.Event e = new UsageEvents.Event();
            String last = null;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e);
                if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) last = e.getPackageName();
            }
            return last;
        } catch (Throwable t) { return null; }
    }

    static boolean register(Context ctx) {
        try {
            // Without the runtime ACTIVITY_RECOGNITION grant on API 29+, nothing is requested and
            // false is returned.
            if (Build.VERSION.SDK_INT >= 29 && ctx.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                    != PackageManager.PERMISSION_GRANTED) return false;
            List<ActivityTransition> txs = new ArrayList<>();
            // Five activity types, each with ENTER and EXIT, give ten transitions; ON_FOOT, which
            // kindOf also maps, is not requested.
            int[] acts = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
                    DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.STILL};
            for (int a : acts) {
                txs.add(new ActivityTransition.Builder().setActivityType(a)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
                txs.add(new ActivityTransition.Builder().setActivityType(a)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
            }
            Intent i = new Intent(ctx, MotionReceiver.class);
            // FLAG_MUTABLE on API 31+ lets the transition result be filled into the intent when it
            // is sent, and the fixed request code 4711 yields the same PendingIntent on every
            // call.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 4711, i, flags);
            ActivityRecognition.getClient(ctx)
                    .requestActivityTransitionUpdates(new ActivityTransitionRequest(txs), pi);
            // True means only that the request was issued; its asynchronous outcome is not
            // checked.
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * WALKING and ON_FOOT both become walk, and STILL plus every unlisted type becomes still,
     * which onReceive never records as an ended trip.
     */
    static String kindOf(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "car";
            case DetectedActivity.ON_BICYCLE: return "bike";
            case DetectedActivity.WALKING: return "walk";
            case DetectedActivity.ON_FOOT: return "walk";
            case DetectedActivity.RUNNING: return "run";
            default: return "still";
        }
    }
}
