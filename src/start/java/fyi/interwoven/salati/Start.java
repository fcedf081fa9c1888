/*
 * Runs the app under Robolectric as an interactive console. main runs the single JUnit test, which
 * launches the app and then hands each stdin line to run, printing its result. run passes the
 * command to a method that plays the system or the user; idle then advances the shadow clock. On
 * each step, system drains what the app asked of the system: services started or stopped,
 * activities started, and JavaScript evaluated in the WebView, whose Capacitor replies fill
 * answers. All state lives in one test instance, so commands act on the same app in order.
 */
package fyi.interwoven.salati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start, ./start: the app under Robolectric, its host here. It launches MainActivity as
 * the launcher does, then takes one command a line (see run) and prints what comes back. It does the
 * host's part and nothing of the app's: the page's calls through the bridge, the system's intents,
 * alarms, services, taps and swipes, location fixes, Play services' motion results, activity results,
 * what the user grants, usage events, the screen, other apps' rows, crashes and reboots. The calendar
 * provider, the screen-capture token and a writable NFC tag are the stand-ins in stubs/. The tests use
 * its pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * main is the launched BridgeActivity that holds the page. front is whichever activity is shown:
   * main, or one built by activity. front falls back to main when that other activity finishes.
   */
  ActivityController<? extends Activity> main, front;
  /**
   * The last intent delivered to main. show prints it, and recents passes it to onTaskRemoved.
   */
  Intent mainIntent;
  /**
   * Live services keyed by full class name, one instance per class.
   */
  final Map<String, Service> services = new HashMap<>();
  /**
   * started holds descriptions of activity intents until show prints and clears them. page keeps
   * every evaluated script that was not a bridge reply.
   */
  final List<String> started = new ArrayList<>(), page = new ArrayList<>();
  /**
   * Bridge replies keyed by callbackId, filled in by system.
   */
  final Map<String, JSONObject> answers = new HashMap<>();
  /**
   * callbackIds whose reply had not arrived when call gave up waiting. run reports each one once
   * its reply shows up.
   */
  final List<String> waiting = new ArrayList<>();
  /**
   * lastJs is compared by identity, to skip a script already read. frontApp is the package last
   * put in front in the usage events.
   */
  private String lastJs, frontApp;
  /**
   * Set by result when it answers the screen-capture consent.
   */
  projection.ProjectionTokenStub token;
  final nfc.TagStub tag = new nfc.TagStub();
  /**
   * calls numbers callbackIds from 1. starts is the startId passed to onStartCommand.
   */
  private int calls, starts;

  public static void main(String[] args) {
    // Runs the one test in-process and exits with 1 if it failed. Traces go to stderr, so stdout
    // carries only the console's output.
    List<Failure> f = JUnitCore.runClasses(Start.class).getFailures();
    for (Failure x : f) System.err.println(x.getTrace());
    System.exit(f.isEmpty() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    System.out.println(launch(null));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // Reads until stdin ends. Blank lines are skipped. A failing command prints "!" and its
    // exception, and the loop goes on.
    for (String l; (l = in.readLine()) != null; ) {
      if (l.isBlank()) continue;
      System.out.println("> " + l);
      try { System.out.println(run(l)); } catch (Exception e) { System.out.println("! " + e); }
    }
  }

  /** Launches the app with the given intent, or as the launcher does, and lets the page settle. */
  public String launch(Intent intent) throws Exception {
    // The host's clock starts at the wall clock's time.
    ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, System.currentTimeMillis() - now())));
    // Declares the WebView package that the app sees as current. The name and version are fixed
    // values.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // From here on, CalendarProviderStub serves the calendar authority for every query and insert,
    // including the calendar command.
    Robolectric.setupContentProvider(calendar.CalendarProviderStub.class, CalendarContract.AUTHORITY);
    // usage access is the user's to grant
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    // With no intent given, the package's MAIN/LAUNCHER intent is used.
    if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // activityClass resolves an alias to its real class. setup runs create, start and resume, so
    // the page starts loading.
    main = front = Robolectric.buildActivity(activityClass(intent.getComponent()), mainIntent = intent).setup();
    frontApp = app.getPackageName();
    // Three seconds of host time let the page load and its first scripts run. Those scripts are
    // then listed from page.
    idle(3000);
    return "launched " + describe(intent) + "\nloaded " + shadowOf(webView()).getLastLoadedUrl()
        + page.stream().map(js -> "\npage ran " + js).reduce("", String::concat);
  }

  /** One command of the start; what it prints. */
  public String run(String line) throws Exception {
    // Splits into at most three parts: the command, its first word and the rest. For example, "fix
    // 1.5 2.5 10" gives fix, 1.5 and "2.5 10".
    String[] w = line.trim().split("\\s+", 3);
    String out;
    switch (w[0]) {
      // The options default to an empty JSON object. The third part is passed on as raw JSON text.
      case "call": out = answer(call(w[1], w.length > 2 ? w[2] : "{}")); break;
      // substring(6) drops the word "intent". words then splits the rest, keeping quoted spaces.
      case "intent": out = intent(words(line.trim().substring(6))); break;
      case "fire": out = fire(); break;
      // wait counts in minutes: "wait 5" advances the clock by 300000 ms.
      case "wait": idle(Long.parseLong(w[1]) * 60_000L); out = "clock " + clock(); break;
      case "boot": out = boot(); break;
      // The third part is split again into longitude and accuracy.
      case "fix": out = fix(Double.parseDouble(w[1]), Double.parseDouble(w[2].split("\\s+")[0]), Float.parseFloat(w[2].split("\\s+")[1])); break;
      case "motion": out = motion(w[1], w[2]); break;
      case "result": out = result(w[1].equals("ok"), w.length > 2 ? w[2] : null); break;
      case "grant": out = grant(w[1]); break;
      // With no label given, the package name is used as the label.
      case "app": out = app(w[1], w.length > 2 ? w[2] : w[1]); break;
      case "calendar": out = calendar(line.trim().substring(8).trim()); break;
      case "show": out = show(); break;
      // "tap notification 3 Snooze" taps that action button and "tap notification 3" taps the
      // content. Anything else is the text of a view to tap.
      case "tap": out = w[1].equals("notification") ? tapNotification(Integer.parseInt(w[2].split("\\s+", 2)[0]),
          w[2].contains(" ") ? w[2].split("\\s+", 2)[1] : null) : tap(line.trim().substring(3).trim(), 0); break;
      // A press is a tap held for 1000 ms of host time.
      case "press": out = tap(line.trim().substring(5).trim(), 1000); break;
      case "swipe": out = swipe(Integer.parseInt(w[2])); break;
      case "stop": out = stop(w[1]); break;
      case "recents": out = recents(); break;
      case "front": out = bringToFront(w[1]); break;
      case "screen": out = screen(w[1].equals("on")); break;
      case "insert": out = insert(words(line.trim().substring(6))); break;
      case "crash": out = crash(line.trim().substring(5).trim()); break;
      case "nfc": out = nfc(w[1].equals("on")); break;
      case "tag": out = tag(w.length > 1 && w[1].equals("blank")); break;
      default: return "unknown command: " + w[0];
    }
    // Lets work posted by the command run before late answers are checked.
    idle(0);
    // answers that came later than their call, such as writeTag's timeout
    StringBuilder late = new StringBuilder(out);
    // Iterates over a copy, because matched ids are removed from waiting inside the loop.
    for (String id : new ArrayList<>(waiting)) if (answers.containsKey(id)) { waiting.remove(id); late.append("\nlater, call ").append(id).append(" ").append(answer(answers.get(id))); }
    return late.toString();
  }

  // ── the page ──

  /** The page's call, posted as Capacitor's native-bridge.js posts it; the answer that the bridge hands back. */
  public JSONObject call(String method, String options) throws Exception {
    // Each call gets a fresh id from the counter, so replies never mix.
    String id = String.valueOf(++calls);
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Salati\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Waits up to 500 rounds of 10 ms of real time, idling the looper each round, about 5 s in
    // all. A reply only appears once system reads the evaluated fromNative script.
    for (int k = 0; k < 500 && !answers.containsKey(id); k++) { Thread.sleep(10); idle(0); }
    // Returns a pending marker and keeps the id in waiting, so run prints the reply when it
    // arrives.
    if (!answers.containsKey(id)) { waiting.add(id); return new JSONObject().put("callbackId", id).put("pending", true); }
    return answers.get(id);
  }

  /** What a resolved call hands back. */
  public JSONObject data(String method, String options) throws Exception { return call(method, options).getJSONObject("data"); }

  /**
   * A success prints its data, or "resolved" when the data is JSON null. A rejection prints its
   * error message. A pending marker prints as no answer yet.
   */
  static String answer(JSONObject a) {
    if (a.optBoolean("pending")) return "no answer yet (call " + a.optString("callbackId") + ")";
    return a.optBoolean("success") ? "→ " + (a.isNull("data") ? "resolved" : a.opt("data")) : "→ rejected: " + a.optJSONObject("error").optString("message");
  }

  /**
   * Always main's bridge WebView, never front's. Calls therefore reach the page even while another
   * activity is shown.
   */
  WebView webView() { return ((com.getcapacitor.BridgeActivity) main.get()).getBridge().getWebView(); }

  // ── the system ──

  /** Lets the host's clock run on by ms, doing the system's part as it goes. */
  public void idle(long ms) {
    // The end time is fixed first, so time spent handling the system cannot push it further out.
    long end = now() + ms;
    do {
      // Steps of at most 1000 ms, so services, activities and replies are handled along the way,
      // not only at the end. With ms 0, the loop runs exactly one pass without moving the clock.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, Math.max(0, end - now()))));
      system();
    } while (now() < end);
  }

  /** Started services are created and run, stopped ones destroyed, started activities shown, the page's scripts read. */
  void system() {
    // Five rounds let chains settle, such as a service that starts another service or an activity
    // while starting. Work nested deeper waits for the next idle.
    for (int round = 0; round < 5; round++) {
      Intent i;
      while ((i = shadowOf(app).getNextStoppedService()) != null) destroy(i.getComponent().getClassName());
      while ((i = shadowOf(app).getNextStartedService()) != null) startService(i);
      // Services that called stopSelf are destroyed here, because the shadow only records the
      // request.
      for (Service s : new ArrayList<>(services.values())) if (shadowOf(s).isStoppedBySelf()) destroy(s.getClass().getName());
      while ((i = shadowOf(app).getNextStartedActivity()) != null) activity(i);
      // A finished secondary activity is taken through pause, stop and destroy, and the page
      // becomes the front again.
      if (front != main && front.get().isFinishing()) { front.pause().stop().destroy(); front = main; }
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Before launch has built main there is no WebView to read.
    if (main == null) return;
    // Only the last evaluated script is read on each pass. The identity check skips the same
    // String object when it is seen again.
    String js = shadowOf(webView()).getLastEvaluatedJavascript();
    if (js == null || js == lastJs) return;
    lastJs = js;
    // Bridge replies arrive as window.Capacitor.fromNative({...}). DOTALL lets the JSON span
    // several lines.
    Matcher m = Pattern.compile("^window\\.Capacitor\\.fromNative\\((.*)\\)$", Pattern.DOTALL).matcher(js);
    // A script that matches the reply pattern but fails to parse is kept in page instead.
    try { if (m.find()) { JSONObject a = new JSONObject(m.group(1)); answers.put(a.getString("callbackId"), a); } else page.add(js); }
    catch (Exception e) { page.add(js); }
  }

  void startService(Intent i) {
    String cls = i.getComponent().getClassName();
    Service s = services.get(cls);
    try {
      // Each service class is built and created once. Later starts only call onStartCommand on the
      // same instance, as repeated startService calls do.
      if (s == null) services.put(cls, s = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create().get());
    } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    // Every start gets a new startId.
    s.onStartCommand(i, 0, ++starts);
  }

  void destroy(String cls) {
    Service s = services.remove(cls);
    // A class that is not running is ignored, so stopping it does nothing.
    if (s != null) s.onDestroy();
  }

  /** An activity that the app started: this app's own is shown (MainActivity takes it as a new intent), others are listed. */
  void activity(Intent i) {
    // Every started activity is recorded, including other apps' ones that are never shown.
    started.add(describe(i));
    ComponentName cn = i.getComponent();
    if (cn == null) {
      // An implicit intent is resolved through the package manager. If nothing resolves it, it
      // stays only in the list.
      ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
      if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    }
    if (cn == null || !cn.getPackageName().equals(app.getPackageName())) return;
    Class<? extends Activity> cls;
    try { cls = activityClass(cn); } catch (Exception e) { throw new IllegalStateException(e); }
    // An intent for main's own class is delivered through newIntent to the existing instance
    // instead of building a second one.
    if (cls == main.get().getClass()) { main.newIntent(mainIntent = i); front = main; return; }
    // Any other activity of this app is built and set up fresh, and becomes the front.
    front = Robolectric.buildActivity(cls, i).setup();
  }

  /** The activity class behind a component of this app, an alias resolved to its target. */
  Class<? extends Activity> activityClass(ComponentName cn) throws Exception {
    // An activity-alias has targetActivity set. The real class is loaded, since the alias name has
    // no class behind it.
    ActivityInfo ai = app.getPackageManager().getActivityInfo(cn, 0);
    return Class.forName(ai.targetActivity != null ? ai.targetActivity : ai.name).asSubclass(Activity.class);
  }

  /** What a PendingIntent sends goes to the receiver, activity or service that it names. */
  public String send(PendingIntent pi, Intent fillIn) {
    // The saved intent is copied, so fillIn does not change the PendingIntent's own intent.
    Intent i = new Intent(shadowOf(pi).getSavedIntent());
    // With flags 0, fillIn merges extras but sets action, data and the like only where the saved
    // intent has none.
    if (fillIn != null) i.fillIn(fillIn, 0);
    if (shadowOf(pi).isActivity()) activity(i);
    else if (shadowOf(pi).isBroadcast()) receive(i);
    else startService(i);
    idle(0);
    // Returns the short class name, which starts with a dot for classes inside the app's package.
    return i.getComponent() != null ? i.getComponent().getShortClassName() : describe(i);
  }

  void receive(Intent i) {
    // A new receiver instance handles each delivery, with the application as its Context.
    try { ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, i); }
    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
  }

  /** A system broadcast, to this app's receivers whose filters take it. */
  String broadcast(Intent i) {
    StringBuilder out = new StringBuilder();
    // Only receivers of this package are queried. Each gets its own copy of the intent, addressed
    // to its class.
    for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(new Intent(i).setPackage(app.getPackageName()), 0)) {
      receive(new Intent(i).setClassName(ri.activityInfo.packageName, ri.activityInfo.name));
      // The result lists each receiver's simple class name, separated by commas.
      out.append(out.length() == 0 ? "→ " : ", ").append(ri.activityInfo.name.substring(ri.activityInfo.name.lastIndexOf('.') + 1));
    }
    return out.length() == 0 ? "no receiver" : out.toString();
  }

  /** The clock moves to the next alarm set through AlarmManager, which is delivered. */
  public String fire() {
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager.ScheduledAlarm next = null;
    long at = Long.MAX_VALUE;
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
      // Elapsed-realtime alarms are converted to wall time. For example, one set for elapsed 5000
      // when elapsed is now 2000 is due 3000 ms after now. RTC alarms already use wall time.
      boolean elapsed = a.type == AlarmManager.ELAPSED_REALTIME || a.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
      long wall = elapsed ? a.triggerAtTime - SystemClock.elapsedRealtime() + now() : a.triggerAtTime;
      // The strict < keeps the first listed among alarms due at the same moment.
      if (wall < at) { at = wall; next = a; }
    }
    if (next == null) return "no alarm";
    // Cancelled before the clock moves, so the alarm is gone once delivered. Any later alarm is
    // one the app sets while handling this one.
    am.cancel(next.operation);
    // An alarm already past its time fires at once, without moving the clock.
    idle(Math.max(0, at - now()));
    return "fire at " + clock() + " → " + send(next.operation, null);
  }

  /** A reboot: what it ends goes first (the app's services, notifications, alarms and the PendingIntents that it handed
   *  to others), then BOOT_COMPLETED. The page stays open, as when the user opens the app again. */
  public String boot() {
    // Each running service gets onDestroy before notifications and alarms are cleared.
    for (String s : new ArrayList<>(services.keySet())) destroy(s);
    nm().cancelAll();
    ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
    // After the reset, getBroadcast with FLAG_NO_CREATE, as used in motion, finds nothing until
    // the app registers again.
    ShadowPendingIntent.reset();
    return broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
  }

  /** The system stops a running service of the app, named by its short class name. */
  public String stop(String name) {
    // The name is appended to the app's package name. For example, "stop TrackService" looks up
    // that package plus ".TrackService".
    String cls = app.getPackageName() + "." + name;
    if (!services.containsKey(cls)) return name + " is not running";
    destroy(cls);
    return "stopped " + name;
  }

  /** The user swipes the app away from the recent apps: each running service hears that its task was removed. */
  public String recents() {
    StringBuilder out = new StringBuilder("task removed");
    // Services are only told through onTaskRemoved, with main's last intent, and none is destroyed
    // here.
    for (Service s : new ArrayList<>(services.values())) { s.onTaskRemoved(mainIntent); out.append(", told ").append(s.getClass().getSimpleName()); }
    idle(0);
    return out.toString();
  }

  UsageStatsManager usage() { return (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE); }

  /** An app comes to the front now and the one that was in front goes to the back, in the system's usage events. */
  public String bringToFront(String pkg) {
    // The previous front app gets a PAUSED event and the new one a RESUMED event at the same
    // instant, so usage queries see a single switch.
    if (frontApp != null) shadowOf(usage()).addEvent(frontApp, now(), UsageEvents.Event.ACTIVITY_PAUSED);
    shadowOf(usage()).addEvent(frontApp = pkg, now(), UsageEvents.Event.ACTIVITY_RESUMED);
    String at = clock();
    idle(1000); // the switch takes a moment: what comes next is later than the event
    return pkg + " in front at " + at;
  }

  /** The screen turns on or off: the power manager, the usage event that the system records, the broadcast. */
  public String screen(boolean on) {
    // Keeps three views of the screen in step: isInteractive, a usage event under the "android"
    // package, and a broadcast for receivers registered at run time.
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    shadowOf(usage()).addEvent("android", now(), on ? UsageEvents.Event.SCREEN_INTERACTIVE : UsageEvents.Event.SCREEN_NON_INTERACTIVE);
    app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    idle(0);
    return "screen " + (on ? "on" : "off") + " at " + clock();
  }

  /** Another app inserts a row into a content provider: the URI, then key=value pairs. */
  public String insert(List<String> w) {
    ContentValues v = new ContentValues();
    // Every value is stored as a String. A pair without "=" throws, because indexOf returns -1.
    for (String kv : w.subList(1, w.size())) v.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
    // Prints the inserted row's URI, or null if the provider returns none.
    return "inserted " + app.getContentResolver().insert(Uri.parse(w.get(0)), v);
  }

  /** An uncaught exception ends a thread of the app; the runtime hands it to the default handler. */
  public String crash(String text) throws InterruptedException {
    // The exception escapes the new thread uncaught, so the default uncaught-exception handler
    // runs. join waits for it before the command returns.
    Thread t = new Thread(() -> { throw new RuntimeException(text); });
    t.start();
    t.join();
    return "crashed: " + text;
  }

  String intent(List<String> w) {
    Intent i;
    // "view URI" opens a link and "nfc [URI]" delivers an NDEF discovery. Any other first word
    // sends text, as in intent send "hello there" Title.
    if (w.get(0).equals("view")) i = new Intent(Intent.ACTION_VIEW, Uri.parse(w.get(1)));
    else if (w.get(0).equals("nfc")) i = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, w.size() > 1 ? Uri.parse(w.get(1)) : null);
    else {
      i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, w.get(1));
      if (w.size() > 2) i.putExtra(Intent.EXTRA_SUBJECT, w.get(2));
    }
    // Delivered to the existing main through newIntent, and main comes to the front.
    main.newIntent(mainIntent = i);
    front = main;
    return "MainActivity got " + describe(i);
  }

  /** The location provider's fix. */
  public String fix(double lat, double lng, float acc) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(acc);
    // The time comes from the host clock, so the fix lands in that day's track file. The
    // elapsed-realtime stamp gives its age to code that checks freshness.
    l.setTime(now());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    // Delivered to every listener registered with the LocationManager shadow, such as
    // TrackService.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    idle(0);
    return "fix " + lat + "," + lng + " ±" + acc + " m at " + clock();
  }

  /** Play services' activity transition, filled into the PendingIntent that MotionReceiver.register handed it. */
  public String motion(String kind, String transition) {
    // Any unknown kind counts as still.
    int type = kind.equals("car") ? DetectedActivity.IN_VEHICLE : kind.equals("bike") ? DetectedActivity.ON_BICYCLE
        : kind.equals("walk") ? DetectedActivity.WALKING : kind.equals("run") ? DetectedActivity.RUNNING : DetectedActivity.STILL;
    // FLAG_NO_CREATE looks up the PendingIntent the app registered for MotionReceiver with this
    // request code, without creating one. null means the app never registered or a boot cleared
    // it.
    PendingIntent pi = PendingIntent.getBroadcast(app, 4711, new Intent(app, MotionReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    if (pi == null) return "no motion updates registered";
    Intent fill = new Intent();
    // Serialized into the extra Play services uses, so the receiver can read the result back.
    // Transition 0 is enter and 1 is exit.
    SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(List.of(new ActivityTransitionEvent(
        type, transition.equals("enter") ? 0 : 1, SystemClock.elapsedRealtimeNanos()))),
        fill, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
    return "→ " + send(pi, fill);
  }

  /** The answer of the activity that the app started for a result. */
  public String result(boolean ok, String text) {
    ShadowActivity sa = shadowOf(main.get());
    // Only main's requests are answered, the next queued one first.
    ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
    if (r == null) return "no activity waits for a result";
    // the screen-capture consent answers with the system's projection token
    boolean consent = r.intent.getComponent() != null && r.intent.getComponent().equals(((MediaProjectionManager)
        app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent().getComponent());
    // For the consent, a fresh token is kept in token and its Intent becomes the data. Any other
    // request gets an empty Intent.
    Intent data = consent ? (token = new projection.ProjectionTokenStub()).data() : new Intent();
    // Text is added as speech-recognizer results, so "result ok hello" answers a voice request.
    if (text != null) data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(text)));
    // A cancel sends no data at all.
    sa.receiveResult(r.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? data : null);
    idle(0);
    return "result " + (ok ? "ok" : "cancel") + " to " + describe(r.intent);
  }

  /** The device has NFC, switched on or off. */
  public String nfc(boolean on) {
    // Sets both the shadow's hardware flag and the package feature, so either check finds NFC.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    // a device has its NFC from boot: the NFC service that the launch made without it gets its adapter
    NfcManager m = (NfcManager) app.getSystemService(Context.NFC_SERVICE);
    if (m.getDefaultAdapter() == null) ReflectionHelpers.setField(m, "mAdapter", NfcAdapter.getNfcAdapter(app));
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
    return "nfc " + (on ? "on" : "off");
  }

  /** A tag held to the phone: the writable stand-in, or Robolectric's blank mock tag with no technology. */
  public String tag(boolean blank) {
    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
    // Only a reader-mode session that the app has started receives tags.
    if (nfc == null || !shadowOf(nfc).isInReaderMode()) return "nothing waits for a tag";
    // written is cleared first, so the reply shows only what this hold wrote.
    tag.written = null;
    shadowOf(nfc).dispatchTagDiscovered(blank ? ShadowNfcAdapter.createMockTag() : tag.tag());
    idle(0);
    // Reports the first written record as a URI.
    return blank ? "blank tag held" : "tag holds " + (tag.written == null ? "nothing" : tag.written.getRecords()[0].toUri());
  }

  /** What the user grants in the system's settings. */
  public String grant(String what) {
    String pkg = app.getPackageName();
    switch (what) {
      case "overlay": ShadowSettings.setCanDrawOverlays(true); break;
      // Moves usage access from MODE_DEFAULT, which launch set, to MODE_ALLOWED.
      case "usage": shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
          .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED); break;
      case "dnd": shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true); break;
      case "alarms": ShadowAlarmManager.setCanScheduleExactAlarms(true); break;
      case "battery": shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true); break;
      case "install": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); break;
      case "calendar": shadowOf(app).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"); break;
      case "location": shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"); break;
      case "motion": shadowOf(app).grantPermissions("android.permission.ACTIVITY_RECOGNITION"); break;
      case "mic": shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO"); break;
      // Any other name becomes a permission: "camera" becomes android.permission.CAMERA, and a
      // dotted name is used as given.
      default: shadowOf(app).grantPermissions(what.contains(".") ? what : "android.permission." + what.toUpperCase());
    }
    return "granted " + what;
  }

  /** An installed launcher app. */
  public String app(String pkg, String label) {
    // The package, plus a .Main activity with a MAIN/LAUNCHER filter, makes the app show up in
    // launcher queries under the label.
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    p.applicationInfo = new ApplicationInfo();
    p.applicationInfo.packageName = pkg;
    p.applicationInfo.nonLocalizedLabel = label;
    shadowOf(app.getPackageManager()).installPackage(p);
    ComponentName cn = new ComponentName(pkg, pkg + ".Main");
    // An existing activity is kept, so installing the same package again only updates its labels.
    ActivityInfo a = shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
    a.nonLocalizedLabel = label;
    a.applicationInfo = p.applicationInfo;
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
    return "installed " + pkg + " (" + label + ")";
  }

  /** A writable, visible calendar account on the device, kept by the provider stand-in. */
  public String calendar(String name) {
    // The name fills the account, display and owner fields. Owner access and VISIBLE 1 make the
    // calendar count as writable and shown.
    ContentValues v = new ContentValues();
    v.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
    v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
    v.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
    v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
    v.put(CalendarContract.Calendars.VISIBLE, 1);
    return "calendar " + app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
  }

  // ── what the user sees and taps ──

  public String show() {
    // Lists each notification with its title, text and action titles, then visible overlay texts,
    // the front screen, and activities started since the last show.
    StringBuilder o = new StringBuilder("clock " + clock());
    for (StatusBarNotification s : nm().getActiveNotifications()) {
      Bundle x = s.getNotification().extras;
      o.append("\nnotification ").append(s.getId()).append(": ").append(x.getCharSequence(Notification.EXTRA_TITLE))
          .append(" · ").append(x.getCharSequence(Notification.EXTRA_TEXT));
      if (s.getNotification().actions != null) for (Notification.Action a : s.getNotification().actions) o.append(" [").append(a.title).append("]");
    }
    for (View v : overlays()) o.append("\noverlay: ").append(String.join(" | ", texts(v, new ArrayList<>())));
    o.append("\nscreen ").append(front.get().getClass().getSimpleName()).append(": ");
    // The page is not read as text: for main only the last intent is printed, and for other
    // activities the visible texts of their window.
    o.append(front == main ? "the page, last intent " + describe(mainIntent)
        : String.join(" | ", texts(front.get().getWindow().getDecorView(), new ArrayList<>())));
    for (String s : started) o.append("\nstarted ").append(s);
    // Cleared so each started activity is reported only once.
    started.clear();
    return o.toString();
  }

  /** A tap on the view showing that text, or a press held for ms: the topmost overlay first, then the front activity. */
  public String tap(String text, long ms) {
    // The first match wins, searching overlays before the activity, as find orders them.
    View v = find(text);
    if (v == null) return "nothing shows " + text;
    touch(v, ms);
    return (ms > 0 ? "pressed " : "tapped ") + text;
  }

  /** The view showing that text, or null. */
  public View find(String text) {
    List<View> roots = overlays();
    // Reversed so the last added overlay, the topmost one, is searched first and the front
    // activity last.
    java.util.Collections.reverse(roots);
    roots.add(front.get().getWindow().getDecorView());
    for (View r : roots) { View v = find(r, text); if (v != null) return v; }
    return null;
  }

  /** Down, held for ms, and up: the click of the first view up the tree that takes clicks or touches. */
  public void touch(View v, long ms) {
    // Walks up from the view through its parents until one handles a click or the down event.
    for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      // A click listener is preferred over touch dispatch, and performClick ignores any press
      // duration.
      if (v.hasOnClickListeners()) { v.performClick(); idle(0); return; }
      long t = SystemClock.uptimeMillis();
      // A view that accepts the DOWN gets the matching UP after ms of host time, so a 1000 ms
      // press gives long-press handlers time to run.
      if (v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, -1, -1, 0))) {
        idle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, -1, -1, 0));
        idle(0);
        return;
      }
    }
  }

  /** The user swipes a notification away: it goes, and its delete intent is sent. */
  public String swipe(int id) {
    Notification n = shadowOf(nm()).getNotification(id);
    if (n == null) return "no notification " + id;
    // Cancelled before the delete intent is sent, so its receiver, such as StatusWatch, finds the
    // card already gone.
    nm().cancel(id);
    return "swiped notification " + id + (n.deleteIntent != null ? " → " + send(n.deleteIntent, null) : "");
  }

  public String tapNotification(int id, String action) {
    NotificationManager nm = nm();
    Notification n = shadowOf(nm).getNotification(id);
    if (n == null) return "no notification " + id;
    PendingIntent pi = n.contentIntent;
    if (action != null) {
      pi = null;
      // Action buttons are matched by exact title. Tapping an action leaves the notification in
      // place.
      for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) if (a.title.toString().equals(action)) pi = a.actionIntent;
      if (pi == null) return "notification " + id + " has no action " + action;
    } else if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(id);
    return "tapped notification " + id + " → " + send(pi, null);
  }

  // ── helpers ──

  NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

  List<View> overlays() {
    List<View> out = new ArrayList<>();
    // Counts only windows of type APPLICATION_OVERLAY, leaving out activity windows and all
    // others.
    for (View v : WindowManagerGlobal.getInstance().getWindowViews())
      if (v.getLayoutParams() instanceof WindowManager.LayoutParams
          && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) out.add(v);
    return out;
  }

  static List<String> texts(View v, List<String> out) {
    // Hidden views are skipped together with all their children. Empty TextViews add nothing.
    if (v.getVisibility() != View.VISIBLE) return out;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), out);
    return out;
  }

  static View find(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return null;
    // Matches the whole trimmed text. The search is depth first and returns the first match in
    // child order.
    if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
    if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
      View f = find(((ViewGroup) v).getChildAt(k), text);
      if (f != null) return f;
    }
    return null;
  }

  static String describe(Intent i) {
    // Prints the action (null shows as "null"), then data, type, the target class or else the
    // package, and extras sorted by key. A nested Intent is described inside braces, e.g.
    // "android.intent.action.SEND type=text/plain android.intent.extra.TEXT=hi".
    StringBuilder o = new StringBuilder(String.valueOf(i.getAction()));
    if (i.getData() != null) o.append(" ").append(i.getData());
    if (i.getType() != null) o.append(" type=").append(i.getType());
    if (i.getComponent() != null) o.append(" to ").append(i.getComponent().getClassName());
    else if (i.getPackage() != null) o.append(" pkg=").append(i.getPackage());
    if (i.getExtras() != null) for (String k : new java.util.TreeSet<>(i.getExtras().keySet())) {
      Object x = i.getExtras().get(k);
      o.append(" ").append(k).append("=").append(x instanceof Intent ? "{" + describe((Intent) x) + "}" : x);
    }
    return o.toString();
  }

  static List<String> words(String s) {
    List<String> out = new ArrayList<>();
    // a "b c" d="e f" gives a, b c and d=e f. Quote marks are removed and spaces inside them are
    // kept.
    Matcher m = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(s); // quotes keep spaces, around a word or a value
    while (m.find()) out.add(m.group().replace("\"", ""));
    return out;
  }

  /** The host's clock, which the app's code reads. */
  public static long now() { return ShadowSystem.currentTimeMillis(); }

  static String clock() {
    // Local time to the second in the default time zone, followed by the raw millisecond value in
    // parentheses.
    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(now())) + " (" + now() + ")";
  }
}
