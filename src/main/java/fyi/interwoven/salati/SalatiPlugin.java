/*
 * Bridges a Capacitor web app to Android. Each @PluginMethod takes a PluginCall, works through a
 * system service, a content provider, an intent or one of the app's own components, and answers
 * with resolve or reject. Most native state lives in the salati_native preferences file: settings
 * are written there before StatusService is started or refreshed, and keys nothing here writes
 * (lastCrash, bubbleErr, lockWuduAt) are read back from it. The salati_motion and salati_record
 * files are read and written the same way. Permission-gated methods continue in a
 * @PermissionCallback, system screens that return data continue in an @ActivityCallback, and
 * network work runs on a plain Thread that answers the call when it ends.
 */
package fyi.interwoven.salati;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.TimeZone;

/**
 * Declares the plugin under the name Salati with three permission aliases. getPermissionState and
 * requestPermissionForAlias below refer to them by these alias strings, so the names must match
 * exactly.
 */
@CapacitorPlugin(
    name = "Salati",
    permissions = {
        // Calendar access is requested on demand, not at launch.
        @Permission(alias = "calendar", strings = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }),
        @Permission(alias = "motion", strings = { Manifest.permission.ACTIVITY_RECOGNITION }),
        // Asked only when a screen recording is started with the mic.
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class SalatiPlugin extends Plugin {

    // Native shared-preferences file, and the id of the ring notification channel.
    private static final String PREFS = "salati_native";
    // Both createRingChannel and dndChannels look the channel up by this id; a channel created
    // under another id stays registered with the system until it is deleted.
    private static final String RING_CHANNEL = "salati_ring";

    // Make sure the ring channel exists as soon as the plugin loads.
    @Override
    public void load() {
        // Runs once when Capacitor loads the plugin, before any JS call, so the ring channel
        // exists even if dndChannels is never called.
        createRingChannel();
    }

    // Open the system DND settings, or the policy-access list if that page
    // can't be opened.
    @PluginMethod
    public void openZenSettings(PluginCall call) {
        // openSettingsAt returns false only when launching throws, for example when no activity
        // handles the action, and that is what triggers the second try; the fallback's own result
        // is ignored.
        if (!openSettingsAt("android.settings.ZEN_MODE_SETTINGS", false)) {
            openSettingsAt("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", false);
        }
        call.resolve();
    }

    // Which notification channels to post alerts on: the DND-bypassing (_x)
    // ones when the app is DND-exempt, the standard ones otherwise. When
    // exempt, the _x channels are created if missing.
    @PluginMethod
    public void dndChannels(PluginCall call) {
        JSObject ret = new JSObject();
        // Both the exempt flag and the channel names below follow whatever StatusService.dndExempt
        // decides.
        boolean ex = StatusService.dndExempt(getContext());
        ret.put("exempt", ex);
        ret.put("adhan", ex ? "salati_adhan_x" : "salati_adhan");
        ret.put("nudge", ex ? "salati_nudge_x" : "salati_nudge");
        // The channel work runs only when exempt and on API 26+; otherwise the call just returns
        // the names.
        if (ex && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager nm = (android.app.NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Each row is {channel id, user-visible name}; the ids match the _x names returned
            // above, so the web side can post to them as soon as this call resolves.
            String[][] xs = {
                { "salati_adhan_x", "Adhan & \u0646\u064a\u0629 \u00b7 \u0627\u0644\u0623\u0630\u0627\u0646 \u0648\u0627\u0644\u0646\u064a\u0629" },
                { "salati_nudge_x", "Reminders \u00b7 \u0627\u0644\u062a\u0630\u0643\u064a\u0631\u0627\u062a" }
            };
            for (String[] s : xs) {
                // Existing channels are left alone. Once a channel is created, an app can't change
                // its sound, vibration or importance, so only missing channels are built.
                if (nm.getNotificationChannel(s[0]) == null) {
                    android.app.NotificationChannel ch = new android.app.NotificationChannel(
                        s[0], s[1], android.app.NotificationManager.IMPORTANCE_HIGH);
                    // Bypass can only be requested while the channel is being created, which is
                    // why this is create-if-missing rather than update.
                    ch.setBypassDnd(true);
                    ch.enableVibration(true);
                    ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(ch);
                }
            }
            // rebuild the ring channel if it exists without DND bypass
            android.app.NotificationChannel existing = nm.getNotificationChannel(RING_CHANNEL);
            // A ring channel created before the app became exempt reports canBypassDnd false and
            // can't be changed in place. It is deleted so that createRingChannel finds no channel
            // and builds it again with bypass.
            if (existing != null && !existing.canBypassDnd()) {
                nm.deleteNotificationChannel(RING_CHANNEL);
                createRingChannel();
            }
        }
        call.resolve(ret);
    }

    // Create the ring channel if it doesn't exist yet: HIGH importance, the
    // default alarm sound (or the default ringtone if there is none), a
    // vibration pattern, DND bypass and public lock-screen visibility.
    private void createRingChannel() {
        // Notification channels exist only from API 26, so older devices have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        android.app.NotificationManager nm = (android.app.NotificationManager)
            getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The early return keeps the user's own edits to the channel and makes the calls from load
        // and dndChannels cheap after the first.
        if (nm.getNotificationChannel(RING_CHANNEL) != null) return; // already created
        android.app.NotificationChannel ch = new android.app.NotificationChannel(
            RING_CHANNEL, "Ringing before lock \u00b7 \u0631\u0646\u0629 \u0642\u0628\u0644 \u0627\u0644\u0642\u0641\u0644",
            android.app.NotificationManager.IMPORTANCE_HIGH);
        // setBypassDnd only takes effect if DND access was granted.
        android.net.Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (ringtone == null) ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // USAGE_ALARM routes the sound through the alarm stream, so its volume follows the alarm
        // slider rather than the notification slider.
        android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        ch.setSound(ringtone, attrs);
        ch.enableVibration(true);
        // Android reads the pattern as alternating off/on times in ms: no delay, then three 600 ms
        // buzzes with 300 ms gaps, 2,400 ms in total.
        ch.setVibrationPattern(new long[] { 0, 600, 300, 600, 300, 600 });
        ch.setBypassDnd(true);
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    // Whether the user granted Usage Access (checked through AppOps).
    private boolean hasUsageAccess() {
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        int mode;
        // From API 29 unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow. Both take the
        // op name, this uid and this package, and both return a mode instead of throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOps.unsafeCheckOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getContext().getPackageName());
        } else {
            mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getContext().getPackageName());
        }
        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as not
        // granted.
        return mode == android.app.AppOpsManager.MODE_ALLOWED;
    }

    @PluginMethod
    public void usageAccess(PluginCall call) {
        JSObject ret = new JSObject();
        // Lets the web side check access up front; without it usage rejects and screenTimes
        // resolves ok:false.
        ret.put("granted", hasUsageAccess());
        call.resolve(ret);
    }

    // Fire a settings screen, optionally scoped to our package, in a new task.
    // Returns false if it couldn't be started.
    private boolean openSettingsAt(String action, boolean scoped) {
        // Every settings shortcut here goes through this helper. An intent with a data URI
        // resolves only to screens whose filter accepts that URI, which is why callers retry
        // unscoped when a scoped attempt fails.
        String pkg = getContext().getPackageName();
        android.content.Intent i = scoped
            ? new android.content.Intent(action, android.net.Uri.parse("package:" + pkg))
            : new android.content.Intent(action);
        // NEW_TASK lets startActivity succeed even when the context is not an activity.
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // Ask the settings page to highlight our entry.
        android.os.Bundle a = new android.os.Bundle();
        // The package name is put both as a direct extra and inside the
        // :settings:show_fragment_args bundle, so a settings screen reading either location finds
        // it; screens that read neither open as normal.
        a.putString(":settings:fragment_args_key", pkg);
        i.putExtra(":settings:fragment_args_key", pkg);
        i.putExtra(":settings:show_fragment_args", a);
        // startActivity throws ActivityNotFoundException when nothing handles the intent; the
        // broad catch turns that, and any other launch failure, into false for the caller's
        // fallback.
        try {
            getContext().startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Open the system's Usage Access settings — scoped to our package first,
    // the plain list if that fails. It can't be granted in-process.
    @PluginMethod
    public void openUsageSettings(PluginCall call) {
        // The call resolves whether or not a screen opened and before the user acts, so the web
        // side has to re-check with usageAccess when the user returns.
        if (!openSettingsAt(
            android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, true)) {
            openSettingsAt(
                android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, false);
        }
        call.resolve();
    }

    // The apps used in [since, until]: foreground time per app (from usage
    // event pairs), minus launchers, our own app and the system UI, rounded to
    // whole minutes, biggest first. Needs usage access.
    @PluginMethod
    public void usage(PluginCall call) {
        // Rejecting rather than resolving lets the caller tell missing access apart from an empty
        // list.
        if (!hasUsageAccess()) { call.reject("no usage access"); return; }
        android.app.usage.UsageStatsManager usm = (android.app.usage.UsageStatsManager)
            getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        // since defaults to one hour (3,600,000 ms) before now and until defaults to now; num also
        // accepts both as numeric strings.
        long since = num(call, "since", System.currentTimeMillis() - 3600000L);
        long until = num(call, "until", System.currentTimeMillis());
        android.app.usage.UsageEvents ev = usm.queryEvents(since, until);
        // open holds at most one pending start per package and total accumulates closed intervals;
        // together they pair each foreground event with the next background-type event of the same
        // package.
        java.util.HashMap<String, Long> open = new java.util.HashMap<>(); // pkg → foreground start
        java.util.HashMap<String, Long> total = new java.util.HashMap<>(); // pkg → ms
        // One Event object is reused by every getNextEvent call, so its fields must be read before
        // the next iteration overwrites them.
        android.app.usage.UsageEvents.Event e = new android.app.usage.UsageEvents.Event();
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            String pkg = e.getPackageName();
            int t = e.getEventType();
            if (t == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
                    || t == android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Only the first start is kept. A second resume while the package is already open
                // does not reset the clock, so the interval runs from the earliest start.
                if (!open.containsKey(pkg)) open.put(pkg, e.getTimeStamp());
            } else if (t == android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED
                    || t == android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
                    || t == android.app.usage.UsageEvents.Event.ACTIVITY_STOPPED) {
                // A close with no recorded start, such as for an app already in front before
                // since, is dropped. Example: RESUMED at 1,000,000 and PAUSED at 1,630,000 adds
                // 630,000 ms, and a second PAUSED right after finds no start and adds nothing.
                Long t0 = open.remove(pkg);
                if (t0 != null) total.put(pkg, (total.containsKey(pkg) ? total.get(pkg) : 0L) + (e.getTimeStamp() - t0));
            }
        }
        // Apps still in front at until are charged up to until, so the app in front right now
        // shows its time so far.
        for (java.util.Map.Entry<String, Long> o : open.entrySet()) { // still open at `until`
            String pkg = o.getKey();
            total.put(pkg, (total.containsKey(pkg) ? total.get(pkg) : 0L) + (until - o.getValue()));
        }
        // launchers() builds a fresh set on each call, so adding this package and the system UI
        // here changes nothing else.
        java.util.Set<String> launchers = launchers();
        launchers.add(getContext().getPackageName());
        launchers.add("com.android.systemui");
        PackageManager pm = getContext().getPackageManager();
        java.util.List<java.util.Map.Entry<String, Long>> rows = new java.util.ArrayList<>(total.entrySet());
        // Rows are sorted by raw milliseconds before filtering, so skipping rows never disturbs
        // the descending order of the rest.
        rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JSArray apps = new JSArray();
        for (java.util.Map.Entry<String, Long> r : rows) {
            if (launchers.contains(r.getKey())) continue;
            // Rounds to the nearest minute. 90,000 ms is 1.5 and rounds to 2; 30,000 ms is 0.5 and
            // rounds to 1; 29,999 ms rounds to 0 and is skipped by the check below.
            long mins = Math.round(r.getValue() / 60000.0);
            if (mins < 1) continue;
            String label = r.getKey();
            // A package that can no longer be found, for example one uninstalled since its events
            // were logged, keeps its package name as the label.
            try {
                ApplicationInfo ai = pm.getApplicationInfo(r.getKey(), 0);
                label = pm.getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException nf) {}
            JSObject a = new JSObject();
            a.put("pkg", r.getKey());
            a.put("label", label);
            a.put("minutes", mins);
            apps.put(a);
        }
        JSObject ret = new JSObject();
        ret.put("apps", apps);
        call.resolve(ret);
    }

    // The screen's on→off spans in [since, until] from usage events (API 28+);
    // ok:false without usage access or on older Android. A span still open at
    // the end is closed at `until`.
    @PluginMethod
    public void screenTimes(PluginCall call) {
        JSObject ret = new JSObject();
        JSArray spans = new JSArray();
        // on is read from PowerManager before the access check, so it is returned on the ok:false
        // path too.
        android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        ret.put("on", pm.isInteractive());
        // SCREEN_INTERACTIVE and SCREEN_NON_INTERACTIVE exist only from API 28, hence the version
        // gate next to the access check.
        if (!hasUsageAccess() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ret.put("ok", false);
            ret.put("spans", spans);
            call.resolve(ret);
            return;
        }
        // The default window is the last 12 hours (43,200,000 ms), wider than the one-hour default
        // of usage.
        long since = num(call, "since", System.currentTimeMillis() - 43200000L);
        long until = num(call, "until", System.currentTimeMillis());
        android.app.usage.UsageStatsManager usm = (android.app.usage.UsageStatsManager)
            getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        android.app.usage.UsageEvents ev = usm.queryEvents(since, until);
        android.app.usage.UsageEvents.Event e = new android.app.usage.UsageEvents.Event();
        // -1 means no "on" has been seen since the last "off"; timestamps are epoch milliseconds
        // and never negative.
        long onAt = -1;
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            if (e.getEventType() == android.app.usage.UsageEvents.Event.SCREEN_INTERACTIVE) {
                // Repeated "on" events before an "off" keep the earliest one, so a single span
                // covers them all.
                if (onAt < 0) onAt = e.getTimeStamp();
            } else if (e.getEventType() == android.app.usage.UsageEvents.Event.SCREEN_NON_INTERACTIVE) {
                JSObject s = new JSObject();
                // Example with since = 0: an off at 200 gives the span [0, 200]; then an on at 300
                // and an off at 500 give [300, 500].
                s.put("on", onAt < 0 ? since : onAt); // off with no seen "on" = it was on from the start
                s.put("off", e.getTimeStamp());
                spans.put(s);
                onAt = -1;
            }
        }
        // Example: an on at 800 with until = 1,000 and no later off gives [800, 1,000].
        if (onAt >= 0) {
            JSObject s = new JSObject();
            s.put("on", onAt);
            s.put("off", until); // still on — open span
            spans.put(s);
        }
        ret.put("ok", true);
        ret.put("spans", spans);
        call.resolve(ret);
    }

    // Packages of the installed home-screen apps.
    private java.util.Set<String> launchers() {
        java.util.Set<String> out = new java.util.HashSet<>();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo r : getContext().getPackageManager().queryIntentActivities(home, 0))
            out.add(r.activityInfo.packageName);
        return out;
    }

    // MARK: DND — needs Notification Policy access, granted on Android's own
    // settings page.

    @PluginMethod
    public void dndAccess(PluginCall call) {
        // This is the same check setDnd makes, so true here means setDnd can change the filter.
        android.app.NotificationManager nm =
            (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        JSObject ret = new JSObject();
        ret.put("granted", nm.isNotificationPolicyAccessGranted());
        call.resolve(ret);
    }

    // Jump to the DND-access grant page (scoped to our package where possible,
    // the list otherwise).
    @PluginMethod
    public void openDndSettings(PluginCall call) {
        // Resolves as soon as a screen is fired, so the web side should re-check with dndAccess
        // afterwards.
        if (!openSettingsAt("android.settings.NOTIFICATION_POLICY_ACCESS_DETAIL_SETTINGS", true)) {
            openSettingsAt("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", false);
        }
        call.resolve();
    }

    // Turn DND (priority only) on, remembering the filter active before the
    // first activation and optionally scheduling an auto-off; off cancels the
    // auto-off and restores the previous filter. Resolves ok:false without
    // policy access.
    @PluginMethod
    public void setDnd(PluginCall call) {
        // An autoOffMin of 0 or below means no timer; it is used only on the "on" path.
        boolean on = call.getBoolean("on", false);
        int offMin = call.getInt("autoOffMin", 0);
        android.app.NotificationManager nm =
            (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        JSObject ret = new JSObject();
        // Without policy access setInterruptionFilter throws a SecurityException, so the check
        // comes first and reports ok:false instead of rejecting.
        if (!nm.isNotificationPolicyAccessGranted()) {
            ret.put("ok", false);
            call.resolve(ret);
            return;
        }
        if (on) {
            SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // only snapshot the filter on the first activation, so a repeat
            // call doesn't record our own priority filter as the previous one.
            if (!p.getBoolean("prayModeActive", false)) {
                // prevFilter and prayModeActive are written in one editor so they can't get out of
                // step; apply updates the in-memory values at once, before the filter is changed
                // below.
                p.edit()
                    .putInt("prevFilter", nm.getCurrentInterruptionFilter())
                    .putBoolean("prayModeActive", true)
                    .apply();
            }
            // PRIORITY lets through only what the user's priority rules allow.
            nm.setInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            // The auto-off timer is left to DndOffReceiver.schedule. A repeat "on" with a positive
            // autoOffMin passes the new delay; with 0, any earlier timer is left as it was.
            if (offMin > 0) DndOffReceiver.schedule(getContext(), offMin);
        } else {
            // Cancelling comes before restoring so that a pending auto-off can't fire later and
            // restore a second time.
            DndOffReceiver.cancel(getContext());
            DndOffReceiver.restore(getContext());
        }
        // ok:true only says the request was issued; the filter actually in force is not read back.
        ret.put("ok", true);
        call.resolve(ret);
    }

    // MARK: calendar — request access, list events, write back

    @PluginMethod
    public void calendarPermission(PluginCall call) {
        // When permission is already granted the call resolves at once without a prompt. Otherwise
        // Capacitor shows the system dialog and resumes in calendarPermCallback.
        if (getPermissionState("calendar") == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // The callback is named by a string here, so renaming calendarPermCallback means changing
        // this argument too.
        requestPermissionForAlias("calendar", call, "calendarPermCallback");
    }

    // Ask for physical-activity access where needed, then register the motion
    // receiver. resolve({on:registered}).
    @PluginMethod
    public void startMotion(PluginCall call) {
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29; on older devices the
        // receiver is registered straight away.
        if (android.os.Build.VERSION.SDK_INT >= 29
            && getPermissionState("motion") != PermissionState.GRANTED) {
            requestPermissionForAlias("motion", call, "motionPermCallback");
            return;
        }
        JSObject ret = new JSObject();
        // on is exactly what MotionReceiver.register returns.
        ret.put("on", MotionReceiver.register(getContext()));
        call.resolve(ret);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void motionPermCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // The && short-circuits: after a denial register is never called and on is false.
        ret.put("on", getPermissionState("motion") == PermissionState.GRANTED
            && MotionReceiver.register(getContext()));
        call.resolve(ret);
    }

    // Current motion state as stored by the motion receiver: the current kind
    // and since when, plus the last finished kind and when it ended.
    @PluginMethod
    public void motionState(PluginCall call) {
        // salati_motion is a different file from PREFS. Nothing here writes kind, since, last or
        // lastEnd; setRoad writes only its own two keys into this file.
        final SharedPreferences m = getContext().getSharedPreferences("salati_motion", Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        // The defaults (unknown, 0, empty) are what the web side sees before anything has been
        // stored.
        ret.put("kind", m.getString("kind", "unknown"));
        ret.put("since", m.getLong("since", 0));
        ret.put("last", m.getString("last", ""));
        ret.put("lastEnd", m.getLong("lastEnd", 0));
        call.resolve(ret);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void calendarPermCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // Resolves with the state after the dialog closes, so a denial resolves granted:false
        // rather than rejecting.
        ret.put("granted", getPermissionState("calendar") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    // Read events in [start, end) (epoch ms) via the Instances table, which
    // expands recurring events into their occurrences. All-day events are
    // skipped.
    @PluginMethod
    public void calendarEvents(PluginCall call) {
        // The read path rejects without permission, while addCalendarEvent resolves added:false
        // instead.
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            call.reject("no calendar permission");
            return;
        }
        // start defaults to now and end to one hour after start (3,600,000 ms).
        long start = num(call, "start", System.currentTimeMillis());
        long end = num(call, "end", start + 3_600_000L);
        Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI carries the range as two path segments, begin then end, in epoch
        // milliseconds.
        ContentUris.appendId(b, start);
        ContentUris.appendId(b, end);
        // The reads below go by index, so this order is a contract: 0 title, 1 begin, 2 end, 3
        // all-day, through 11 guests-can-modify. Inserting a column means renumbering every getX
        // call.
        String[] proj = {
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.RRULE,
            CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Instances.ORGANIZER,
            CalendarContract.Instances.OWNER_ACCOUNT,
            CalendarContract.Instances.GUESTS_CAN_MODIFY
        };
        JSArray out = new JSArray();
        // Sorting by BEGIN gives a chronological list. query can return null, and then events
        // stays empty.
        Cursor c = getContext().getContentResolver().query(b.build(), proj, null, null, CalendarContract.Instances.BEGIN + " ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // All-day instances are skipped before any other column is read.
                    if (c.getInt(3) == 1) continue; // ALL_DAY
                    JSObject e = new JSObject();
                    // A null title or location becomes an empty string, so the web side never sees
                    // null.
                    e.put("title", c.getString(0) == null ? "" : c.getString(0));
                    e.put("start", c.getLong(1));
                    e.put("end", c.getLong(2));
                    e.put("location", c.getString(4) == null ? "" : c.getString(4));
                    String desc = c.getString(5) == null ? "" : c.getString(5);
                    // Descriptions are cut to their first 400 characters; a 1,000-character text
                    // comes back as characters 0–399.
                    if (desc.length() > 400) desc = desc.substring(0, 400);
                    e.put("desc", desc);
                    e.put("id", c.getLong(6));
                    // recurring is true for any non-empty RRULE. This is the flag
                    // updateCalendarEvent and deleteCalendarEvent take to choose between writing
                    // an exception and touching the event row.
                    e.put("recurring", c.getString(7) != null && !c.getString(7).isEmpty());
                    // the organizer is reported only when it differs from the
                    // calendar's owner; such events are editable only when
                    // guests may modify them.
                    String organizer = c.getString(9) == null ? "" : c.getString(9);
                    String owner = c.getString(10) == null ? "" : c.getString(10);
                    // Both values must be non-empty for the event to count as someone else's, and
                    // the comparison ignores case, so values that differ only in case count as the
                    // same owner.
                    boolean others = !organizer.isEmpty() && !owner.isEmpty() && !organizer.equalsIgnoreCase(owner);
                    e.put("organizer", others ? organizer : "");
                    // Editing needs contributor-level access or higher on the calendar, and for
                    // someone else's event GUESTS_CAN_MODIFY must also be 1. Your own event on a
                    // read-only calendar is not editable.
                    boolean canEdit = c.getInt(8) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
                        && (!others || c.getInt(11) == 1);
                    e.put("canEdit", canEdit);
                    out.put(e);
                }
            } finally {
                // finally closes the cursor even if a column read throws.
                c.close();
            }
        }
        JSObject ret = new JSObject();
        ret.put("events", out);
        call.resolve(ret);
    }

    // Insert an event into the given calendar (or the default writable one).
    // Resolves {added:false} without permission or a writable calendar.
    @PluginMethod
    public void addCalendarEvent(PluginCall call) {
        // The whole body is wrapped so that a provider error rejects with its message.
        try {
            JSObject ret = new JSObject();
            if (getPermissionState("calendar") != PermissionState.GRANTED) {
                ret.put("added", false);
                call.resolve(ret);
                return;
            }
            // Any calendarId of 0 or below, including a missing one (-1), falls back to
            // writableCalendar; a positive id is used as given, without a writability check.
            long calId = num(call, "calendarId", -1);
            if (calId <= 0) calId = writableCalendar();
            if (calId < 0) {
                ret.put("added", false);
                call.resolve(ret);
                return;
            }
            long a = num(call, "start", System.currentTimeMillis());
            // Example: a start of 1,000,000 gives a default end of 1,600,000.
            long b = num(call, "end", a + 600000L); // 10 minutes by default
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Events.CALENDAR_ID, calId);
            v.put(CalendarContract.Events.TITLE, call.getString("title", "\u0635\u0644\u0627\u0629"));
            v.put(CalendarContract.Events.DTSTART, a);
            v.put(CalendarContract.Events.DTEND, b);
            // The provider requires a timezone on insert; the device's current zone is used.
            v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            String desc = call.getString("desc");
            // An empty or missing description leaves the column unset.
            if (desc != null && !desc.isEmpty()) v.put(CalendarContract.Events.DESCRIPTION, desc);
            Uri uri = getContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
            // insert returns null when the provider refuses the row; otherwise the new event id is
            // parsed from the last segment of the returned URI.
            ret.put("added", uri != null);
            if (uri != null) ret.put("id", ContentUris.parseId(uri));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("calendar refused: " + e.getMessage());
        }
    }

    // The id of a visible calendar we can write to — the primary one if it
    // qualifies, else the first match; -1 if none.
    private long writableCalendar() {
        // Indices below follow this order: 0 id, 1 primary, 2 access level, 3 visible.
        String[] proj = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE
        };
        // -1 is the "none found" value that addCalendarEvent and the defaultId of listCalendars
        // expect.
        long fallback = -1;
        Cursor c = getContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, proj, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // A calendar qualifies only if it is visible and at least contributor-level;
                    // hidden or read-only calendars are never picked.
                    if (c.getInt(2) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR && c.getInt(3) == 1) {
                        // Returning inside the try still runs the finally, so the cursor is closed
                        // on this path too.
                        if (c.getInt(1) == 1) return c.getLong(0); // primary wins
                        // Without a qualifying primary, the first qualifying row wins. No sort
                        // order is given, so "first" is whatever order the provider returns.
                        if (fallback < 0) fallback = c.getLong(0);
                    }
                }
            } finally {
                c.close();
            }
        }
        return fallback;
    }

    // Swap the launcher icon between the LauncherMale / LauncherFemale
    // activity-aliases: exactly one is enabled. DONT_KILL_APP keeps the app
    // running.
    @PluginMethod
    public void setIcon(PluginCall call) {
        // Only the exact string "female" selects the female icon; any other value, or none,
        // selects male.
        boolean female = "female".equals(call.getString("variant", "male"));
        PackageManager pm = getContext().getPackageManager();
        String base = getContext().getPackageName();
        // The alias names are built from the package name, so the manifest must declare
        // activity-aliases with exactly these names.
        ComponentName male = new ComponentName(base, base + ".LauncherMale");
        ComponentName fem = new ComponentName(base, base + ".LauncherFemale");
        // The target is enabled before the other is disabled, so at no moment are both off.
        pm.setComponentEnabledSetting(female ? fem : male, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(female ? male : fem, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        call.resolve();
    }

    // Hand the prayer alert items to PrayerAlert, which stores and arms them.
    @PluginMethod
    public void setAlerts(PluginCall call) {
        try {
            // on defaults to true; the items array and the flag go to PrayerAlert.save unchanged.
            boolean armed = call.getBoolean("on", true);
            PrayerAlert.save(getContext(), call.getArray("items", new JSArray()), armed);
        } catch (Throwable t) {}
        // The catch above swallows every Throwable, so the call resolves whether or not save
        // succeeded.
        call.resolve();
    }

    // The stored text of the last crash; clear:true removes it after reading.
    @PluginMethod
    public void lastCrash(PluginCall call) {
        final SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        // The text is read before the optional clear, so a clearing call still returns the text it
        // removes.
        ret.put("text", p.getString("lastCrash", ""));
        if (call.getBoolean("clear", false)) p.edit().remove("lastCrash").apply();
        call.resolve(ret);
    }

    // Which prayer-alert gates this phone passes — notifications, full-screen
    // intents (a permission on API 34+), exact alarms, and battery-optimisation
    // exemption — plus how many days of alerts are armed.
    @PluginMethod
    public void alertStatus(PluginCall call) {
        Context ctx = getContext();
        JSObject ret = new JSObject();
        android.app.NotificationManager nm = (android.app.NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ret.put("notif", nm.areNotificationsEnabled());
        // Below API 34 full-screen intents need no grant, so that gate counts as passed; exact
        // alarms are treated the same way below API 31.
        ret.put("fullScreen", Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent());
        android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        ret.put("exact", Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms());
        android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // true means the app is exempt from battery optimisation; askBattery is the way to request
        // that.
        ret.put("battery", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        ret.put("daysLeft", PrayerAlert.daysLeft(ctx));
        call.resolve(ret);
    }

    // On Android 14+, open this app's full-screen-intent permission page,
    // falling back to the app-details screen if that page can't be opened.
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        // The && short-circuits. On older Android nothing opens and the call just resolves; on 34+
        // the app-details fallback runs only if the dedicated page fails.
        if (Build.VERSION.SDK_INT >= 34
            && !openSettingsAt(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, true)) {
            openSettingsAt(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
        }
        call.resolve();
    }

    // Fire the system's "ignore battery optimisations" dialog for this app;
    // fall back to the app-details screen if it can't be shown.
    @PluginMethod
    public void askBattery(PluginCall call) {
        try {
            // The package: URI targets this app, so the system shows a dialog for this app rather
            // than the whole list.
            android.content.Intent i = new android.content.Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            // Any launch failure falls back to the app-details page. The call resolves either way,
            // so re-check with alertStatus afterwards.
            openSettingsAt(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
        }
        call.resolve();
    }

    // Fire a sample alert through PrayerAlert.show after 5 seconds, so the user
    // can lock the screen first. Optional {title, text} override the sample.
    @PluginMethod
    public void testAlert(PluginCall call) {
        Context ctx = getContext();
        JSObject item = new JSObject();
        item.put("title", call.getString("title", "\ud83d\udd4c \u0627\u0644\u0638\u0647\u0631 \u00b7 \u062f\u0644\u0648\u0642\u062a\u064a"));
        item.put("text", call.getString("text", "\u062a\u062c\u0631\u0628\u0629 \u00b7 \u0627\u0644\u0634\u0627\u0634\u0629 \u0628\u062a\u0646\u0648\u0651\u0631 \u0641\u0648\u0642 \u0627\u0644\u0642\u0641\u0644"));
        item.put("icon", "\ud83d\udd4c");
        item.put("open", true);
        // The Handler is bound to the main looper, so show runs on the UI thread. ctx and item are
        // captured, and the call resolves right away, not when the alert appears.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            PrayerAlert.show(ctx, item);
        }, 5000);
        call.resolve();
    }

    // Jump to this app's Android settings page.
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Built directly rather than through openSettingsAt, so no highlight extras are attached
        // and no fallback is tried.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void calendarStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("calendar") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    // The device's calendars, for picking where to write. Writable = you can
    // insert events into it.
    @PluginMethod
    public void listCalendars(PluginCall call) {
        // Rejects like calendarEvents, so a picker is never shown a silently empty list.
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            call.reject("no calendar permission");
            return;
        }
        String[] proj = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.IS_PRIMARY
        };
        JSArray arr = new JSArray();
        Cursor c = getContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, proj, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    JSObject cal = new JSObject();
                    cal.put("id", c.getLong(0));
                    cal.put("name", c.getString(1) == null ? "" : c.getString(1));
                    cal.put("account", c.getString(2) == null ? "" : c.getString(2));
                    // writable uses the same contributor threshold as writableCalendar and
                    // canEdit. Hidden and read-only calendars are listed too, marked by visible
                    // and writable.
                    cal.put("writable", c.getInt(3) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
                    cal.put("visible", c.getInt(4) == 1);
                    cal.put("primary", c.getInt(5) == 1);
                    arr.put(cal);
                }
            } finally {
                c.close();
            }
        }
        JSObject ret = new JSObject();
        ret.put("calendars", arr);
        // defaultId is the calendar addCalendarEvent would choose when given no id, or -1.
        ret.put("defaultId", writableCalendar());
        call.resolve(ret);
    }

    // Create an alarm in the phone's clock app via the SET_ALARM intent;
    // SKIP_UI=false shows the clock's confirm screen.
    @PluginMethod
    public void setAlarm(PluginCall call) {
        Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
        // EXTRA_HOUR takes a 24-hour hour; hour and minute default to 5 and 0.
        i.putExtra(AlarmClock.EXTRA_HOUR, call.getInt("hour", 5));
        i.putExtra(AlarmClock.EXTRA_MINUTES, call.getInt("minute", 0));
        i.putExtra(AlarmClock.EXTRA_MESSAGE, call.getString("label", "\u0627\u0644\u0641\u062c\u0631 \u00b7 \u0635\u0644\u0627\u062a\u064a"));
        i.putExtra(AlarmClock.EXTRA_SKIP_UI, false);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // startActivity throws when no installed app handles ACTION_SET_ALARM, which is
            // reported as "no clock app".
            call.reject("no clock app");
        }
    }

    // Open the clock app's alarm list.
    @PluginMethod
    public void showAlarms(PluginCall call) {
        Intent i = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("no clock app");
        }
    }

    // Save the status-card payload (+ optional home-lock and card settings)
    // and start the status service.
    @PluginMethod
    public void setStatus(PluginCall call) {
        // Missing arrays default to empty, so the stored strings are at least [] and never absent.
        JSArray entries = call.getArray("entries", new JSArray());
        JSArray next = call.getArray("next", new JSArray());
        // statusOn records that the card was requested; stopStatus sets it back to false.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("status", entries.toString())
            .putString("next", next.toString())
            .putBoolean("statusOn", true)
            .apply();
        // home-lock settings; home coords only overwritten when sent.
        JSObject home = call.getObject("home");
        // Without a home object every home-lock key keeps its value. With one, "on" and the delay
        // are always overwritten, and the delay defaults to 5.
        if (home != null) {
            SharedPreferences.Editor ed = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("homeLockOn", home.optBoolean("on", false))
                .putInt("homeLockDelay", home.optInt("delayMin", 5));
            // Coordinates are stored as strings. optDouble gives NaN for a missing value, so a
            // home with lat but no lng stores "NaN" for lng.
            if (home.has("lat")) {
                ed.putString("homeLat", String.valueOf(home.optDouble("lat")))
                  .putString("homeLng", String.valueOf(home.optDouble("lng")));
            }
            // apply updates the in-memory values at once, so they are already current when
            // StatusService.start runs below.
            ed.apply();
        }
        // card settings (block/every/line/bubble size)
        JSObject card = call.getObject("card");
        // card is handled like home: when absent its keys stay untouched; when present all four
        // are rewritten, with defaults for missing fields.
        if (card != null) {
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("cardBlock", card.optInt("block", 30))
                .putInt("cardEvery", card.optInt("every", 5))
                .putBoolean("cardLine", card.optBoolean("line", true))
                .putString("bubbleSz", card.optString("bubble", "m"))
                .apply();
        }
        // Started last, after every write above.
        StatusService.start(getContext());
        call.resolve();
    }

    // Save the dhikr items and the daily window (minutes of the day), then
    // refresh the status service.
    @PluginMethod
    public void setDhikr(PluginCall call) {
        // from and to default to 420 and 1,380 minutes, that is 07:00 and 23:00.
        JSArray items = call.getArray("items", new JSArray());
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("dhikr", items.toString())
            .putInt("dhikrFrom", call.getInt("from", 420))
            .putInt("dhikrTo", call.getInt("to", 1380))
            .apply();
        // Runs after apply, so the new values are already current in memory.
        StatusService.refresh(getContext());
        call.resolve();
    }

    // Today's counts for the first 12 dhikr items, as stored natively.
    @PluginMethod
    public void dhikrCounts(PluginCall call) {
        android.content.SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSArray out = new JSArray();
        // Key example: item 3 on the day StatusService.today() returns as D is read from
        // dhikrCount_D_3. A missing key reads 0, and items past index 11 are never reported.
        for (int i = 0; i < 12; i++) out.put(p.getInt("dhikrCount_" + StatusService.today() + "_" + i, 0));
        JSObject ret = new JSObject();
        ret.put("counts", out);
        call.resolve(ret);
    }

    // Floating-bubble state: settings, overlay permission, whether the status
    // card runs, and the last stored bubble error.
    @PluginMethod
    public void bubbleState(PluginCall call) {
        JSObject ret = new JSObject();
        android.content.SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The defaults mean a fresh install reports the bubble off, count adhan, not hidden and
        // not snoozed.
        ret.put("on", p.getBoolean("bubbleOn", false));
        ret.put("count", p.getString("bubbleCount", "adhan"));
        ret.put("hidden", p.getBoolean("bubbleHidden", false));
        ret.put("snoozedUntil", p.getLong("bubbleSnoozeUntil", 0L));
        // canDraw is the live overlay permission, while "on" is only the stored setting.
        ret.put("canDraw", android.provider.Settings.canDrawOverlays(getContext()));
        // card reports whether StatusService is actually running, not the statusOn preference.
        ret.put("card", StatusService.isRunning());
        // bubbleErr is never written here; setBubble with reset:true clears it.
        ret.put("err", p.getString("bubbleErr", ""));
        call.resolve(ret);
    }

    // Write the bubble's settings; a field left out of the call is left
    // untouched. reset:true clears snooze, hidden, error and the drag position.
    @PluginMethod
    public void setBubble(PluginCall call) {
        android.content.SharedPreferences.Editor ed = getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // hasOption tells an omitted field apart from one sent as false, so a partial update
        // doesn't reset the other fields.
        if (call.hasOption("on")) ed.putBoolean("bubbleOn", call.getBoolean("on", false));
        if (call.hasOption("hidden")) ed.putBoolean("bubbleHidden", call.getBoolean("hidden", false));
        if (call.hasOption("count")) ed.putString("bubbleCount", call.getString("count", "adhan"));
        // reset is applied after the individual fields in the same editor. With hidden:true and
        // reset:true the later put wins, and hidden ends up false.
        if (call.getBoolean("reset", false)) {
            ed.putLong("bubbleSnoozeUntil", 0L).putBoolean("bubbleHidden", false).remove("bubbleErr")
              .remove("bubbleX").remove("bubbleY");
        }
        // One apply covers every change, so refresh runs with all new values already current in
        // memory.
        ed.apply();
        StatusService.refresh(getContext());
        call.resolve();
    }

    @PluginMethod
    public void ackStatus(PluginCall call) {
        // Passes straight through to StatusService.ack.
        StatusService.ack(getContext());
        call.resolve();
    }

    @PluginMethod
    public void stopStatus(PluginCall call) {
        // The flag is cleared first, so the stored state says off even when stopService finds
        // nothing running.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("statusOn", false).apply();
        getContext().stopService(new Intent(getContext(), StatusService.class));
        call.resolve();
    }

    // MARK: track — a foreground service that logs positions.

    @PluginMethod
    public void startTracking(PluginCall call) {
        Intent svc = new Intent(getContext(), TrackService.class);
        try {
            // From API 26 a background start has to go through startForegroundService, which
            // obliges the service to call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(svc);
            } else {
                getContext().startService(svc);
            }
            // tracking is recorded only after the start call returned without throwing.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("tracking", true).apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("could not start: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        getContext().stopService(new Intent(getContext(), TrackService.class));
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("tracking", false).apply();
        call.resolve();
    }

    @PluginMethod
    public void trackingStatus(PluginCall call) {
        JSObject ret = new JSObject();
        // actually running vs what was asked for
        ret.put("running", TrackService.running);
        // running is TrackService's static flag, while wanted is the stored request; they differ
        // when the service is no longer running although stopTracking was never called.
        ret.put("wanted", getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("tracking", false));
        call.resolve(ret);
    }

    // The trail logged for a day: [[t_ms, lat, lng, acc_m], …] as stored.
    @PluginMethod
    public void getTrack(PluginCall call) {
        long day = num(call, "day", System.currentTimeMillis());
        // TrackService.fileFor picks the file for the given instant; when that file doesn't exist,
        // an empty list is returned.
        File f = TrackService.fileFor(getContext(), new Date(day));
        JSArray points = new JSArray();
        if (f.exists()) {
            // try-with-resources closes the reader even when a parse throws.
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String ln;
                while ((ln = r.readLine()) != null) {
                    // Each line is t,lat,lng,acc; for example 1000,30.5,31.2,15 becomes [1000,
                    // 30.5, 31.2, 15].
                    String[] p = ln.split(",");
                    // Lines with fewer than four fields are skipped, and fields after the fourth
                    // are ignored.
                    if (p.length < 4) continue;
                    JSArray pt = new JSArray();
                    pt.put(Long.parseLong(p[0]));
                    pt.put(Double.parseDouble(p[1]));
                    pt.put(Double.parseDouble(p[2]));
                    // A field that fails to parse, such as an accuracy written as 15.5, throws and
                    // ends reading at that line; points read before it are kept.
                    pt.put(Integer.parseInt(p[3]));
                    points.put(pt);
                }
            } catch (Exception e) {
                // give back whatever was read so far
            }
        }
        JSObject ret = new JSObject();
        ret.put("points", points);
        call.resolve(ret);
    }

    @PluginMethod
    public void updateCalendarEvent(PluginCall call) {
        // Edit an event. For a recurring occurrence write an exception at its
        // original start; otherwise update the event row itself.
        try {
            if (getPermissionState("calendar") != PermissionState.GRANTED) {
                call.reject("no calendar permission"); return;
            }
            long id = num(call, "id", -1);
            // Start and end are always written below, so callers must send both; when absent they
            // default to 0.
            long s = num(call, "start", 0), e = num(call, "end", 0);
            long orig = num(call, "origStart", 0);
            boolean recurring = call.getBoolean("recurring", false);
            String title = call.getString("title"), loc = call.getString("location"), desc = call.getString("desc");
            android.content.ContentValues v = new android.content.ContentValues();
            // Text fields are written only when sent; null leaves the column as it is, while an
            // empty string clears it.
            if (desc != null) v.put(CalendarContract.Events.DESCRIPTION, desc);
            if (title != null) v.put(CalendarContract.Events.TITLE, title);
            if (loc != null) v.put(CalendarContract.Events.EVENT_LOCATION, loc);
            int n;
            v.put(CalendarContract.Events.DTSTART, s);
            v.put(CalendarContract.Events.DTEND, e);
            // Both a true recurring flag and a positive origStart are needed. If either is
            // missing, the event row itself is updated, and for a recurring event that row is the
            // series.
            if (recurring && orig > 0) {
                // one occurrence: the rule stays intact, this date gets an
                // exception tied to the series by its original instance time.
                v.remove(CalendarContract.Events.DTEND);          // exceptions carry a duration, not an end
                // A duration in seconds, never less than 60. A 30-minute edit gives 1,800,000 /
                // 1000 = P1800S, while a 20-second or inverted range gives P60S.
                v.put(CalendarContract.Events.DURATION, "P" + Math.max(60, (e - s) / 1000) + "S");
                // This is the occurrence's original start in epoch ms, which tells the provider
                // which occurrence the exception replaces.
                v.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, orig);
                v.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                // The exception URI is CONTENT_EXCEPTION_URI with the series' event id appended.
                Uri exc = Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(id));
                // A returned URI counts as 1 and null as 0, so both branches share the n > 0 test
                // below.
                n = getContext().getContentResolver().insert(exc, v) != null ? 1 : 0;
            } else {
                // plain event — update the row itself in the local timezone
                v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                // update returns the number of rows it changed, which is 0 when no event has this
                // id.
                n = getContext().getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), v, null, null);
            }
            JSObject ret = new JSObject();
            // n == 0 covers both a null insert and an update that matched nothing.
            ret.put("ok", n > 0);
            if (n == 0) ret.put("why", "not changed");
            call.resolve(ret);
        } catch (Exception e) {
            // Here errors resolve, while deleteCalendarEvent rejects; a null message becomes the
            // string "null" through String.valueOf.
            JSObject ret = new JSObject(); // failures resolve as ok:false with the reason
            ret.put("ok", false);
            ret.put("why", String.valueOf(e.getMessage()));
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void deleteCalendarEvent(PluginCall call) {
        // Cancel an event. Recurring occurrence → a STATUS_CANCELED exception at
        // its original start (that occurrence only); otherwise delete the row.
        try {
            if (getPermissionState("calendar") != PermissionState.GRANTED) {
                call.reject("no calendar permission"); return;
            }
            long id = num(call, "id", -1);
            long orig = num(call, "origStart", 0);
            boolean recurring = call.getBoolean("recurring", false);
            int n;
            // Same rule as updateCalendarEvent: recurring plus a positive origStart cancels one
            // occurrence, and anything else deletes the event row.
            if (recurring && orig > 0) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, orig);
                // A cancelled exception hides only that occurrence; the series and its rule stay.
                v.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
                Uri exc = Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(id));
                n = getContext().getContentResolver().insert(exc, v) != null ? 1 : 0;
            } else {
                Uri u = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
                // delete returns the number of rows removed, so ok is false when no event has this
                // id. For a recurring event sent without origStart, this removes the whole series.
                n = getContext().getContentResolver().delete(u, null, null);
            }
            JSObject ret = new JSObject();
            ret.put("ok", n > 0);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("calendar refused: " + e.getMessage());
        }
    }

    @PluginMethod
    public void showOnLock(PluginCall call) {
        // When on, show the activity over the lock screen and turn the screen
        // on when it comes up; off clears both.
        boolean on = call.getBoolean("on", false);
        // With no activity nothing changes, yet the call still resolves.
        Activity activity = getActivity();
        if (activity != null) {
            // Window changes must run on the UI thread; the call resolves before this runnable has
            // run.
            activity.runOnUiThread(() -> {
                // From API 27 these activity methods take the place of the window flags, which are
                // deprecated there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setShowWhenLocked(on);
                    activity.setTurnScreenOn(on);
                } else {
                    if (on) {
                        activity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    }
                }
            });
        }
        call.resolve();
    }

    /**
     * Download an APK into the cache and hand it to the package installer
     * through our FileProvider. A complete file of the same name is reused;
     * otherwise older downloads are cleared first. Resolves {ok:true}, or
     * {ok:false, needsPermission:true} after opening the unknown-sources grant
     * screen.
     */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        // An empty url fails when the URL is built inside the thread, and the call rejects.
        final String url = call.getString("url", "");
        // The name keeps only letters, digits, dot, underscore and hyphen, so it has no path
        // separator: "my update v2.apk" becomes my_update_v2.apk and "../x.apk" becomes .._x.apk.
        final String name = call.getString("name", "salati-update.apk").replaceAll("[^A-Za-z0-9._-]", "_");
        final Context ctx = getContext();
        // The work runs off the UI thread because Android forbids network access there; the call
        // is answered either from this thread or from the UI runnable below.
        new Thread(() -> {
            try {
                File dir = new File(ctx.getCacheDir(), "updates");
                dir.mkdirs();
                final File out = new File(dir, name);
                // A non-empty file with this exact name counts as a finished download and is
                // installed without fetching again. This holds because only a completed .part is
                // ever renamed to that name.
                if (!out.exists() || out.length() == 0) {
                    // a new file name: drop the old download(s) first
                    File[] old = dir.listFiles();
                    // Clearing the whole folder also removes any .part left by an interrupted
                    // download and any earlier APK.
                    if (old != null) for (File f : old) f.delete();
                    // download to a .part and rename when complete, so a half
                    // file never passes the check above
                    final File part = new File(dir, name + ".part");
                    java.net.HttpURLConnection conn =
                        (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    // 10 s to connect and 30 s between reads; a timeout throws and rejects the
                    // call.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    // getInputStream throws on HTTP error responses, so a 404 rejects instead of
                    // being saved as a file.
                    try (java.io.InputStream in = conn.getInputStream();
                            java.io.FileOutputStream fos = new java.io.FileOutputStream(part)) {
                        byte[] buf = new byte[65536];
                        // read returns -1 at the end of the stream, which stops the loop; only the
                        // n bytes read are written from the 64 KiB buffer.
                        for (int n; (n = in.read(buf)) > 0; ) fos.write(buf, 0, n);
                    } finally {
                        conn.disconnect();
                    }
                    // If the rename fails the .part remains, and the next attempt deletes it
                    // because the final file still doesn't exist.
                    if (!part.renameTo(out)) throw new IllegalStateException("rename");
                }
                final Activity activity = getActivity();
                // The activity may be gone by the time the download finishes; the call then
                // rejects, and the file stays for the next attempt to reuse.
                if (activity == null) { call.reject("no activity"); return; }
                activity.runOnUiThread(() -> {
                    try {
                        // From API 26 installing from this app needs its per-app unknown-sources
                        // grant; below that the check is skipped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && !ctx.getPackageManager().canRequestPackageInstalls()) {
                            // not granted yet: open the grant screen; the user
                            // taps update again afterwards.
                            Intent grant = new Intent(
                                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + ctx.getPackageName()));
                            activity.startActivity(grant);
                            JSObject ret = new JSObject();
                            ret.put("ok", false);
                            ret.put("needsPermission", true);
                            call.resolve(ret);
                            return;
                        }
                        // getUriForFile throws unless the authority (package name +
                        // ".fileprovider") is a declared provider whose paths cover cache/updates;
                        // the throw rejects the call.
                        Uri uri = androidx.core.content.FileProvider.getUriForFile(
                            ctx, ctx.getPackageName() + ".fileprovider", out);
                        // The read grant lets the installer open the content URI. The call
                        // resolves when the installer is launched, not when installation finishes.
                        activity.startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        JSObject ret = new JSObject();
                        ret.put("ok", true);
                        call.resolve(ret);
                    } catch (Throwable t) { call.reject(String.valueOf(t)); }
                });
            } catch (Throwable t) { call.reject(String.valueOf(t)); }
        }).start();
    }

    // Put a small text file (the backup) in the cache and open the share sheet
    // with it.
    @PluginMethod
    public void shareFile(PluginCall call) {
        try {
            Context ctx = getContext();
            File dir = ctx.getCacheDir();
            // The file is written straight into the cache root and replaces any earlier file of
            // that name.
            File f = new File(dir, call.getString("name", "salati-backup.json"));
            try (FileWriter fw = new FileWriter(f)) { fw.write(call.getString("text", "")); }
            // The FileProvider paths must cover the cache root; otherwise this throws and the call
            // rejects.
            Uri uri = androidx.core.content.FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType("application/json");
            send.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant is set on both the SEND intent and the chooser, so whichever app is
            // picked can read the URI.
            android.content.Intent chooser = android.content.Intent.createChooser(send, "\u0635\u0644\u0627\u062a\u064a");
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("could not share: " + e.getMessage());
        }
    }

    // Open the native share sheet with plain text.
    @PluginMethod
    public void shareText(PluginCall call) {
        try {
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType("text/plain");
            // text falls back to a fixed default when the call sends none.
            send.putExtra(android.content.Intent.EXTRA_TEXT, call.getString("text", "https://salati.example"));
            android.content.Intent chooser = android.content.Intent.createChooser(send, "\u0635\u0644\u0627\u062a\u064a");
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("could not share: " + e.getMessage());
        }
    }

    // Copy the installed APK to the cache and share it, with a text message.
    @PluginMethod
    public void shareApp(PluginCall call) {
        try {
            Context ctx = getContext();
            File src = new File(ctx.getApplicationInfo().sourceDir);
            // Copied into the cache as salati.apk, replacing any earlier copy, and shared from
            // there through the FileProvider.
            File dst = new File(ctx.getCacheDir(), "salati.apk");
            try (java.io.InputStream in = new java.io.FileInputStream(src);
                 java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            Uri uri = androidx.core.content.FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", dst);
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType("application/vnd.android.package-archive");
            send.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            send.putExtra(android.content.Intent.EXTRA_TEXT, call.getString("text", "\u0635\u0644\u0627\u062a\u064a"));
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            android.content.Intent chooser = android.content.Intent.createChooser(send, "\u0635\u0644\u0627\u062a\u064a");
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("could not share: " + e.getMessage());
        }
    }

    // Open an event in the calendar app — Google Calendar if installed. If that
    // can't be started, retry with a plain VIEW intent carrying the same data
    // and extras.
    @PluginMethod
    public void openCalendarEvent(PluginCall call) {
        try {
            long id = num(call, "id", 0);
            Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id));
            try {
                // getPackageInfo throws NameNotFoundException when the named calendar package is
                // absent; the empty catch then leaves the intent unpinned.
                getContext().getPackageManager().getPackageInfo("com.google.android.calendar", 0);
                view.setPackage("com.google.android.calendar");
            } catch (Exception ignore) {}
            // The begin and end extras tell the calendar app which occurrence to show; both
            // default to 0 when not sent.
            view.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, num(call, "start", 0));
            view.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, num(call, "end", 0));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { getContext().startActivity(view); }
            catch (Exception e) {
                // The fallback is a fresh intent with the same URI and no package; putExtras
                // copies the begin and end extras over.
                Intent any = new Intent(Intent.ACTION_VIEW, view.getData());
                any.putExtras(view);
                any.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(any);
            }
            call.resolve();
        } catch (Exception e) {
            // Reached only when the fallback launch fails as well.
            call.reject("no calendar app");
        }
    }

    @PluginMethod
    public void keepAwake(PluginCall call) {
        // Keep the screen on while the activity is visible.
        boolean on = call.getBoolean("on", false);
        Activity activity = getActivity();
        if (activity != null) {
            // FLAG_KEEP_SCREEN_ON applies only while this window is visible, so it needs no
            // release when the app leaves the screen.
            activity.runOnUiThread(() -> {
                if (on) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
        call.resolve();
    }

    // Write a URI record (salati://tag by default) to an NFC tag, formatting it
    // if needed. Reader mode stays on until a tag is written or 60 s pass.
    // Rejects "no nfc" without an adapter and "nfc off" when it's disabled.
    @PluginMethod
    public void writeTag(PluginCall call) {
        Activity activity = getActivity();
        // getDefaultAdapter returns null on devices without NFC; that case, like a missing
        // activity, rejects as "no nfc".
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        if (activity == null || adapter == null) {
            call.reject("no nfc");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("nfc off");
            return;
        }
        final String url = call.getString("url", "salati://tag");
        // The tag's thread and the timeout's race for the call: the first to claim it answers.
        final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // The reader callback runs on an NFC thread, not the UI thread, which is why disabling
        // reader mode below goes through runOnUiThread.
        NfcAdapter.ReaderCallback cb = tag -> {
            // If the timeout already claimed the call, a late tag is ignored; otherwise this claim
            // turns the timeout into a no-op.
            if (!done.compareAndSet(false, true)) return;
            JSObject out = new JSObject();
            try {
                NdefMessage msg = new NdefMessage(new NdefRecord[] { NdefRecord.createUri(url) });
                // Ndef.get is non-null for tags that already hold NDEF. The tag is connected,
                // written and closed, and it is closed even if the write throws.
                android.nfc.tech.Ndef ndef = android.nfc.tech.Ndef.get(tag);
                if (ndef != null) {
                    ndef.connect();
                    try { ndef.writeNdefMessage(msg); } finally { ndef.close(); }
                } else {
                    // An unformatted tag that supports NDEF is formatted with the message in one
                    // step; a tag that supports neither throws "not writable".
                    android.nfc.tech.NdefFormatable fmt = android.nfc.tech.NdefFormatable.get(tag);
                    if (fmt == null) throw new Exception("not writable");
                    fmt.connect();
                    try { fmt.format(msg); } finally { fmt.close(); }
                }
                out.put("ok", true);
            } catch (Exception e) {
                out.put("ok", false);
                // String.valueOf turns a null message into the text "null" rather than leaving the
                // field out.
                out.put("error", String.valueOf(e.getMessage()));
            }
            // Reader mode is turned off on the UI thread, and failures there are ignored because
            // the call is answered either way.
            activity.runOnUiThread(() -> {
                try { adapter.disableReaderMode(activity); } catch (Exception e) {}
            });
            call.resolve(out);
        };
        // SKIP_NDEF_CHECK stops the platform from probing for NDEF first, since the callback runs
        // its own check through Ndef.get. The null final argument passes no extra options.
        activity.runOnUiThread(() ->
            adapter.enableReaderMode(activity, cb,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null));
        // Don't leave the app stuck in reader mode if no tag ever comes.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The same AtomicBoolean decides: this runs 60,000 ms later and does nothing if a tag
            // has already claimed the call.
            if (!done.compareAndSet(false, true)) return;
            try { adapter.disableReaderMode(activity); } catch (Exception e) {}
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("error", "timeout");
            call.resolve(out);
        }, 60_000);
    }

    @PluginMethod
    public void keepHere(PluginCall call) {
        // Pin the app to the screen (lock task) and keep the display on while
        // pinned; off releases both. Failures are ignored.
        boolean on = call.getBoolean("on", false);
        Activity activity = getActivity();
        if (activity != null) {
            // Runs on the UI thread, and any exception is swallowed; the call resolves at once
            // regardless.
            activity.runOnUiThread(() -> {
                try {
                    if (on) {
                        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // The screen-on flag is set before startLockTask, so it stays in effect
                        // even if pinning throws.
                        activity.startLockTask();
                    } else {
                        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        activity.stopLockTask();
                    }
                } catch (Exception e) {}
            });
        }
        call.resolve();
    }

    // Release the screen pin, then open the dialer, an emergency dial, or the
    // launch activity of the given package.
    @PluginMethod
    public void keepHereOpen(PluginCall call) {
        final String what = call.getString("what", "dial");
        Activity activity = getActivity();
        if (activity == null) { call.resolve(); return; }
        activity.runOnUiThread(() -> {
            // The pin is released first because a pinned task can't launch other apps; a failure
            // to stop, for example when nothing is pinned, is ignored.
            try { activity.stopLockTask(); } catch (Exception e) {}
            try {
                Intent openWhat = null;
                if ("dial".equals(what)) {
                    openWhat = new Intent(Intent.ACTION_DIAL);
                } else if ("emergency".equals(what)) {
                    // Dials the fixed number given here; ACTION_DIAL only fills it into the dialer
                    // and does not place the call.
                    openWhat = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:123"));
                } else {
                    // Any other value is taken as a package name. getLaunchIntentForPackage
                    // returns null for unknown or non-launchable packages, and then nothing opens.
                    openWhat = getContext().getPackageManager().getLaunchIntentForPackage(what);
                }
                if (openWhat != null) {
                    openWhat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(openWhat);
                }
            } catch (Exception e) { /* no app - stay */ }
            // Resolves from the UI thread after the attempt, whatever its outcome.
            call.resolve();
        });
    }

    // ---------- screen record (experimental) ----------
    // Ask for screen-capture consent and start ScreenRecordService with the
    // result. resolve({ok}) — ok:false when the user cancels.
    @PluginMethod
    public void startRecord(PluginCall call) {
        // Below API 26 the call rejects before any dialog is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("old android");
            return;
        }
        // with mic:true, ask for the mic permission first
        if (Boolean.TRUE.equals(call.getBoolean("mic", false))
                && getPermissionState("mic") != PermissionState.GRANTED) {
            // The mic prompt comes first and micPermCallback continues to the capture consent, so
            // the user sees at most two dialogs, in that order.
            requestPermissionForAlias("mic", call, "micPermCallback");
            return;
        }
        // Without mic, or with mic already granted, the consent dialog is shown straight away.
        askProjection(call);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void micPermCallback(PluginCall call) {
        // A denial rewrites mic to false in the call data, so the recording then starts without
        // audio instead of failing.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            // denied → record without mic
            call.getData().put("mic", false);
        }
        askProjection(call);
    }

    private void askProjection(PluginCall call) {
        MediaProjectionManager mpm = (MediaProjectionManager)
            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Capacitor resumes in projectionResult with the same call once the consent dialog closes.
        startActivityForResult(call, mpm.createScreenCaptureIntent(), "projectionResult");
    }

    @ActivityCallback
    private void projectionResult(PluginCall call, ActivityResult result) {
        JSObject ret = new JSObject();
        // Cancelling gives a non-OK code; that, or a missing data intent, resolves ok:false.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            ret.put("ok", false);
            call.resolve(ret);
            return;
        }
        // mic is true only when it was asked for and the permission is granted at this moment.
        boolean mic = Boolean.TRUE.equals(call.getBoolean("mic", false))
            && getPermissionState("mic") == PermissionState.GRANTED;
        // The consent result code and data are passed unchanged to ScreenRecordService.start.
        ScreenRecordService.start(getContext(), result.getResultCode(), result.getData(), mic);
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopRecord(PluginCall call) {
        ScreenRecordService.stop(getContext());
        // path and err are read right after the stop request from salati_record, which nothing
        // here writes; they hold whatever was stored there last.
        SharedPreferences p = getContext().getSharedPreferences("salati_record", Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        ret.put("path", p.getString("path", ""));
        ret.put("err", p.getString("err", ""));
        call.resolve(ret);
    }

    @PluginMethod
    public void recordState(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences("salati_record", Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        // Reads the same salati_record file; the defaults are off, 0 and an empty path.
        ret.put("on", p.getBoolean("on", false));
        ret.put("start", p.getLong("start", 0));
        ret.put("path", p.getString("path", ""));
        call.resolve(ret);
    }

    // Share the saved recording (+ the note as the message body). FileProvider
    // grants the receiving app read access.
    @PluginMethod
    public void shareRecording(PluginCall call) {
        try {
            Context ctx = getContext();
            // A missing or empty path gives a File that doesn't exist, which takes the text-only
            // branch.
            File f = new File(call.getString("path", ""));
            Intent send = new Intent(Intent.ACTION_SEND);
            String body = call.getString("note", "");
            if (f.exists()) {
                // getUriForFile throws when the file lies outside the FileProvider paths, and the
                // call then rejects.
                Uri uri = androidx.core.content.FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
                send.setType("video/mp4");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                send.setType("text/plain"); // no file — share the note only
            }
            send.putExtra(Intent.EXTRA_SUBJECT, call.getString("subject", "\u0635\u0644\u0627\u062a\u064a \u00b7 \u0645\u0644\u0627\u062d\u0638\u0629 \u062a\u062c\u0631\u0628\u0629"));
            send.putExtra(Intent.EXTRA_TEXT, body);
            // The read grant is set on the chooser as well as on SEND, so the picked app can open
            // the video.
            Intent chooser = Intent.createChooser(send, "\u0627\u0628\u0639\u062a \u0627\u0644\u062a\u0633\u062c\u064a\u0644");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("could not share: " + e.getMessage());
        }
    }

    // ---------- assistant ----------
    // Resolve a short link to its final URL by following up to 6 redirects
    // manually (reading each Location header). Runs off the main thread; on a
    // failure it resolves with the last URL reached.
    @PluginMethod
    public void resolveUrl(PluginCall call) {
        final String startUrl = call.getString("url", "");
        new Thread(() -> {
            // cur always holds the last URL reached, and that is what the call resolves with, even
            // after an error.
            String cur = startUrl;
            // At most six requests. For a chain of eight redirects, the loop stops after the sixth
            // answer and returns the seventh URL without fetching it.
            for (int hop = 0; hop < 6; hop++) {
                java.net.HttpURLConnection c = null;
                try {
                    c = (java.net.HttpURLConnection) new java.net.URL(cur).openConnection();
                    // Automatic redirects are off so that each hop's Location header can be read
                    // and followed here.
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(6000);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) Salati");
                    // getResponseCode sends the request; only the status and headers are used, and
                    // no body is read.
                    int code = c.getResponseCode();
                    String loc = c.getHeaderField("Location");
                    c.disconnect();
                    // A 3xx without Location, or any other status, ends the loop with cur as the
                    // answer.
                    if (code >= 300 && code < 400 && loc != null) {
                        // Location is resolved against the current URL, so a relative value such
                        // as /next keeps the current scheme and host.
                        cur = new java.net.URL(new java.net.URL(cur), loc).toString();
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    if (c != null) c.disconnect();
                    break; // network/dns failure — keep what we have
                }
            }
            JSObject ret = new JSObject();
            ret.put("url", cur);
            call.resolve(ret);
        }).start();
    }

    // Voice input via the system speech recognizer. resolve({text}) — text is
    // "" if the user cancels or there's no speech service.
    @PluginMethod
    public void listen(PluginCall call) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The language defaults to ar-EG and is passed to the recognizer as a hint.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("lang", "ar-EG"));
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, call.getString("prompt", "\u0642\u0648\u0644"));
        try {
            // startActivityForResult throws when no activity handles the recognize action; the
            // call then resolves with empty text and an err field.
            startActivityForResult(call, i, "listenResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("text", "");
            ret.put("err", "no speech");
            call.resolve(ret);
        }
    }

    @ActivityCallback
    private void listenResult(PluginCall call, ActivityResult result) {
        JSObject ret = new JSObject();
        String text = "";
        // A cancel returns a non-OK code or no data, which leaves text empty.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            java.util.ArrayList<String> m =
                result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first entry is used; the recognizer lists its best match first.
            if (m != null && !m.isEmpty()) text = m.get(0);
        }
        ret.put("text", text);
        call.resolve(ret);
    }

    // Store the road-auto and trip-planned flags (only those passed) in the
    // motion prefs.
    @PluginMethod
    public void setRoad(PluginCall call) {
        // Written into salati_motion, the same file motionState reads.
        android.content.SharedPreferences.Editor ed = getContext()
            .getSharedPreferences("salati_motion", Context.MODE_PRIVATE).edit();
        // getBoolean without a default returns null for an absent key, so flags that weren't sent
        // keep their stored values.
        if (call.getBoolean("auto") != null) ed.putBoolean("roadAuto", Boolean.TRUE.equals(call.getBoolean("auto")));
        if (call.getBoolean("planned") != null) ed.putBoolean("tripPlanned", Boolean.TRUE.equals(call.getBoolean("planned")));
        ed.apply();
        call.resolve();
    }

    // A long option given as a number or a numeric string; def otherwise.
    private static long num(PluginCall call, String key, long def) {
        // opt returns null for a missing key, which falls through to def; JSON numbers from
        // JavaScript can arrive as Integer, Long or Double.
        Object v = call.getData().opt(key);
        // A fractional value is truncated by longValue, so 1.9 becomes 1.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            // Only whole-number strings parse: "12" gives 12, while "1.5" or an empty string gives
            // def.
            try { return Long.parseLong((String) v); } catch (Exception e) { return def; }
        }
        return def;
    }

    // Store the wudu time and the break time (0 when not given).
    @PluginMethod
    public void setWudu(PluginCall call) {
        // Both are epoch-ms values; one that isn't sent stores 0 and replaces any earlier value.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("wuduAt", num(call, "at", 0))
            .putLong("breakAt", num(call, "breakAt", 0))
            .apply();
        call.resolve();
    }

    // The wudu time stored by the lock screen (0 if none).
    @PluginMethod
    public void lockWudu(PluginCall call) {
        JSObject ret = new JSObject();
        // lockWuduAt is a different key from the wuduAt that setWudu writes, and nothing here
        // writes it.
        ret.put("at", getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("lockWuduAt", 0));
        call.resolve(ret);
    }

    // The stored list of removed cards, as a JSON string ("[]" when none).
    @PluginMethod
    public void cardGone(PluginCall call) {
        JSObject ret = new JSObject();
        // Returned as the raw stored string, unparsed; the web side parses the JSON.
        ret.put("list", getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cardGone", "[]"));
        call.resolve(ret);
    }

    // The installed launcher apps (except our own), each with a coarse
    // category so the allowed-apps picker can group them.
    @PluginMethod
    public void listApps(PluginCall call) {
        // Queries launcher-category activities, so apps without a launcher icon are left out.
        PackageManager pm = getContext().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        JSArray arr = new JSArray();
        // seen drops repeats of a package, as with apps that have several launcher activities; the
        // first activity's label wins.
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Apps that handle ACTION_DIAL count as call apps.
        java.util.Set<String> dialers = new java.util.HashSet<>();
        // Built once before the loop so categoryOf can test membership without a new query for
        // every app.
        try {
            for (ResolveInfo d : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_DIAL), 0)) {
                dialers.add(d.activityInfo.packageName);
            }
        } catch (Exception e) { /* no dialer resolvable -> empty set */ }
        try {
            for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
                try {
                    String pkg = ri.activityInfo.packageName;
                    if (!seen.add(pkg)) continue;
                    if (pkg.equals(getContext().getPackageName())) continue; // not our own app
                    JSObject a = new JSObject();
                    a.put("pkg", pkg);
                    a.put("label", String.valueOf(ri.loadLabel(pm)));
                    // The ApplicationInfo comes from the first launcher activity found for the
                    // package.
                    a.put("cat", categoryOf(pkg, ri.activityInfo.applicationInfo, dialers));
                    arr.put(a);
                } catch (Throwable t) { /* one odd app shouldn't blank the whole list */ }
            }
        } catch (Throwable t) { /* fall through to whatever we built */ }
        JSObject ret = new JSObject();
        ret.put("apps", arr);
        call.resolve(ret);
    }

    // Coarse category from the package name, then the app's declared category;
    // "calls" also covers every app in `dialers`.
    private static String categoryOf(String pkg, ApplicationInfo ai, java.util.Set<String> dialers) {
        // Locale.ROOT keeps lowercasing independent of the device language, so the name fragments
        // match the same way on every device.
        String p = pkg.toLowerCase(java.util.Locale.ROOT);
        // Checks run in a fixed order and the first match wins: a name containing both "maps" and
        // "messag" is filed under maps.
        if (dialers.contains(pkg) || p.contains("dialer") || p.contains("contacts")) return "calls";
        if (p.contains("maps") || p.contains("waze") || p.contains("uber") || p.contains("careem")
                || p.contains("indrive") || p.contains("didi")) return "maps";
        if (p.contains("whatsapp") || p.contains("messag") || p.contains("telegram")
                || p.contains("signal") || p.contains("mms") || p.contains("orca")) return "messages";
        if (p.contains("keep") || p.contains("notes") || p.contains("memo") || p.contains("evernote")
                || p.contains("notion") || p.contains("onenote")) return "notes";
        // The declared category exists only from API 26 and is consulted only when no name
        // fragment matched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switch (ai.category) {
                case ApplicationInfo.CATEGORY_MAPS: return "maps";
                case ApplicationInfo.CATEGORY_SOCIAL: return "messages";
                case ApplicationInfo.CATEGORY_PRODUCTIVITY: return "notes";
                default: break;
            }
        }
        // Apps that match nothing end up here, including every app without a name match on older
        // Android.
        return "other";
    }

    // Save the allowed apps (a list of {pkg,label}) as "pkg<TAB>label" lines.
    @PluginMethod
    public void setAllowedApps(PluginCall call) {
        JSArray arr = call.getArray("apps", new JSArray());
        StringBuilder sb = new StringBuilder();
        try {
            // Only the first five entries are saved; a list of seven keeps indices 0 to 4.
            for (int i = 0; i < Math.min(5, arr.length()); i++) { // at most 5 apps
                JSObject a = JSObject.fromJSONObject(arr.getJSONObject(i));
                if (sb.length() > 0) sb.append('\n');
                // Lines are joined by newlines, with a tab between package and label, so two apps
                // give pkgA, tab, LabelA, newline, pkgB, tab, LabelB. Because tab and newline are
                // the separators, labels must not contain them.
                sb.append(a.getString("pkg")).append('\t').append(a.getString("label"));
            }
        } catch (Exception e) {}
        // An unreadable entry ends the loop, but the lines built so far are still saved; an empty
        // list stores an empty string.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("allowedApps", sb.toString()).apply();
        call.resolve();
    }

    // Whether the "draw over other apps" permission is granted.
    @PluginMethod
    public void overlayAccess(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", android.provider.Settings.canDrawOverlays(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void openOverlaySettings(PluginCall call) {
        // Unlike openSettingsAt, this always attaches the package URI and tries no fallback.
        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            android.net.Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // Schedule the prayer lock screen with its texts and deadline.
    @PluginMethod
    public void scheduleLock(PluginCall call) {
        // code identifies the schedule; cancelLock defaults to the same 7730, so calls that omit
        // it refer to the same lock.
        int code = call.getInt("code", 7730);
        // Every text goes into the payload intent as an extra; deadline is a long read through
        // num, defaulting to 0.
        Intent payload = new Intent()
            .putExtra("code", code)
            .putExtra("title", call.getString("title", "\u0627\u0644\u0635\u0644\u0627\u0629"))
            .putExtra("sub", call.getString("sub", ""))
            .putExtra("prayed", call.getString("prayed", "\u2713 \u0635\u0644\u064a\u062a"))
            .putExtra("going", call.getString("going", "\ud83d\udeb6 \u0631\u0627\u064a\u062d \u0623\u0635\u0644\u064a \u00b7 \u0661\u0660 \u062f"))
            .putExtra("note", call.getString("note", ""))
            .putExtra("day", call.getString("day", ""))
            .putExtra("prayer", call.getString("prayer", ""))
            .putExtra("deadline", num(call, "deadline", 0));
        // the last position known to MoveCheckReceiver, if any
        double[] last = MoveCheckReceiver.lastPosition(getContext());
        // Position extras are added only when MoveCheckReceiver.lastPosition returns an array,
        // read as [lat, lng].
        if (last != null) payload.putExtra("checkLat", last[0]).putExtra("checkLng", last[1]);
        // at defaults to one minute from now (60,000 ms).
        LockService.schedule(getContext(), code, num(call, "at", System.currentTimeMillis() + 60000), payload);
        call.resolve();
    }

    // Cancel a scheduled lock.
    @PluginMethod
    public void cancelLock(PluginCall call) {
        // The code must match the one passed to scheduleLock for the same lock.
        LockService.cancel(getContext(), call.getInt("code", 7730));
        call.resolve();
    }

    // Take the lock down right now.
    @PluginMethod
    public void unlock(PluginCall call) {
        LockService.stopNow(getContext());
        call.resolve();
    }

    // Schedule a move check at `at` against the given position, with the
    // notification title and body.
    @PluginMethod
    public void scheduleMoveCheck(PluginCall call) {
        Context ctx = getContext();
        // at defaults to ten minutes from now (600,000 ms); a missing lat or lng defaults to 0.0.
        long at = num(call, "at", System.currentTimeMillis() + 600000);
        double lat = call.getDouble("lat", 0.0);
        double lng = call.getDouble("lng", 0.0);
        MoveCheckReceiver.schedule(ctx, at, lat, lng,
            call.getString("title", "\u0635\u0644\u0627\u062a\u064a"), call.getString("body", ""));
        call.resolve();
    }

    // Cancel the scheduled move check.
    @PluginMethod
    public void cancelMoveCheck(PluginCall call) {
        MoveCheckReceiver.cancel(getContext());
        call.resolve();
    }

    // Open a URL with ACTION_VIEW. Google Maps links (https, geo:,
    // google.navigation:) go to the Maps app when it's installed; other
    // schemes go to whichever app handles them.
    @PluginMethod
    public void openUrl(PluginCall call) {
        // getString without a default returns null when url is absent, and the call rejects.
        String url = call.getString("url");
        if (url == null) {
            call.reject("no url");
            return;
        }
        Intent i = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only these three prefixes are pinned to the Maps package; any other URL goes out as a
        // plain intent.
        if (url.startsWith("https://www.google.com/maps")
                || url.startsWith("geo:")
                || url.startsWith("google.navigation:")) {
            try {
                // getPackageInfo throws when the Maps package is not installed, leaving the intent
                // unpinned.
                getContext().getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
                i.setPackage("com.google.android.apps.maps");
            } catch (Exception e) { /* not installed — plain ACTION_VIEW stands */ }
        }
        try {
            getContext().startActivity(i);
        } catch (Exception e) {
            // the pinned package couldn't take it — let any app handle it
            i.setPackage(null);
            // The retry reuses the same intent with the package cleared, so any app that handles
            // the URI can take it.
            getContext().startActivity(i);
        }
        call.resolve();
    }
}
