/*
 * Keeps an ongoing prayer card in the notification shade, drawing each card from the JSON rows
 * stored under "status" in the shared "salati_native" preferences. render() picks the row that
 * applies now, posts it as the foreground notification, rebuilds the floating overlay bubble from
 * it, and buzzes, nags or pops an alert when a new row comes on screen. It then sets its own next
 * run for the next row start or end, or sooner when the text holds a live countdown. All timers
 * are Runnables on one main-thread Handler, so the overlay views (bubble, action and "next"
 * panels, dhikr chip) are only touched on that thread. Static helpers let other components log why
 * the card went away, arm the watchdog alarm, post short notices and react to arriving home.
 */
package fyi.interwoven.salati;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that keeps the prayer status card in the notification
 * shade, re-renders it when its text or state changes, and drives the
 * floating bubble, the "next" panel and the dhikr overlay.
 */
public class StatusService extends Service {
  static final String ALERT_BASE = "salati_alert";
  static final String CHANNEL = "salati_status";
  /**
   * Notification id of the card; render() notifies with the same id, so each render replaces the
   * foreground notification instead of adding one.
   */
  static final int ID = 7730;
  /**
   * Preferences file shared by every method here and by the static helpers called from other
   * components.
   */
  static final String PREFS = "salati_native";
  /**
   * Set only after startForeground succeeds and cleared in onDestroy; volatile because refresh()
   * and isRunning() may read it off the main thread.
   */
  static volatile boolean running = false;

  static boolean dndExempt(Context c){ return ((NotificationManager)c.getSystemService(NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted(); }
  /**
   * A separate channel id is used once Do Not Disturb policy access is granted, so a channel
   * created after the grant is a different channel from any created before it.
   */
  static String alertId(Context c){ return dndExempt(c)?"salati_alert_x":"salati_alert"; }
  static String statusId(Context c){ return dndExempt(c)?"salati_status_x":"salati_status"; }

  /** Called with a location fix. Leaving the home radius (over 300 m) marks
   *  the user away; coming back within 120 m clears it and, if home lock is
   *  on and a prayer is open, schedules the lock, shows a note and logs the
   *  arrival. Between 120 m and 300 m nothing changes. */
  static void checkHome(Context c, double lat, double lng){
    // Home coordinates are stored as strings and parsed below; a value that is not a number throws
    // from parseDouble out of this method.
    SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
    String hl = p.getString("homeLat", null), hg = p.getString("homeLng", null);
    // Without a saved home there is nothing to compare against.
    if (hl == null || hg == null) return;
    float[] o = new float[1];
    // distanceBetween writes the distance in metres into o[0].
    android.location.Location.distanceBetween(lat, lng, Double.parseDouble(hl), Double.parseDouble(hg), o);
    // Example: at 350 m the away flag is set once, and later fixes beyond 300 m do not write the
    // preference again.
    if (o[0] > 300f) { if (!p.getBoolean("awayFromHome", false)) p.edit().putBoolean("awayFromHome", true).apply(); return; }
    if (o[0] > 120f) return; // grey zone door wobble, change nothing
    // Only the change from away to home goes on; a fix near home while already home does nothing
    // more.
    if (!p.getBoolean("awayFromHome", false)) return;
    // The away flag is cleared before the try block, so a later JSON error still leaves the user
    // marked as home.
    p.edit().putBoolean("awayFromHome", false).apply();
    // returned home
    try {
      if (!p.getBoolean("homeLockOn", false)) return;
      JSONArray rows = new JSONArray(p.getString("status", "[]"));
      long now = System.currentTimeMillis(); JSONObject due = null;
      // Keeps the last open row whose from..dl span covers now; the lock works against the row's
      // deadline "dl", not its display end "to".
      for (int i = 0; i < rows.length(); i++) { JSONObject r = rows.getJSONObject(i); if (!r.optBoolean("open")) continue; if (r.optLong("from") <= now && r.optLong("dl") > now) due = r; }
      if (due == null) return; // nothing open to pray, nothing to lock for
      // Delay in minutes, default 5 and never negative; a delay of 0 locks right away.
      int delay = Math.max(0, p.getInt("homeLockDelay", 5));
      // Example: a delay of 5 gives now + 300000 ms.
      long lockAt = now + delay * 60000L;
      long deadline = due.optLong("dl");
      // Example: deadline 3 minutes away and delay 5 gives lockAt past the deadline, so lockAt
      // becomes now + 30000 ms.
      if (lockAt >= deadline) lockAt = now + 30000; // delay would pass the deadline: lock in 30 s
      String pn = due.optString("pname", "الصلاة");
      // Request code 7812 is both the intent's "code" extra and the schedule code; the day, prayer
      // and deadline come from the row found above.
      Intent inst = new Intent().putExtra("code", 7812).putExtra("title", pn)
        .putExtra("sub", "وصلت البيت · صلّي الأول وبعدين كمّل يومك").putExtra("prayed", "✓ صليت")
        .putExtra("going", "🚶 رايح أصلي · ١٠ د").putExtra("note", "📞 المكالمات شغالة دايماً")
        .putExtra("day", due.optString("day")).putExtra("prayer", due.optString("prayer")).putExtra("deadline", deadline).putExtra("retries", 6);
      LockService.schedule(c, 7812, lockAt, inst);
      // The second line of the notice names the delay in minutes only when it is above zero.
      StatusService.note(c, "🏠 وصلت البيت · " + pn + " لسه", delay > 0 ? "الموبايل هيتقفل بعد " + delay + " دقايق لحد ما تصلي · غيّر هدومك واتوضى" : "الموبايل هيتقفل لحد ما تصلي");
      // log the arrival, keeping the last 200
      JSONArray ha = new JSONArray(p.getString("homeArrivals", "[]"));
      JSONObject ar = new JSONObject();
      ar.put("at", now).put("day", due.optString("day")).put("prayer", due.optString("prayer"));
      // Oldest entries go first: with 201 entries index 0 is removed once, leaving 200.
      ha.put(ar); while (ha.length() > 200) ha.remove(0);
      p.edit().putString("homeArrivals", ha.toString()).apply();
    } catch (Exception ignore) {}
  }

  // short high-priority notice on the alert channel that opens the app when tapped
  static void note(Context c, String title, String text){
    // Posts with a fixed id, so each call replaces the previous notice rather than stacking.
    NotificationManager nm = (NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);
    // The alert channel must exist before posting on it on Android 8 and later.
    alertChannel(nm);
    PendingIntent pi = PendingIntent.getActivity(c, 7741, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, alertId(c)) : new Notification.Builder(c);
    nm.notify(7740, b.setSmallIcon(R.drawable.ic_stat_salati).setContentTitle(title).setContentText(text)
     .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pi).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX).build());
    // Two vibration pulses, built by buzz.
    buzz(c, 2);
  }

  /** Puts a service in the foreground with a quiet ongoing notification on its own channel. */
  static void foreground(Service s, int id, int type, String channel, String name, String title, String text){
    NotificationManager nm = (NotificationManager)s.getSystemService(NOTIFICATION_SERVICE);
    // The channel is created only if missing, so settings the user changed on an existing channel
    // are not reset.
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channel) == null)
      nm.createNotificationChannel(new NotificationChannel(channel, name, NotificationManager.IMPORTANCE_LOW));
    Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(s, channel) : new Notification.Builder(s))
      .setSmallIcon(R.drawable.ic_stat_salati).setContentTitle(title).setContentText(text).setOngoing(true).build();
    // On API 29 and later the caller's foreground service type goes with the start; earlier
    // versions take no type.
    if (Build.VERSION.SDK_INT >= 29) s.startForeground(id, n, type); else s.startForeground(id, n);
  }

  /**
   * Same choice as alertId, made from an already fetched NotificationManager.
   */
  private static String alertIdNm(NotificationManager nm){ return nm.isNotificationPolicyAccessGranted()?"salati_alert_x":"salati_alert"; }

  static void alertChannel(NotificationManager nm){
    // Created only once per id; the high-importance channel bypasses Do Not Disturb and vibrates.
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(alertIdNm(nm)) == null) {
      NotificationChannel a = new NotificationChannel(alertIdNm(nm), "Prayer alerts · تنبيهات الصلاة", NotificationManager.IMPORTANCE_HIGH);
      a.setBypassDnd(true); a.enableVibration(true); nm.createNotificationChannel(a);
    }
  }

  /**
   * Vibrates n pulses of 700 ms separated by 350 ms gaps; any failure, such as a missing vibrator,
   * is swallowed.
   */
  static void buzz(Context c, int n){
    try {
      if (n <= 0) return;
      Vibrator v = (Vibrator)c.getSystemService(VIBRATOR_SERVICE);
      long[] p = new long[n*2];
      // Example n=3 gives [0,700,350,700,350,700]: no wait before the first pulse, then
      // wait/vibrate pairs; -1 below means no repeat.
      for (int i=0;i<n;i++){ p[i*2] = (i==0?0:350); p[i*2+1] = 700; }
      if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(p,-1));
      else v.vibrate(p,-1);
    } catch (Exception ignore) {}
  }

  /**
   * All scheduled work runs on the main looper, so the overlay views and the fields around them
   * are only touched on the UI thread.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  /**
   * One Runnable instance so render() can remove a pending run before posting the next.
   */
  private final Runnable tick = this::render;
  /**
   * Kept so onDestroy can unregister the receiver.
   */
  private BroadcastReceiver screenOn;
  // marks the card currently on screen as handled, which stops the nag buzz
  static void ack(Context c){ SharedPreferences p=c.getSharedPreferences(PREFS,MODE_PRIVATE); p.edit().putLong("ack", p.getLong("shownKey",0)).apply(); }
  private final Runnable nag = this::nagNow;
  /**
   * Buzzes three times and re-posts itself every 45 s until the card is acknowledged, another card
   * replaces it, or the row stops asking for nagging.
   */
  private void nagNow(){
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    JSONObject cur = current();
    if (cur == null || !cur.optBoolean("nag")) return;       // not a nagging card anymore
    long key = cur.optLong("from");
    if (p.getLong("ack", 0) == key) return;                  // already acknowledged
    if (p.getLong("shownKey", 0) != key) return;             // not the one on screen
    buzz(this, 3);
    h.postDelayed(nag, 45000);
  }
  /**
   * A start that Android refuses throws, and the exception is swallowed here; callers cannot tell
   * whether the service started.
   */
  static void start(Context c){
    Intent i = new Intent(c, StatusService.class);
    try { if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i); } catch (Exception ignore) {}
  }

  @Override public void onCreate(){
    super.onCreate();
    // re-render whenever the screen turns on so the card's live text is current
    try { registerReceiver(screenOn = new BroadcastReceiver(){ public void onReceive(Context c, Intent i){ try { render(); } catch (Exception ignore) {} } }, new android.content.IntentFilter(Intent.ACTION_SCREEN_ON)); } catch (Exception ignore) {}
    // The notification is built before startForeground because a foreground start needs one.
    Notification n = build(current());
    try {
      // From API 34 a foreground service type must be passed; this service uses the special-use
      // type.
      if (Build.VERSION.SDK_INT >= 34) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else startForeground(ID, n);
      // Set only after the foreground start succeeds; onStartCommand returns early while it is
      // false.
      running = true;
      // Re-armed on every create so the watchdog alarm keeps being set while the service lives.
      scheduleWatch(this);                   // arm the watchdog alarm
    } catch (Exception e) {
      noteGone(this, "could not start: " + e.getClass().getSimpleName()); // Android refused; leave a mark
      stopSelf();
    }
  }

  @Override public int onStartCommand(Intent i, int f, int id){
    // A "stop" action drops the card and ends the service without asking Android to restart it.
    if (i != null && "stop".equals(i.getAction())){ stopForeground(true); stopSelf(); return START_NOT_STICKY; }
    if (!running) return START_NOT_STICKY; // foreground start failed in onCreate; don't keep running
    try { render(); } catch (Exception e) { /* keep alive even if one render fails */ }
    // Removing before posting keeps a single dhikr loop however many start commands arrive.
    h.removeCallbacks(dhikrTick); h.postDelayed(dhikrTick, 20000); // start the dhikr loop
    // START_STICKY asks Android to recreate the service if it is killed.
    return START_STICKY;
  }

  /** The status row that applies now: the latest one that has started and
   *  not ended; falls back to the first row. */
  private JSONObject current(){
    // Rows with no "to" (0 or missing) never end; ties on "from" go to the later row in the array
    // because of >=.
    try {
      JSONArray rows = new JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString("status", "[]"));
      long now = System.currentTimeMillis(); JSONObject best = null;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject r = rows.getJSONObject(i);
        long to = r.optLong("to", 0);
        // Example: rows A 8:00–9:00 and B from 8:30 with no end; at 8:45 both qualify and B wins
        // on the later start; at 7:00 neither has started.
        if ((to <= 0 || to > now) && r.optLong("from") <= now && (best == null || r.optLong("from") >= best.optLong("from"))) best = r;
      }
      // With no row in force the first row is returned even if it is in the future or has ended;
      // an empty or unreadable list gives null.
      if (best == null && rows.length() > 0) return rows.getJSONObject(0);
      return best;
    } catch (Exception e) { return null; }
  }

  /** Earliest future start or end among the status rows. */
  private long nextSwitch(){
    // Returns Long.MAX_VALUE when no row starts or ends in the future, or when the list cannot be
    // parsed.
    try {
      JSONArray rows = new JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString("status", "[]"));
      long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
      for (int i = 0; i < rows.length(); i++) {
        long from = rows.getJSONObject(i).optLong("from");
        if (from > now && from < next) next = from;
        long to = rows.getJSONObject(i).optLong("to", 0);
        // Missing "to" reads as 0, which is never in the future, so open-ended rows add only their
        // start.
        if (to > now && to < next) next = to;
      }
      return next;
    } catch (Exception e) { return Long.MAX_VALUE; }
  }

  private void render(){
    // Drops any pending tick first so only one render is ever scheduled.
    h.removeCallbacks(tick);
    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    JSONObject cur = current();
    // The notification goes out before the bubble, so a bubble failure never stops the card from
    // updating.
    nm.notify(ID, build(cur));
    try {
      bubble(cur);
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("bubbleErr").apply();
    } catch (Throwable e) {
      // The bubble error is kept in preferences and cleared after the next good bubble update; the
      // broken bubble is taken off screen.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("bubbleErr", e.getClass().getSimpleName() + ": " + e.getMessage()).apply();
      try { removeBubble(); } catch (Throwable ignore) {}
    }
    // Default refresh interval of 5 minutes.
    long every = 300000L;
    if (cur != null) {
      SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
      long key = cur.optLong("from");
      // A row's "from" time is its identity: a different key means a new card is on screen.
      if (p.getLong("shownKey", 0) != key) { // a new card is on screen
        // A shownKey of 0 means no card has been recorded yet, so the first card after the
        // preference is created neither buzzes nor pops.
        boolean first = p.getLong("shownKey", 0) == 0;
        p.edit().putLong("shownKey", key).apply();
        // The buzz only fires if the card began less than 5 minutes ago, so rendering an older
        // card later, for example after a restart, stays silent.
        if (!first && System.currentTimeMillis() - key < 300000L) buzz(this, cur.optInt("buzz", 0));
        // Any nag from the previous card is dropped and the dhikr loop restarts in 20 s.
        h.removeCallbacks(nag); h.removeCallbacks(dhikrTick); h.postDelayed(dhikrTick, 20000); // the dhikr loop goes on, as after a start command
        if (cur.optBoolean("nag")) h.postDelayed(nag, 45000);
        // Urgent rows also get a heads-up alert, but only within 10 minutes of their start.
        if (!first && cur.optBoolean("urgent") && System.currentTimeMillis() - key < 600000L) popOnce(cur);
      }
    }
    String txt = cur != null ? cur.optString("title", "") + cur.optString("text", "") : "";
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    // The window strip only applies when the row has "ws" and the card line setting is on.
    boolean strip = cur != null && cur.has("ws") && p.getBoolean("cardLine", true);
    // live countdown text refreshes every minute, the window strip every cardEvery minutes
    if (txt.contains("{left:") || txt.contains("{since:")) every = 60000L;
    else if (strip) every = Math.max(1, p.getInt("cardEvery", 5)) * 60000L;
    // Example: next switch in 2 minutes, every = 5 minutes gives 120500 ms; the extra 500 ms makes
    // sure current() already sees the new row when it runs. With no switch, Long.MAX_VALUE minus
    // now stays huge and every wins.
    long wait = Math.min(nextSwitch() - System.currentTimeMillis() + 500L, every);
    // At least 1 s, which also covers a wait that came out zero or negative.
    h.postDelayed(tick, Math.max(1000L, wait));
  }

  /**
   * Converts density-independent pixels to pixels for this display.
   */
  private int dp(float v){ return Math.round(v*getResources().getDisplayMetrics().density); }

  // ---- the floating reminder -------------------------
  private WindowManager wm; private WindowManager.LayoutParams lp;
  /** What the bubble counts down to: "adhan" (default), "sunrise", or "wake". */
  private String countTo(){ return getSharedPreferences(PREFS, MODE_PRIVATE).getString("bubbleCount", "adhan"); }
  /**
   * Any key other than sunrise or wake gets the adhan label.
   */
  private static String countLabel(String k){ return k.equals("sunrise")?"☀️ للشروق":(k.equals("wake")?"⏰ لصحيانك":"🕌 للأذان"); }
  private final Runnable bubTick = this::bubTickNow;

  /**
   * By default counts down to the row's "when"; for sunrise or wake it uses the matching time in
   * the row's "alt" object, but only if that time is still ahead, otherwise it falls back to
   * "when" with the base icon and label.
   */
  private void bubTickNow(){
    h.removeCallbacks(bubTick);
    if (bub == null || bubData == null) return;
    long nxt = bubData.optLong("when", 0);
    String key = countTo();
    JSONObject alt = bubData.optJSONObject("alt");
    String ico = bubBaseIcon, lbl = bubData.optString("blabel", bubData.optString("pname", ""));
    if (alt != null && !key.equals("adhan")){
      long tm = alt.optLong(key, 0);
      if (tm > System.currentTimeMillis()){
        nxt = tm; ico = key.equals("sunrise")?"☀️":"⏰"; lbl = key.equals("sunrise")?"الشروق":"صحيانك";
      }
    }
    if (bubLabel != null){ bubLabel.setText(lbl); bubLabel.setVisibility(lbl.isEmpty()?View.GONE:View.VISIBLE); }
    if (bubIcon != null) bubIcon.setText(ico);
    if (countBtn != null) countBtn.setText(countLabel(key));
    // bubTime is a Chronometer used as a plain text view: bubble() stops it and this method sets
    // its text; the time is hidden once the target has passed.
    if (nxt > System.currentTimeMillis()){ bubTime.setText(mins(nxt - System.currentTimeMillis())); bubTime.setVisibility(View.VISIBLE); }
    else bubTime.setVisibility(View.GONE);
    // Refreshes every 30 s while the bubble exists; removeBubble cancels it.
    h.postDelayed(bubTick, 30000);
  }
  private LinearLayout bub;
  private Chronometer bubTime; private TextView bubIcon; private TextView bubLabel;
  private LinearLayout bubCircle; // the round part of the bubble that takes the touches
  private TextView closeZone; // drop target at the bottom while dragging; dropping there snoozes the bubble
  private JSONObject bubData; private String bubBaseIcon = "🕌";
  /**
   * Size key the current bubble was built with; bubble() rebuilds when the setting differs.
   */
  private String builtSz = "m";
  private LinearLayout panel; private TextView panelTitle, panelText;
  private LinearLayout startBtn, big1, big3, nextPanel; private TextView countBtn;
  private boolean panelOpen; // a panel window is up, set by openPanel and cleared by closePanels
  private FrameLayout pwin; private View openWhich; private long outsideAt; private int outsideWhich; // an outside-dismiss is remembered for 400 ms so the same tap on the bubble doesn't reopen the panel
  /**
   * US locale keeps ASCII digits in the date, which is used in per-day dhikr count keys so counts
   * start over each day.
   */
  static String today(){ return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()); }
  /**
   * Shifts ASCII digits by 1584 into the Arabic-Indic range: '0' (48) becomes U+0660 (1632); other
   * characters are kept.
   */
  private static String arDigits(String s){ StringBuilder b=new StringBuilder(); for(char c:s.toCharArray()) b.append(c>='0'&&c<='9'?(char)(c+1584):c); return b.toString(); }
  private final Runnable dhikrTick = this::dhikrNow;
  /**
   * The single dhikr chip on screen; while it is non-null dhikrNow shows no other.
   */
  private View dhikrView;

  /** Every minute, during the dhikr hours and while the screen is on, shows
   *  the first dhikr item that is below its daily count and due; its next
   *  showing is spaced so the daily count spreads over the dhikr hours. */
  private void dhikrNow(){
    // Re-posting first keeps the loop going every minute even when this run returns early or
    // throws.
    h.removeCallbacks(dhikrTick); h.postDelayed(dhikrTick, 60000);
    try {
      SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
      JSONArray items = new JSONArray(p.getString("dhikr", "[]"));
      // Nothing shows with no items, a chip already up, or the bubble hidden.
      if (items.length() == 0 || dhikrView != null || p.getBoolean("bubbleHidden",false)) return;
      // Overlay windows need API 26 here and the draw-over-apps permission.
      if (Build.VERSION.SDK_INT < 26 || !Settings.canDrawOverlays(this)) return;
      if (!((PowerManager)getSystemService(POWER_SERVICE)).isInteractive()) return; // only while the screen is on
      java.util.Calendar now = Calendar.getInstance();
      int m = now.get(Calendar.HOUR_OF_DAY)*60 + now.get(Calendar.MINUTE);
      // Defaults are 07:00 to 23:00, stored as minutes after midnight.
      int a = p.getInt("dhikrFrom", 7*60), b = p.getInt("dhikrTo", 23*60); // minutes of the day; the range may wrap past midnight
      // Example of a wrapped range 22:00–06:00 (a=1320, b=360): at 23:00 (1380) m<a is false, so
      // it shows; at 12:00 (720) both tests hold, so it returns. When a equals b every minute is
      // outside, so nothing shows.
      if (a <= b ? (m < a || m >= b) : (m < a && m >= b)) return;
      // Example: 22:00–06:00 gives 360 + (1440 − 1320) = 480 minutes.
      int span = a <= b ? b - a : b + (1440 - a);            // length of the dhikr hours in minutes
      long nowMs = System.currentTimeMillis();
      for (int k = 0; k < items.length(); k++) {
        JSONObject it = items.getJSONObject(k);
        int per = Math.max(1, it.optInt("perDay", 33));
        // Counts are keyed by date and item index, so reordering the items moves counts between
        // them.
        String countK = "dhikrCount_" + today() + "_" + k;
        if (p.getInt(countK, 0) >= per) continue;
        // Each item waits until its own next-due time.
        if (nowMs < p.getLong("dhikrNext_" + k, 0)) continue;
        // Example: 07:00–23:00 (960 minutes) and 33 per day gives 57600000 / 33 = 1745454 ms,
        // about 29 minutes between showings; never less than one minute.
        long every = Math.max(60000L, span * 60000L / per); // spread the daily count over the span
        p.edit().putLong("dhikrNext_" + k, nowMs + every).apply();
        showDhikr(it.optString("text", "سبحان الله"), Math.max(2, it.optInt("sec", 3)), countK, per);
        // One chip per run; earlier items in the list take priority.
        return;
      }
    } catch (Exception ignore) {}
  }

  private void showDhikr(String text, int sec, String countK, int per){
    if (wm == null) wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    TextView tv = new TextView(this);
    // Shows the count so far over the daily target, in Arabic-Indic digits.
    tv.setText(text + "   " + arCount(p.getInt(countK,0)) + "/" + arCount(per)); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(20);
    tv.setPadding(dp(22),dp(12),dp(22),dp(12));
    // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the left corners are
    // rounded.
    GradientDrawable g = new GradientDrawable(); g.setColor(0xF2143D2E); g.setCornerRadii(new float[]{dp(24),dp(24),0,0,0,0,dp(24),dp(24)}); // round only the inner (left) side
    g.setStroke(dp(1), 0xFFE3C25A);
    tv.setBackground(g);
    WindowManager.LayoutParams kp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    kp.gravity = Gravity.TOP|Gravity.END; kp.x = 0; kp.y = dp(72); // flush with the right edge
    // Clearing dhikrView lets the next dhikrNow run show another chip.
    final Runnable hideTask = () -> { try { if (dhikrView!=null) wm.removeView(dhikrView); } catch (Exception ignore) {} dhikrView=null; };
    // Slides the chip 320 dp to the right while fading it out, then removes the window.
    final Runnable fadeTask = () -> { View v=dhikrView; if(v==null) return; v.animate().translationX(dp(320)).alpha(0f).setDuration(350).withEndAction(hideTask).start(); };
    // tap counts one recitation, buzzes, and slides the chip out shortly after
    tv.setOnClickListener(v -> {
      // Each tap adds one to today's count for this item.
      int c = p.getInt(countK, 0) + 1; p.edit().putInt(countK, c).apply();
      tv.setText("✓ " + text + "   " + arCount(c) + "/" + arCount(per));
      try { ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(25); } catch (Exception e) {}
      // The same fadeTask instance was posted for the timeout, so removing it here cancels that
      // run and the chip leaves 900 ms after the last tap.
      h.removeCallbacks(fadeTask); h.postDelayed(fadeTask, 900);
    });
    // dhikrView is only set once the window has been added, so a failed add does not block later
    // chips.
    try { wm.addView(tv, kp); dhikrView = tv;
      tv.setAlpha(0f); tv.setTranslationX(dp(320));
      tv.animate().translationX(0).alpha(1f).setDuration(380).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
      // The stroke grows from 1 dp to 4 dp and back over 1.6 s in a brighter gold.
      android.animation.ValueAnimator vanim = ValueAnimator.ofInt(1, 4, 1); vanim.setDuration(1600); // pulse the border once
      vanim.addUpdateListener(a -> g.setStroke(dp((Integer)a.getAnimatedValue()), 0xFFF2C14E));
      vanim.start();
      h.postDelayed(fadeTask, sec*1000L);
    } catch (Exception ignore) {}
  }

  /**
   * Adds 1584 to each character of the decimal form, turning ASCII digits into Arabic-Indic ones.
   */
  private static String arCount(int n){ StringBuilder b=new StringBuilder(); for(char c:String.valueOf(n).toCharArray()) b.append((char)(c+1584)); return b.toString(); }
  private final Runnable nextTick = () -> showNext(true);
  /**
   * Rebuilds the "next" panel from the "next" list on each call; false only closes the panels.
   */
  private void showNext(boolean show){
    h.removeCallbacks(nextTick);
    if (nextPanel == null) return;
    if (!show){ closePanels(); return; }
    nextPanel.removeAllViews();
    TextView ht = new TextView(this); ht.setText("⏭ الجاي"); ht.setTextColor(0xFFE3C25A); ht.setTextSize(14); ht.setTypeface(Typeface.DEFAULT_BOLD); nextPanel.addView(ht);
    int shown = 0; long now = System.currentTimeMillis();
    nextPanel.setLayoutDirection(android.util.LayoutDirection.RTL);
    try {
      JSONArray nx = new JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString("next", "[]"));
      // At most six rows are listed.
      for (int i=0; i<nx.length() && shown<6; i++){
        JSONObject o = nx.getJSONObject(i); long s = o.optLong("start");
        // A row is skipped only when it has both ended and started before now; a missing "end"
        // reads as 0, so such rows show only while their start is still ahead.
        if (o.optLong("end") < now && !(s >= now)) continue;
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(8),0,0);
        TextView tm = new TextView(this); tm.setText(clock(s, false)); tm.setTextColor(0xFF9AA3BD); tm.setTextSize(12); tm.setMinWidth(dp(42));
        TextView ti = new TextView(this); ti.setText(o.optString("icon","•")+" "+o.optString("title","")); ti.setTextColor(0xFFFFFFFF); ti.setTextSize(14);
        ti.setSingleLine(true); ti.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f); tl.setMarginStart(dp(6)); tl.setMarginEnd(dp(6));
        // Future rows show the time until their start; rows already under way show the "now" chip
        // in green.
        TextView when = new TextView(this); when.setText(s > now ? "بعد " + mins(s - now) : "دلوقتي");
        when.setTextColor(s > now ? 0xFFF2C14E : 0xFFFFFFFF); when.setTextSize(12); when.setPadding(dp(8),dp(2),dp(8),dp(2));
        GradientDrawable w = new GradientDrawable(); w.setColor(s > now ? 0xFF24345F : 0xFF2E7D5B); w.setCornerRadius(dp(10)); when.setBackground(w);
        row.addView(tm); row.addView(ti, tl); row.addView(when);
        nextPanel.addView(row);
        String wn = o.optString("warn",""); if (!wn.isEmpty()){ TextView wt=new TextView(this); wt.setText(wn); wt.setTextColor(0xFFF2B84B); wt.setTextSize(12); wt.setPadding(dp(48),0,0,0); nextPanel.addView(wt); }
        shown++;
      }
    } catch (Exception ignore) {}
    // An empty list still opens the panel with a message.
    if (shown == 0) { TextView e=new TextView(this); e.setText("مفيش حاجة جاية · افتح صلاتي علشان يتحدّث"); e.setTextColor(0xFFC9D0DD); nextPanel.addView(e); }
    // openPanel calls closePanels, which cancels nextTick, so the refresh must be posted after it;
    // posting it earlier would be lost.
    openPanel(nextPanel);
    h.postDelayed(nextTick, 30000); // refresh every 30 s while open
  }
  // remaining time in whole minutes, with Arabic units and Arabic-Indic digits
  private static String mins(long ms){
    // Rounds to the nearest minute and never goes below zero.
    long m = Math.max(0, Math.round(ms / 60000.0));
    String s = hm(m, false);
    // Example: 10000000 ms rounds to 167 minutes, which hm turns into 2 hours 47 minutes in the
    // Arabic form, with digits then shifted to U+0660–U+0669.
    StringBuilder b = new StringBuilder(); for (char c : s.toCharArray()) b.append(c >= '0' && c <= '9' ? (char)(c - '0' + 0x0660) : c);
    return b.toString();
  }

  /**
   * Returns the circle height in dp and the text size in sp; an unknown size key gives the medium
   * values.
   */
  private float[] bubbleSz(){ String s=getSharedPreferences(PREFS,MODE_PRIVATE).getString("bubbleSz","m");
    if (s.equals("s")) return new float[]{38f,12f}; if (s.equals("l")) return new float[]{58f,16f}; return new float[]{46f,14f}; }
  static boolean isRunning(){ return running; }
  /**
   * Sends another start command only while the service runs, which leads to a render in
   * onStartCommand.
   */
  static void refresh(Context c){ if (running) start(c); }

  private void bubble(JSONObject cur){
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    // The bubble shows only when turned on, not hidden, and any snooze has ended.
    boolean bubChosen = p.getBoolean("bubbleOn", false) && !p.getBoolean("bubbleHidden",false) && p.getLong("bubbleSnoozeUntil",0) < System.currentTimeMillis();
    // Every blocking case takes the bubble down rather than leaving a stale one.
    if (!bubChosen || Build.VERSION.SDK_INT < 26 || !Settings.canDrawOverlays(this) || cur == null) { removeBubble(); return; }
    bubData = cur;
    // a size change rebuilds the bubble
    String want = p.getString("bubbleSz","m");
    // A size change takes down the old bubble so the next line builds one at the new size.
    if (bub != null && !want.equals(builtSz)) removeBubble();
    if (bub == null) { makeBubble(); builtSz = want; }
    int col = parseColor(cur.optString("color", "#1F5C4A"));
    GradientDrawable cb = new GradientDrawable(); cb.setCornerRadius(dp(40)); cb.setColor(col); cb.setStroke(dp(2), 0xFFFFFFFF);
    ((View)bubTime.getParent()).setBackground(cb);
    bubTime.stop();
    String ptitle = live(cur.optString("title", ""), cur.optBoolean("en", false));
    // icon: the row's own, else the first character of the title, else 🕌
    String ico = cur.optString("icon", "");
    // Takes the first code point, not the first char, so an emoji built from a surrogate pair is
    // not split.
    if (ico.isEmpty()) ico = ptitle.isEmpty() ? "🕌" : ptitle.substring(0, Character.charCount(ptitle.codePointAt(0)));
    bubBaseIcon = ico; bubIcon.setText(ico);
    // Fills the icon, label and countdown right away instead of waiting for the next 30 s tick.
    bubTickNow();
    panelTitle.setText(ptitle);
    boolean open = cur.optBoolean("open", false), started = cur.optLong("started", 0) > 0;
    // The tags set here are the actions run on tap; "next" is handled in panelButton, the others
    // are deep links.
    if (!open) { // not yet open: set the intent, see what's next, or plan
      setBig(big1, "🤲", "اعقد النية", "salati://intent", true);
      setBig(startBtn, "⏭", "قبلها إيه", "next", false);
      setBig(big3, "📝", "خطّط", "salati://open", false);
    } else if (started) { // started: only "done"
      setBig(big1, "✓", "خلصت", "salati://finish", true);
      // Hidden buttons are made visible again by setBig when the state changes.
      if (startBtn != null) startBtn.setVisibility(View.GONE);
      if (big3 != null) big3.setVisibility(View.GONE);
    } else { // open, not started
      setBig(big1, "✓", "صليت", "salati://prayed", true);
      setBig(startBtn, "🧎", "بدأت", "salati://start", false);
      setBig(big3, "🚶", "رايح أصلي", "salati://pray", false);
    }
    // Text in the panel goes through the same live placeholders as the card.
    panelText.setText(live(cur.optString("text",""), cur.optBoolean("en",false)).replace("⏱", "")); // drop the timer glyph in the panel
  }

  /**
   * The zone is not touchable, so the drag keeps going to the circle; ACTION_UP decides a drop by
   * raw Y, not by the zone's bounds.
   */
  private void showCloseZone(boolean show){
    if (wm == null) return;
    if (show && closeZone == null) {
      closeZone = new TextView(this); closeZone.setText("✕"); closeZone.setTextSize(22); closeZone.setTextColor(0xFFFFFFFF); closeZone.setGravity(Gravity.CENTER);
      GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(0xCC14213D); closeZone.setBackground(g);
      WindowManager.LayoutParams zp = new WindowManager.LayoutParams(dp(64), dp(64), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
      zp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL; zp.y = dp(60);
      // On a failed add the field stays null, so the next drag move tries again.
      try { wm.addView(closeZone, zp); } catch (Exception e) { closeZone = null; }
    } else if (!show && closeZone != null) {
      try { wm.removeView(closeZone); } catch (Exception ignore) {}
      closeZone = null;
    }
  }

  /**
   * The snooze end is stored in preferences, so it holds across renders and restarts; the tick one
   * second after the end lets bubble() see the snooze as over and rebuild.
   */
  private void snoozeBubble(long ms){
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong("bubbleSnoozeUntil", System.currentTimeMillis() + ms).apply();
    removeBubble();
    h.postDelayed(tick, ms + 1000);
  }

  private void makeBubble(){
    wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    bub = new LinearLayout(this); bub.setOrientation(LinearLayout.VERTICAL); bub.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout circle = new LinearLayout(this); circle.setOrientation(LinearLayout.HORIZONTAL); circle.setGravity(Gravity.CENTER); circle.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    // sz[0] is the circle height in dp and sz[1] the text size in sp.
    float[] sz = bubbleSz(); int hgt = dp(sz[0]);
    // Side padding is a quarter of the height, and the minimum width keeps a short label round.
    circle.setMinimumWidth(hgt); circle.setPadding(dp(sz[0]/4f), 0, dp(sz[0]/4f), 0);
    circle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, hgt));
    bubIcon = new TextView(this); bubIcon.setTextSize(sz[1]); bubIcon.setGravity(Gravity.CENTER);
    bubLabel = new TextView(this); bubLabel.setTextColor(0xFFDDE3F0); bubLabel.setTextSize(sz[1]-1f); bubLabel.setGravity(Gravity.CENTER); bubLabel.setSingleLine(true); bubLabel.setPadding(dp(4),0,dp(4),0);
    bubTime = new Chronometer(this); bubTime.setTextColor(0xFFFFFFFF); bubTime.setTextSize(sz[1]+1f); bubTime.setTypeface(Typeface.DEFAULT_BOLD); bubTime.setGravity(Gravity.CENTER); bubTime.setSingleLine(true);
    circle.addView(bubIcon); circle.addView(bubLabel); circle.addView(bubTime);
    bub.addView(circle);
    // action panel
    panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(12),dp(10),dp(12),dp(10));
    GradientDrawable pg = new GradientDrawable(); pg.setColor(0xFF14213D); pg.setCornerRadius(dp(16)); panel.setBackground(pg);
    panelTitle = new TextView(this); panelTitle.setTextColor(0xFFFFFFFF); panelTitle.setTextSize(14); panelTitle.setTypeface(Typeface.DEFAULT_BOLD);
    panelText = new TextView(this); panelText.setTextColor(0xFFC9D0DD); panelText.setTextSize(12); panelText.setMaxLines(3); panelText.setEllipsize(TextUtils.TruncateAt.END);
    panel.addView(panelTitle); panel.addView(panelText);
    LinearLayout bigs = new LinearLayout(this); bigs.setPadding(0,dp(10),0,0);
    big1 = bigButton("✓", "صليت", "salati://prayed");
    startBtn = bigButton("🧎", "بدأت", "salati://start");
    big3 = bigButton("🚶", "رايح أصلي", "salati://pray");
    bigs.addView(big1); bigs.addView(startBtn); bigs.addView(big3);
    panel.addView(bigs);
    LinearLayout tools = new LinearLayout(this); tools.setPadding(0,dp(8),0,0); tools.setGravity(Gravity.CENTER_VERTICAL);
    // countBtn is kept so bubTickNow can relabel it when the count target changes.
    tools.addView(countBtn = panelButton(countLabel(countTo()), "count"));
    tools.addView(panelButton("📱", "salati://open"));
    tools.addView(panelButton("⏸ ساعة", "snooze"));
    tools.addView(panelButton("🔍 الحجم", "size"));
    tools.addView(panelButton("▴", "close"));
    panel.addView(tools);
    TextView off = panelButton("اقفل الفقاعة خالص", "off"); off.setBackground(null); off.setTextSize(11);
    LinearLayout offRow = new LinearLayout(this); offRow.setPadding(0,dp(4),0,0); offRow.addView(off);
    panel.addView(offRow);
    panel.setLayoutParams(new LinearLayout.LayoutParams(dp(256), LinearLayout.LayoutParams.WRAP_CONTENT));
    // "next" panel, filled by showNext
    nextPanel = new LinearLayout(this); nextPanel.setOrientation(LinearLayout.VERTICAL); nextPanel.setPadding(dp(12),dp(10),dp(12),dp(10));
    GradientDrawable ng = new GradientDrawable(); ng.setColor(0xFF14213D); ng.setCornerRadius(dp(16)); nextPanel.setBackground(ng);
    nextPanel.setLayoutParams(new LinearLayout.LayoutParams(dp(256), LinearLayout.LayoutParams.WRAP_CONTENT));
    // Not focusable, so keys and input keep going to the app underneath.
    lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.TOP|Gravity.START;
    panelOpen = false;
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // The saved x is clamped to between 0 and the screen width minus 72 dp.
    lp.x = Math.max(0, Math.min(p.getInt("bubbleX", dp(12)), dm.widthPixels - dp(72)));
    // The saved y is clamped to at least 24 dp and at most the height minus 160 dp; if the screen
    // is too short, the 24 dp floor wins.
    lp.y = Math.max(dp(24), Math.min(p.getInt("bubbleY", dp(160)), dm.heightPixels - dp(160)));
    // touch state: raw x/y at down, bubble x/y at down; dragged or long-pressed; which panel was open at down (0 none, 1 main, 2 next)
    float[] down = new float[4]; boolean[] moved = {false}; int[] wasOpen = {0};
    bubCircle = circle;
    // After 600 ms without a drag, marks the touch as used so ACTION_UP does not toggle the main
    // panel, and opens the next panel unless it was the one open at touch down, which makes a long
    // press toggle it.
    Runnable longPress = () -> {
      if (moved[0]) return;
      moved[0] = true;
      if (wasOpen[0] != 2) {
        h.post(() -> showNext(true));
        try { ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(30); } catch (Exception ignore) {}
      }
    };
    circle.setOnTouchListener((v, ev) -> {
      int act = ev.getActionMasked();
      if (act == MotionEvent.ACTION_DOWN) {
        // If a panel is open, notes which one; otherwise, if a panel was dismissed by an outside
        // touch within the last 400 ms, this same tap caused it, so it counts as open.
        wasOpen[0] = panelOpen ? (openWhich == nextPanel ? 2 : 1) : (System.currentTimeMillis() - outsideAt < 400 ? outsideWhich : 0);
        // Every touch down closes any panel; ACTION_UP reopens the main panel only if it was not
        // the one open.
        closePanels();
        down[0] = ev.getRawX(); down[1] = ev.getRawY(); down[2] = lp.x; down[3] = lp.y;
        moved[0] = false;
        h.postDelayed(longPress, 600);
        return true;
      }
      if (act == MotionEvent.ACTION_MOVE) {
        float dx = ev.getRawX() - down[0], dy = ev.getRawY() - down[1];
        // The drag threshold is the larger of 14 dp and twice the system touch slop.
        int slop = Math.max(dp(14), ViewConfiguration.get(this).getScaledTouchSlop() * 2);
        if (!moved[0] && Math.abs(dx) <= slop && Math.abs(dy) <= slop) return true;
        moved[0] = true;
        h.removeCallbacks(longPress);
        // The new position is the start position plus the finger's movement since touch down.
        lp.x = Math.round(down[2] + dx); lp.y = Math.round(down[3] + dy);
        try { wm.updateViewLayout(bub, lp); } catch (Exception ignore) {}
        showCloseZone(true);
        return true;
      }
      if (act == MotionEvent.ACTION_UP) {
        h.removeCallbacks(longPress);
        showCloseZone(false);
        int sh = getResources().getDisplayMetrics().heightPixels;
        // Dropping in the bottom 150 dp snoozes the bubble for an hour and does not save the drop
        // position.
        if (moved[0] && ev.getRawY() > sh - dp(150)) { snoozeBubble(3600000L); return true; } // dropped on the close zone
        if (moved[0]) p.edit().putInt("bubbleX", lp.x).putInt("bubbleY", lp.y).apply();
        else if (wasOpen[0] != 1) h.post(() -> openPanel(panel)); // a tap toggles the main panel
        return true;
      }
      // Other actions, such as a cancel, drop the pending long press and are not consumed.
      h.removeCallbacks(longPress);
      return false;
    });
    // An addView failure throws out of makeBubble and is caught in render(), which records it in
    // bubbleErr.
    wm.addView(bub, lp);
  }

  /**
   * Child 0 is the icon and child 1 the label, as built by bigButton; the tag is the action run on
   * tap.
   */
  private void setBig(LinearLayout b, String ico, String lbl, String act, boolean main){
    if (b == null) return;
    ((TextView)b.getChildAt(0)).setText(ico);
    ((TextView)b.getChildAt(1)).setText(lbl);
    b.setTag(act);
    GradientDrawable g = new GradientDrawable(); g.setColor(main ? 0xFF2E7D5B : 0xFF24345F); g.setCornerRadius(dp(14)); b.setBackground(g);
    // Makes a button visible again after the started state hid it.
    b.setVisibility(View.VISIBLE);
  }

  /** Shows the given panel in its own overlay window next to the bubble,
   *  on the side with more room. */
  private void openPanel(View which){
    if (bub == null || wm == null) return;
    closePanels();
    pwin = new FrameLayout(this);
    // A panel view can belong to only one parent, so it is first detached from the previous
    // window.
    if (which.getParent() != null) ((ViewGroup)which.getParent()).removeView(which);
    which.setVisibility(View.VISIBLE);
    pwin.addView(which);
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // Measured at most the screen width wide so its size is known before the window is added.
    pwin.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
    int pw = pwin.getMeasuredWidth(), ph = pwin.getMeasuredHeight();
    // Before the bubble has been laid out its width and height read 0, so rough sizes are used.
    int bw = bub.getWidth() > 0 ? bub.getWidth() : dp(80);
    int bh = bub.getHeight() > 0 ? bub.getHeight() : dp(46);
    // Example: on a 1080 px wide screen, a bubble at x 900 and 120 px wide has its centre at 960,
    // past 540, so the panel's right edge lines up with the bubble's right edge.
    boolean right = lp.x + bw/2 > dm.widthPixels/2, lower = lp.y + bh/2 > dm.heightPixels/2;
    WindowManager.LayoutParams pp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    pp.gravity = Gravity.TOP|Gravity.START;
    // Kept at least 4 dp from both screen sides.
    pp.x = Math.max(dp(4), Math.min(right ? lp.x + bw - pw : lp.x, dm.widthPixels - pw - dp(4)));
    // A bubble in the lower half gets the panel 8 dp above it, otherwise 8 dp below, kept between
    // 24 dp from the top and 24 dp from the bottom.
    pp.y = Math.max(dp(24), Math.min(lower ? lp.y - ph - dp(8) : lp.y + bh + dp(8), dm.heightPixels - ph - dp(24)));
    // Needed for the window to receive ACTION_OUTSIDE when the user touches elsewhere.
    pp.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    pwin.setOnTouchListener((v, ev) -> {
      if (ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE) { // a touch outside closes the panel
        outsideAt = System.currentTimeMillis();
        // Stored so a touch down on the bubble within 400 ms knows which panel this tap just
        // closed.
        outsideWhich = openWhich == nextPanel ? 2 : 1;
        closePanels();
      }
      return false;
    });
    // The panel state is set only when the window was added.
    try { wm.addView(pwin, pp); openWhich = which; panelOpen = true; } catch (Exception e) { pwin = null; }
  }

  private void closePanels(){
    // Stops the next panel's 30 s refresh, which would otherwise reopen it.
    h.removeCallbacks(nextTick);
    if (pwin != null && wm != null) {
      try { wm.removeView(pwin); } catch (Exception ignore) {}
      // Detaches the panel view so it can be added to a new window later.
      pwin.removeAllViews();
    }
    pwin = null; openWhich = null; panelOpen = false;
  }

  private LinearLayout bigButton(String ico, String lbl, String act){
    LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER); b.setPadding(dp(4),dp(8),dp(4),dp(8));
    // Only the "prayed" action starts green; setBig recolours by role afterwards.
    GradientDrawable g = new GradientDrawable(); g.setColor(act.equals("salati://prayed") ? 0xFF2E7D5B : 0xFF24345F); g.setCornerRadius(dp(14)); b.setBackground(g);
    TextView it = new TextView(this); it.setText(ico); it.setTextSize(18); it.setTextColor(0xFFFFFFFF); it.setGravity(Gravity.CENTER);
    TextView lt = new TextView(this); lt.setText(lbl); lt.setTextSize(12); lt.setTextColor(0xFFFFFFFF); lt.setGravity(Gravity.CENTER);
    b.addView(it); b.addView(lt);
    // Equal weights share the row evenly among the three buttons.
    LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, dp(60), 1f); bl.setMarginStart(dp(3)); bl.setMarginEnd(dp(3));
    b.setLayoutParams(bl);
    b.setTag(act);
    // the action lives in the tag (setBig changes it); run it through a panel button
    b.setOnClickListener(v -> panelButton(lbl, (String)v.getTag()).performClick());
    return b;
  }

  private TextView panelButton(String label, String act){
    TextView t = new TextView(this); t.setText(label);
    // The "pray" prefix also matches "prayed".
    boolean pray = act.startsWith("salati://prayed") || act.startsWith("salati://pray");
    t.setTextColor(act.equals("off") ? 0xFF9AA3BD : 0xFFFFFFFF); t.setTextSize(13); t.setPadding(dp(10),dp(6),dp(10),dp(6));
    GradientDrawable g = new GradientDrawable(); g.setColor(act.startsWith("salati://prayed") ? 0xFF2E7D5B : pray ? 0xFF3B5BA9 : 0xFF24345F); g.setCornerRadius(dp(12)); t.setBackground(g);
    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); tl.setMarginEnd(dp(6));
    t.setLayoutParams(tl);
    t.setOnClickListener(v -> {
      if (act.equals("snooze")) { snoozeBubble(3600000L); return; }
      // Turning the bubble off is saved, so later renders keep it removed.
      if (act.equals("off")) { getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("bubbleOn", false).apply(); removeBubble(); return; }
      if (act.equals("close")) { closePanels(); return; }
      if (act.equals("next")) { closePanels(); showNext(true); return; }
      if (act.equals("count")) { // cycle adhan → sunrise → wake
        String k = countTo();
        // Cycles adhan, sunrise, wake and back; an unknown value goes to sunrise.
        String nk = k.equals("adhan") ? "sunrise" : k.equals("sunrise") ? "wake" : "adhan";
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("bubbleCount", nk).apply();
        bubTickNow();
        return;
      }
      if (act.equals("size")) { // cycle s → m → l → s and rebuild
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String s = p.getString("bubbleSz", "m");
        // Cycles s, m, l and back; an unknown value goes to s.
        p.edit().putString("bubbleSz", s.equals("s") ? "m" : s.equals("m") ? "l" : "s").apply();
        closePanels(); removeBubble();
        // Rebuilds at the new size right away from the last row instead of waiting for the next
        // render.
        if (bubData != null) bubble(bubData);
        return;
      }
      // anything else is a deep link for the current prayer, or opens the app
      closePanels();
      String day = bubData != null ? bubData.optString("day", "") : "";
      String pr = bubData != null ? bubData.optString("prayer", "") : "";
      Intent i;
      // Other actions open as a deep link with the current row's day and prayer appended; with no
      // day, or for the open action, the main screen opens instead.
      if (!act.equals("salati://open") && !day.isEmpty()) {
        i = new Intent(Intent.ACTION_VIEW, Uri.parse(act + "?day=" + day + "&prayer=" + pr));
        // Limits the link to this app's own activities.
        i.setPackage(getPackageName());
      } else i = new Intent(this, MainActivity.class);
      // Activities started from a service context need a new task.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { startActivity(i); } catch (Exception ignore) {}
    });
    return t;
  }

  private void removeBubble(){
    // Panels, ticks and the close zone go first so nothing is left pointing at a removed bubble;
    // bubData is kept for a rebuild.
    closePanels();
    h.removeCallbacks(bubTick);
    showCloseZone(false);
    h.removeCallbacks(nextTick);
    if (bub != null && wm != null) { try { wm.removeView(bub); } catch (Exception ignore) {} }
    bub = null; panelOpen = false;
  }

  /**
   * Default importance with no sound, vibration or badge; it bypasses Do Not Disturb and shows in
   * full on the lock screen.
   */
  private void ensureStatusChannel(){
    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(statusId(this)) == null) {
      NotificationChannel c = new NotificationChannel(statusId(this), "Prayer card · كارت الصلاة", NotificationManager.IMPORTANCE_DEFAULT);
      c.setBypassDnd(true);
      // silent, no badge, fully shown on the lockscreen
      c.setSound(null,null); c.enableVibration(false); c.setShowBadge(false);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); nm.createNotificationChannel(c);
    }
  }

  private void popOnce(JSONObject cur){
    try {
      NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      alertChannel(nm);
      boolean en = cur.optBoolean("en", false);
      // Tapping the alert opens the app and clears it.
      PendingIntent pi = PendingIntent.getActivity(this, 7742, new Intent(this, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, alertIdNm(nm)) : new Notification.Builder(this);
      b.setSmallIcon(R.drawable.ic_stat_salati)
       .setContentTitle(live(cur.optString("title",""), en)).setContentText(live(cur.optString("text",""), en))
       .setContentIntent(pi).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
       .setCategory(Notification.CATEGORY_REMINDER).setColor(parseColor(cur.optString("color","#A61B1B")));
      // Timeouts exist only from API 26; earlier versions keep the alert until it is dismissed.
      if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(12000); // dismiss itself after 12 s
      // A fixed id, so a new pop replaces the last one.
      nm.notify(7745, b.build());
    } catch (Throwable ignore) {}
  }

  /** Logs why the card went away, keeping the last 30 entries. */
  static void noteGone(Context c, String why){
    try {
      SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
      JSONArray g = new JSONArray(p.getString("cardGone", "[]"));
      g.put(new JSONObject().put("at", System.currentTimeMillis()).put("why", why));
      while (g.length() > 30) g.remove(0);
      p.edit().putString("cardGone", g.toString()).apply();
    } catch (Throwable ignore) {}
  }

  /** Wakes StatusWatch in 15 minutes; exact while idle when allowed,
   *  inexact otherwise. */
  static void scheduleWatch(Context c){
    try {
      AlarmManager am = (AlarmManager)c.getSystemService(ALARM_SERVICE);
      PendingIntent pi = PendingIntent.getBroadcast(c, 7746,
        new Intent(c, StatusWatch.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      long at = System.currentTimeMillis() + 15 * 60 * 1000;
      // On API 31 and later exact alarms need permission; without it an inexact alarm is set
      // instead.
      if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } catch (Throwable ignore) {}
  }

  private Notification build(JSONObject cur){
    // The channel must exist before a notification is posted on it.
    ensureStatusChannel();
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, statusId(this)) : new Notification.Builder(this);
    Intent main = new Intent(this, MainActivity.class);
    PendingIntent open = PendingIntent.getActivity(this, 7731, main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    b.setSmallIcon(R.drawable.ic_stat_salati)
     .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
     .setVisibility(Notification.VISIBILITY_PUBLIC)
     .setCategory(Notification.CATEGORY_STATUS).setPriority(Notification.PRIORITY_MAX);
    // Lets the row's colour fill the card background where the system allows it.
    if (Build.VERSION.SDK_INT >= 26) b.setColorized(true);
    // swiping the card away notifies StatusWatch
    b.setDeleteIntent(PendingIntent.getBroadcast(this, 7747,
      new Intent(this, StatusWatch.class).setAction("swiped"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // With no usable row the card shows a fixed title and a prompt to open the app.
    if (cur == null) {
      return b.setContentTitle("🕌 صلاتي").setContentText("افتح صلاتي لتحديث المواعيد")
        .setColor(Color.parseColor("#1F5C4A")).build();
    }
    boolean en = cur.optBoolean("en", false);
    String body = live(cur.optString("text", ""), en);
    String wline = windowLine(cur, en);
    // with a window strip, the progress bar covers ws..dl; otherwise bs..be if present
    if (!wline.isEmpty()) {
      // The strip goes above the card text as its first line.
      body = wline + "\n" + body;
      long wstart = cur.optLong("ws"), end = cur.optLong("dl");
      // Progress is in whole minutes: a 12:00 to 15:00 window gives max 180, and at 13:30 the bar
      // reads 90, clamped to 0..180.
      int span = (int)Math.max(1, (end - wstart) / 60000);
      b.setProgress(span, (int)Math.max(0, Math.min(span, (System.currentTimeMillis()-wstart)/60000)), false);
    } else if (cur.has("bs") && cur.has("be")) {
      long bs=cur.optLong("bs"), be=cur.optLong("be");
      int span=(int)Math.max(1,(be-bs)/60000);
      b.setProgress(span,(int)Math.max(0,Math.min(span,(System.currentTimeMillis()-bs)/60000)),false);
    }
    b.setContentTitle(live(cur.optString("title", "🕌 صلاتي"), en)).setContentText(body)
     .setStyle(new Notification.BigTextStyle().bigText(body))
     .setColor(parseColor(cur.optString("color", "#1F5C4A")));
    long when = cur.optLong("when", 0);
    // A future "when" shows the system countdown; a past or missing one hides the time.
    if (when > System.currentTimeMillis()) {
      // system chronometer counts down to "when"
      b.setWhen(when).setShowWhen(true).setUsesChronometer(true);
      b.setChronometerCountDown(true);
    } else {
      b.setShowWhen(false);
    }
    // action buttons depend on the row's state: open + started, open, or not yet open
    String cd = cur.optString("day",""), cpn = cur.optString("prayer","");
    // Action buttons are added only when the row names both a day and a prayer.
    if (!cd.isEmpty() && !cpn.isEmpty()) {
      Intent ip = new Intent(Intent.ACTION_VIEW, Uri.parse("salati://prayed?day="+cd+"&prayer="+cpn)).setPackage(getPackageName());
      ip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Each link gets its own request code, so each button keeps its own PendingIntent.
      PendingIntent linkP = PendingIntent.getActivity(this, 7732, ip, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Intent ira = new Intent(Intent.ACTION_VIEW, Uri.parse("salati://pray?day="+cd+"&prayer="+cpn)).setPackage(getPackageName());
      ira.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent linkRa = PendingIntent.getActivity(this, 7733, ira, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Rows that are open and started get only "done"; open rows get start, going and prayed;
      // rows not yet open get only the intent action.
      if (cur.optBoolean("open",false) && cur.optLong("started",0)>0) {
        b.addAction(new Notification.Action.Builder(null, cur.optBoolean("en",false)?"✓ Done":"✓ خلصت", link("finish",cd,cpn,7735)).build());
      } else if (cur.optBoolean("open",false)) {
        b.addAction(new Notification.Action.Builder(null, cur.optBoolean("en",false)?"🧎 Started":"🧎 بدأت", link("start",cd,cpn,7736)).build());
        b.addAction(new Notification.Action.Builder(null, cur.optBoolean("en",false)?"🚶 Going to pray":"🚶 رايح أصلي", linkRa).build());
        b.addAction(new Notification.Action.Builder(null, cur.optBoolean("en",false)?"✓ Prayed":"✓ صليت", linkP).build());
      } else { Intent ini = new Intent(Intent.ACTION_VIEW, Uri.parse("salati://intent?day="+cd+"&prayer="+cpn)).setPackage(getPackageName()); ini.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); PendingIntent linkNi = PendingIntent.getActivity(this, 7734, ini, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(new Notification.Action.Builder(null, cur.optBoolean("en",false)?"🤲 Set my intent":"🤲 اعقد النية", linkNi).build());
      }
    }
    return b.build();
  }

  /** Minutes as a duration: under an hour in minutes, otherwise hours plus
   *  any remaining minutes ("3 h 20 min"). */
  static String hm(long m, boolean en){
    // Example: 45 gives "45 min", 120 gives "2 h", 200 gives "3 h 20 min" in English.
    if (m < 60) return m + (en ? " min" : " د");
    long h = m / 60, r = m % 60;
    if (en) return r == 0 ? h + " h" : h + " h " + r + " min";
    return r == 0 ? h + " س" : h + " س " + r + " د";
  }


  // replaces {left:ms} with the time remaining until ms and {since:ms} with
  // the time elapsed since ms; Arabic text gets Arabic-Indic digits
  private static String live(String s){ return live(s, false); }
  /**
   * Runs two passes, {left:} first and then {since:} on its output; both round to the nearest
   * minute and stop at zero.
   */
  private static String live(String s, boolean en){
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{left:(\\d+)\\}").matcher(s);
    StringBuffer sb = new StringBuffer(); long now = System.currentTimeMillis();
    while (m.find()) {
      // Example: {left:T} with T 90 minutes ahead gives "1 h 30 min" in English.
      String left = hm(Math.max(0, Math.round((Long.parseLong(m.group(1)) - now) / 60000.0)), en);
      StringBuilder b = new StringBuilder();
      for (char c : left.toCharArray()) b.append(!en && c>='0'&&c<='9' ? (char)(c - '0' + 0x0660) : c);
      // quoteReplacement keeps any $ or \ in the text from being read as group references.
      m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(b.toString()));
    }
    m.appendTail(sb);
    java.util.regex.Matcher w = java.util.regex.Pattern.compile("\\{since:(\\d+)\\}").matcher(sb.toString());
    StringBuffer out = new StringBuffer();
    while (w.find()) {
      // Example: {since:T} with T 45 minutes ago gives "45 min".
      String el = hm(Math.max(0, Math.round((now - Long.parseLong(w.group(1))) / 60000.0)), en);
      StringBuilder b = new StringBuilder();
      for (char c : el.toCharArray()) b.append(!en && c>='0'&&c<='9' ? (char)(c - '0' + 0x0660) : c);
      w.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(b.toString()));
    }
    w.appendTail(out);
    return out.toString();
  }
  /**
   * Builds the deep link for an action with the row's day and prayer; the request code separates
   * the PendingIntents.
   */
  private PendingIntent link(String act, String day, String prayer, int code){
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("salati://"+act+"?day="+day+"&prayer="+prayer))
      .setPackage(getPackageName()); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Strip of glyphs over the ws..dl window in cardBlock-minute blocks (at
   *  most 16): past, current and future blocks differ, and blocks in the
   *  first 30 minutes are marked yellow. Followed by the window's start and
   *  end times. */
  private String windowLine(JSONObject cur, boolean en){
    SharedPreferences pp = getSharedPreferences(PREFS, MODE_PRIVATE);
    // No strip without both "ws" and "dl", or when the card line setting is off.
    if (!(cur.has("ws") && cur.has("dl")) || !pp.getBoolean("cardLine", true)) return "";
    long ws = cur.optLong("ws"), dl = cur.optLong("dl"), now = System.currentTimeMillis();
    long dur = dl - ws; if (dur <= 0) return "";           // empty or inverted window
    // Block length is at least 15 minutes, default 30.
    long blk = Math.max(15, pp.getInt("cardBlock", 30)) * 60000L;
    // Ceiling division, at least 1 and at most 16 blocks: a 3 h window with 30 min blocks gives 6;
    // a 10 h window would give 20, so the strip covers only the first 16.
    int n = (int)Math.min(16, Math.max(1, (dur + blk - 1) / blk));
    StringBuilder g = new StringBuilder();
    for (int i = 0; i < n; i++) {
      // The last block ends at dl even when it is shorter than a full block.
      long s = ws + blk * i, e = Math.min(dl, s + blk);
      // With 30 minute blocks only the first block falls in the first 30 minutes; with 15 minute
      // blocks the first two do.
      boolean warm = s < ws + 30 * 60000L;
      // Ended blocks, the block in progress and future blocks each get their own glyph; ended and
      // future blocks in the first 30 minutes use the yellow pair.
      g.append(now >= e ? (warm ? "🟨" : "🟩") : now >= s ? "🔷" : (warm ? "🟡" : "⬜"));
    }
    return g + "  " + clock(ws, en) + " – " + clock(dl, en);
  }
  static String clock(long ms, boolean en){
    java.util.Calendar c = java.util.Calendar.getInstance(); c.setTimeInMillis(ms);
    int h = c.get(java.util.Calendar.HOUR_OF_DAY), m = c.get(java.util.Calendar.MINUTE);
    // 12-hour form: hour 0 and 12 both show as 12, and minutes are padded, so 13:05 gives "1:05".
    String s = (h%12==0?12:h%12) + ":" + (m<10?"0":"") + m;
    if (en) return s + (h<12?" AM":" PM");
    StringBuilder b = new StringBuilder(); for (char c2 : s.toCharArray()) b.append(c2>='0'&&c2<='9' ? (char)(c2-'0'+0x0660) : c2);
    // Arabic times get Arabic-Indic digits and their own morning and evening suffixes.
    return b + (h<12?" ص":" م");
  }

  private static int parseColor(String c){
    // Any colour string that Color cannot parse, including an empty one, falls back to the default
    // green.
    try { return Color.parseColor(c); } catch (Exception e) { return Color.parseColor("#1F5C4A"); }
  }

  @Override public void onDestroy(){
    // Logs the reason first, then releases the receiver, the overlay windows and the pending runs.
    noteGone(this, "service stopped");
    try { if (screenOn != null) unregisterReceiver(screenOn); } catch (Exception ignore) {}
    removeBubble();
    // Clearing running makes refresh() stop sending start commands.
    running = false; h.removeCallbacks(tick); h.removeCallbacks(nag); h.removeCallbacks(dhikrTick); super.onDestroy(); }
  @Override public void onTaskRemoved(Intent root){
    // The service itself keeps running after the task is removed; only the event is logged.
    noteGone(this, "task removed"); // app swiped away from recents
    super.onTaskRemoved(root);
  }
  /**
   * Binding is not supported; the service is driven only by start commands.
   */
  @Override public IBinder onBind(Intent i){ return null; }
}
