/*
 * Shows a full-screen overlay above other apps from a foreground service until a deadline carried
 * in the start intent passes, and offers static helpers that schedule, cancel and stop it through
 * alarms. Each start command saves its intent, promotes the service to the foreground, then either
 * stops or builds the overlay. Every label, the deadline and the day and prayer values are read
 * from that saved intent. A 30-second tick refreshes the remaining-time text, and a one-shot timer
 * fires just after the deadline; either one removes the overlay and stops the service. Buttons
 * open the app with a prayed link, run a five-minute wudu timer kept in shared preferences, or
 * hide the overlay for ten minutes while the dialer or a permitted app is used.
 */
package fyi.interwoven.salati;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// «قفل الصلاة»: إشعار ثابت يخلينا Foreground، و overlay يغطي الشاشة كاملة فوق أي تطبيق لغاية آخر وقت الصلاة.
// الأمان: زر «صليت» يفتح التطبيق + زر طوارئ للمكالمات، والمؤقّت نفسه له deadline مطلق فينتهي القفل لوحده.
public class LockService extends Service {
    static final String CHANNEL = "salati_lock";
    /**
     * Static so stopNow, which has only a Context, can tell whether an overlay is on screen in
     * this process; showOverlay sets it and removeOverlay clears it.
     */
    static volatile boolean showing = false;

    private WindowManager wm;
    private View view;
    /**
     * Most recent non-null start intent; str, ended and updateCountdown read every label and the
     * deadline from it, so a later start command replaces all of them.
     */
    private Intent last;
    private TextView countdown;
    private Button wuduBtn;
    /**
     * Bound to the main looper so the view work in posted callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 0 means the wudu timer has not started, a positive value is its start time in ms, and -1
     * marks it finished so a further click does not restart it.
     */
    private long wuduStart = 0;
    /**
     * Repeats every 30 seconds while the overlay is shown; removeOverlay cancels it and
     * showOverlay posts it again.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (ended()) { removeOverlay(); stopSelf(); return; }
            updateCountdown();
            handler.postDelayed(this, 30_000);
        }
    };

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent keeps the previous one, so a restart without an intent still sees the old
        // deadline and labels.
        if (intent != null) last = intent;
        // Runs before the stop checks because a service launched through startForegroundService,
        // as stopNow does, must call startForeground soon even when it is about to stop.
        startForegroundNow();
        if (ended()) { removeOverlay(); stopSelf(); return START_NOT_STICKY; }
        // The "stop" action sent by stopNow removes the overlay instead of redrawing it.
        if (last != null && "stop".equals(last.getAction())) { removeOverlay(); stopSelf(); return START_NOT_STICKY; }
        showOverlay();
        return START_NOT_STICKY;
    }

    private void startForegroundNow() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creates the channel only once; before API 26 channels do not exist and the plain builder
        // is used.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Prayer lock · قفل الصلاة",
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Notification notif = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_stat_salati)
            .setContentTitle("🔒 صلاتي")
            .setContentText(str("title", "الصلاة"))
            .setOngoing(true).build();
        try {
            if (Build.VERSION.SDK_INT >= 34)
                // أندرويد ١٤: لازم نُصرّح بنوع الخدمة صراحة.
                startForeground(7720, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(7720, notif);
        } catch (Exception e) { /* لو رُفض الإشعار نطلع بصمت بدل ما نقع */ }
    }

    /**
     * Reads an extra from the last start intent, falling back to def when there is no intent or no
     * such extra.
     */
    private String str(String k, String def) {
        String v = last != null ? last.getStringExtra(k) : null;
        return v == null ? def : v;
    }

    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    /**
     * Builds a full-width, 56dp-high rounded button with a 10dp top margin; buttons placed in rows
     * get weighted layout params afterwards.
     */
    private Button button(String text, int bg, int fg) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTextColor(fg);
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(dp(14));
        b.setBackground(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        lp.topMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * A missing or zero deadline never counts as ended, so the lock then stays until stopped or
     * the prayed button is used. Example: a deadline of 1,000,000 with now at 1,000,000 gives true
     * because the test is >=.
     */
    private boolean ended() {
        long dl = last != null ? last.getLongExtra("deadline", 0) : 0;
        return dl > 0 && System.currentTimeMillis() >= dl;
    }

    private void showOverlay() {
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return; } // الإذن مسحوب → نوقف بدون ما نعلّق
        if (ended()) { removeOverlay(); stopSelf(); return; }
        // A repeated start command while the overlay is up returns here, so only one view is ever
        // added to the window manager.
        if (view != null) return;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#F214213D"));
        root.setPadding(dp(28), dp(48), dp(28), dp(48));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        TextView icon = new TextView(this);
        icon.setText("🧎");
        icon.setTextSize(64);
        icon.setGravity(Gravity.CENTER);
        root.addView(icon);

        TextView title = new TextView(this);
        title.setText(str("title", "الصلاة"));
        title.setTextSize(34);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // Kept in a field so updateCountdown can rewrite it from the tick.
        countdown = new TextView(this);
        countdown.setTextSize(40);
        countdown.setTextColor(Color.parseColor("#E3C25A"));
        countdown.setGravity(Gravity.CENTER);
        root.addView(countdown);

        TextView sub = new TextView(this);
        sub.setText(str("sub", "الموبايل مقفول لحد ما تصلي"));
        sub.setTextSize(15);
        sub.setTextColor(Color.parseColor("#C9D0DD"));
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(4), 0, dp(14));
        root.addView(sub);

        // Fills the countdown text at once rather than waiting 30 seconds for the first tick.
        updateCountdown();

        Button prayed = button(str("prayed", "✓ صليت"), Color.parseColor("#2E7D5B"), Color.WHITE);
        // The link carries the day and prayer extras, empty when absent. setClass sends it
        // straight to MainActivity, and FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
        // a service context.
        prayed.setOnClickListener(v -> {
            // نبعث لتطبيقك ليعلّم الصلاة «تم»، ونشيل القفل.
            Intent open = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("salati://prayed?day=" + str("day", "") + "&prayer=" + str("prayer", "")));
            open.setClass(this, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(open);
            removeOverlay(); stopSelf();
        });
        root.addView(prayed);

        // صف زرين: «وضوء» + «رايح أصلي».
        // الضغط على «وضوء» يبدأ عدّاد ٥ دقايق، والضغطة الثانية أو انتهاء العدّاد يحوّله لـ«تم» ويحفظ lockWuduAt.
        final boolean isAr = str("prayed", "✓ صليت").contains("صليت");
        LinearLayout wuduRow = new LinearLayout(this);
        wuduRow.setOrientation(LinearLayout.HORIZONTAL);
        wuduRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wuduBtn = button(hasWudu()
                ? (isAr ? "💧 اتوضيت ✓" : "💧 Wudu done ✓")
                : (isAr ? "💧 رايح أتوضى" : "💧 Going for wudu"),
                Color.parseColor("#22355E"), Color.WHITE);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, dp(56), 1f);
        wlp.topMargin = dp(10); wlp.setMarginEnd(dp(6)); wuduBtn.setLayoutParams(wlp);
        // Disabled when a valid wudu is already stored, so the button then only shows the done
        // label.
        wuduBtn.setEnabled(!hasWudu());
        // The first click records the start time and begins the per-second countdown. A click
        // while it is counting finishes early, and after finishWudu the button is disabled.
        wuduBtn.setOnClickListener(v -> {
            if (wuduStart == 0) { wuduStart = System.currentTimeMillis(); tickWudu(isAr); }
            else finishWudu(isAr);
        });
        wuduRow.addView(wuduBtn);

        Button going = button(str("going", "🚶 رايح أصلي"), Color.parseColor("#22355E"), Color.WHITE);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0, dp(56), 1f);
        gp.topMargin = dp(10); gp.setMarginStart(dp(6)); going.setLayoutParams(gp);
        going.setOnClickListener(v -> pause(10)); // يختفي القفل ١٠ د ثم يرجع
        wuduRow.addView(going);
        root.addView(wuduRow);

        // صفّ التطبيقات الآمنة (المسموحة في قفل الصلاة).
        LinearLayout apps = new LinearLayout(this);
        apps.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(16);
        apps.setLayoutParams(alp);

        // الأيقونة + الهدف. برمجياً: "dial" (الهاتف، رقم حر) و"emergency" (١٢٣).
        List<String[]> targets = new ArrayList<>(); // [label, target]
        targets.add(new String[]{"📞", "dial"});
        targets.add(new String[]{"🚑", "emergency"});
        // Saved entries are newline-separated lines of a package name, a tab, then a label; two
        // default package entries are used when nothing is saved.
        String saved = getSharedPreferences("salati_native", MODE_PRIVATE).getString("allowedApps", "");
        if (saved == null || saved.isEmpty()) saved = "com.google.android.apps.maps\t🗺\ncom.whatsapp\t💬";
        // Lines without a tab or with an empty package are skipped, and labels are cut to 9 chars.
        // The loop stops once the list reaches 7 entries, so at most five saved apps follow the
        // dial and emergency buttons.
        for (String line : saved.split("\n")) {
            String[] p = line.split("\t", 2);
            if (p.length == 2 && !p[0].isEmpty()) targets.add(new String[]{p[1].length() > 9 ? p[1].substring(0, 9) : p[1], p[0]});
            if (targets.size() >= 7) break;
        }
        // ٤ أزرار بكل صف.
        LinearLayout row = null;
        // A new horizontal row starts at indices 0 and 4, so 7 targets give rows of 4 and 3; every
        // button takes equal weight in its row.
        for (int i = 0; i < targets.size(); i++) {
            if (i % 4 == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rrp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rrp.topMargin = dp(6); row.setLayoutParams(rrp); apps.addView(row); }
            String[] a = targets.get(i);
            Button b = button(a[0], Color.parseColor("#22355E"), Color.WHITE);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, dp(52), 1f);
            blp.setMargins(dp(4), 0, dp(4), 0); b.setLayoutParams(blp);
            // Labels of at most two chars, such as a single emoji, get large text; longer labels
            // get smaller text.
            b.setTextSize(a[0].length() <= 2 ? 22 : 13); // إيموجي كبير / ملصق مقاس
            b.setOnClickListener(v -> openAllowed(a[1]));
            row.addView(b);
        }
        // Switched to vertical after the rows are added so the rows stack; orientation is applied
        // at layout time, not when children are added.
        apps.setOrientation(LinearLayout.VERTICAL);
        root.addView(apps);

        TextView note = new TextView(this);
        note.setText(str("note", "📞 🗺 💬 مسموحين ١٠ د · مكالمات الطوارئ شغالة دايمًا"));
        note.setTextSize(12);
        note.setTextColor(Color.parseColor("#9AA3B5"));
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(10), 0, 0);
        root.addView(note);

        // TYPE_APPLICATION_OVERLAY is required from API 26 and older releases use TYPE_PHONE; both
        // depend on the overlay permission checked at the top.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                // يظهر حتى فوق شاشة القفل
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        view = root;
        wm.addView(view, lp);
        showing = true;
        handler.postDelayed(tick, 30_000);

        // مؤقّت صامت: عند انتهاء الوقت ينفك لوحده حتى لو نسينا كلشي.
        long dl = last != null ? last.getLongExtra("deadline", 0) : 0;
        // Fires one second past the deadline so ended() is already true when it runs, with a floor
        // of 1 s. Example: a deadline 90 s away gives 91,000 ms, and a past deadline gives 1,000
        // ms. It is posted again whenever the overlay is rebuilt after a pause.
        if (dl > 0) handler.postDelayed(() -> { if (ended()) { removeOverlay(); stopSelf(); } },
                Math.max(1000, dl - System.currentTimeMillis() + 1000));
    }

    private void updateCountdown() {
        if (countdown == null) return;
        long dl = last != null ? last.getLongExtra("deadline", 0) : 0;
        // Whole minutes left, floored and never negative. Example: 125,000 ms left gives 2; with
        // no deadline, dl minus now is negative and gives 0.
        long minutes = Math.max(0, (dl - System.currentTimeMillis()) / 60000);
        boolean ar = str("prayed", "✓ صليت").contains("صليت");
        String h = StatusService.hm(minutes, !ar);
        // In Arabic mode the formatted text passes through arDigits, so its digits become
        // Arabic-Indic.
        countdown.setText(ar ? ("فاضل " + arDigits(h)) : (h + " left"));
    }

    // الوضوء يُحسب لو كان خلال آخر ١٢ ساعة وبعد آخر نقض (breakAt).
    private boolean hasWudu() {
        SharedPreferences p = getSharedPreferences("salati_native", MODE_PRIVATE);
        // Takes the later of the two stored wudu times, so either one can satisfy the check.
        long w = Math.max(p.getLong("wuduAt", 0), p.getLong("lockWuduAt", 0));
        long b = p.getLong("breakAt", 0);
        return w > 0 && w > b && (System.currentTimeMillis() - w) < 12L * 3600_000;
    }

    private void tickWudu(boolean ar) {
        if (wuduBtn == null || wuduStart == 0) return;
        // Five minutes minus the time since the click. Example: 61,500 ms elapsed leaves 238,500,
        // shown as 3:58. Locale.US keeps ASCII digits so arDigits can convert them, and the method
        // reposts itself each second until left reaches 0.
        long left = (5 * 60_000) - (System.currentTimeMillis() - wuduStart);
        if (left <= 0) { finishWudu(ar); return; }
        String t = String.format(java.util.Locale.US, "%d:%02d", left / 60000, (left / 1000) % 60);
        wuduBtn.setText(ar ? ("💧 بتتوضى " + arDigits(t)) : ("💧 Wudu " + t));
        handler.postDelayed(() -> tickWudu(ar), 1000);
    }
    private void finishWudu(boolean ar) {
        if (wuduBtn == null) return;
        long t = System.currentTimeMillis();
        // apply writes lockWuduAt asynchronously; hasWudu reads it the next time the overlay is
        // built.
        getSharedPreferences("salati_native", MODE_PRIVATE).edit().putLong("lockWuduAt", t).apply();
        // Set to -1 rather than 0 so a later click goes to finishWudu instead of restarting the
        // timer.
        wuduStart = -1;
        wuduBtn.setText(ar ? "💧 اتوضيت ✓" : "💧 Wudu done ✓");
        wuduBtn.setEnabled(false);
    }

    static String arDigits(String s) {
        StringBuilder b = new StringBuilder();
        // Maps each ASCII digit to the Arabic-Indic digit at the same offset from U+0660, and
        // other chars pass through unchanged. Example: "1:05" becomes "١:٠٥".
        for (char c : s.toCharArray()) b.append(c >= '0' && c <= '9' ? (char) (0x0660 + (c - '0')) : c);
        return b.toString();
    }

    private void openAllowed(String target) {
        try {
            Intent i;
            if ("dial".equals(target)) {
                i = new Intent(Intent.ACTION_DIAL); // منتقي هاتف عادي لأي رقم
            } else if ("emergency".equals(target)) {
                i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"));
            } else {
                // Any other target is a package name; if it has no launch intent the method
                // returns before pause, so the overlay stays.
                i = getPackageManager().getLaunchIntentForPackage(target);
                if (i == null) return;
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) { /* ما قدرنا نفتحه → تجاهل */ }
        // Reached after a successful launch or a caught failure, so the overlay hides for ten
        // minutes either way.
        pause(10); // يرجع القفل بعد ١٠ د
    }

    /**
     * Removes the overlay now and posts showOverlay after the given minutes; showOverlay rechecks
     * the permission and the deadline, so a lock whose time ran out during the pause stops instead
     * of returning. Example: 10 gives 600,000 ms.
     */
    private void pause(int minutes) {
        removeOverlay();
        handler.postDelayed(this::showOverlay, minutes * 60_000L);
    }

    private void removeOverlay() {
        // Cancels only the 30-second tick; pause and deadline callbacks stay posted.
        handler.removeCallbacks(tick);
        // removeView failures are ignored so view and showing are still reset.
        if (view != null && wm != null) { try { wm.removeView(view); } catch (Exception ignored) {} }
        view = null; showing = false;
    }

    /**
     * Clears every posted callback, including pauses, wudu ticks and the deadline timer, before
     * removing the overlay.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); removeOverlay(); super.onDestroy(); }

    // ── مساعدات المنبّهات ──
    static PendingIntent pending(Context c, int key, Intent extras) {
        // The key is the request code, so each key names one alarm; FLAG_UPDATE_CURRENT replaces
        // the extras of an existing one.
        return PendingIntent.getBroadcast(c, key, extras,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** يجدول إطلاق القفل عبر LockReceiver؛ دقيق لو مسموح، وإلا تقريبي. */
    static void schedule(Context c, int key, long atMs, Intent extras) {
        // The caller's extras are copied onto a broadcast aimed at LockReceiver.
        Intent i = new Intent(c, LockReceiver.class);
        i.putExtras(extras);
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        // From API 31, exact alarms need permission; without it an inexact alarm is set, which may
        // fire later than atMs.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending(c, key, i));
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending(c, key, i));
    }

    /**
     * Builds a PendingIntent that matches the one from schedule by key and receiver; extras are
     * not part of the match, so an empty intent is enough.
     */
    static void cancel(Context c, int key) {
        ((AlarmManager) c.getSystemService(ALARM_SERVICE)).cancel(pending(c, key, new Intent(c, LockReceiver.class)));
    }

    /** يوقف القفل: لو ظاهر نبعث أمر stop للخدمة، وإلا نوقفها مباشرة. */
    static void stopNow(Context c) {
        Intent i = new Intent(c, LockService.class);
        i.setAction("stop");
        // When showing, the stop action goes through onStartCommand, which calls startForeground
        // and then removes the overlay; otherwise stopService is enough. showing only reflects
        // this process.
        if (showing) { try { if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i); } catch (Exception ignored) {} return; }
        c.stopService(new Intent(c, LockService.class));
    }
}
