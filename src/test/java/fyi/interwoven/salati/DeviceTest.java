/*
 * Checks the device services the page reaches: do-not-disturb with its timed switch-off, app-usage
 * and screen-on spans, and the launcher icon choice. It also covers settings pages and their
 * fallbacks, the clock app, lock-screen and pinning flags, and downloading and installing an
 * update. Sharing, NFC tag writing, screen recording, redirects, speech input and what a boot
 * restores are tested too. Most tests launch, make one call, and compare either the call's answer
 * or the started intents, which opened() reduces to one action-and-data line each. Tests that
 * fetch over HTTP start the loopback server first, and stopServer shuts it after the test.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Jobs 15, 16 and 18 to 28: the device's settings and services that the page reaches. */
public class DeviceTest extends Jobs {
  /**
   * Set only by serve(), so stopServer has nothing to stop in tests that never fetch.
   */
  HttpServer server;
  /**
   * Counts every request the server answers, which shows whether a download was repeated or
   * reused.
   */
  final AtomicInteger hits = new AtomicInteger();

  /** A loopback server: /rN redirects to /r(N-1), /r1 to /final, /bad to a closed port; the rest is a small file. */
  String serve() throws Exception {
    // Port 0 lets the system choose a free port, which is read back into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", x -> {
      String p = x.getRequestURI().getPath();
      hits.incrementAndGet();
      if (p.startsWith("/r") || p.equals("/bad")) {
        // For /rN the number after the two-character prefix is N; /bad becomes -1.
        int k = p.equals("/bad") ? -1 : Integer.parseInt(p.substring(2));
        // k > 1 gives a relative Location r(k-1), resolved against the current path. So /r3 goes
        // to /r2, then /r1, then the absolute /final. /bad points at port 1 on loopback.
        x.getResponseHeaders().set("Location", k < 0 ? "http://127.0.0.1:1/x" : k > 1 ? "r" + (k - 1) : base + "/final");
        // Length -1 sends the redirect with no body.
        x.sendResponseHeaders(302, -1);
      } else {
        // The body names the requested path, so a saved file shows which URL was fetched.
        byte[] b = ("apk " + p).getBytes();
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
      }
      x.close();
    });
    server.start();
    return base;
  }

  @After public void stopServer() { if (server != null) server.stop(0); }

  /**
   * Returns the error message of a call that is expected to fail.
   */
  String error(String method, String options) throws Exception { return h.call(method, options).getJSONObject("error").getString("message"); }

  @Test public void doNotDisturb() throws Exception {
    h.launch(null);
    NotificationManager nm = nm();
    assertFalse(data("dndAccess", "{}").getBoolean("granted"));
    // Without DND access, setDnd answers ok false, and the channels are the plain ids without DND
    // exemption.
    assertFalse(data("setDnd", "{\"on\":true}").getBoolean("ok"));
    assertEquals("{\"exempt\":false,\"adhan\":\"salati_adhan\",\"nudge\":\"salati_nudge\"}", data("dndChannels", "{}").toString());
    h.run("grant dnd");
    // The filter in place before turning on, ALARMS here, is what later comes back. Turning on
    // switches to PRIORITY.
    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
    assertTrue(data("setDnd", "{\"on\":true,\"autoOffMin\":30}").getBoolean("ok"));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    // A second on while already on neither drops the pending auto-off nor replaces the saved
    // ALARMS, which firing DndOffReceiver restores.
    h.run("call setDnd {\"on\":true}");
    assertTrue(h.run("fire").endsWith(".DndOffReceiver"));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
    // off restores at once and drops the auto-off; a priority or unknown filter before gives all
    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    h.run("call setDnd {\"on\":true,\"autoOffMin\":30}");
    // The filter before was PRIORITY, so turning off gives ALL rather than PRIORITY again.
    h.run("call setDnd {\"on\":false}");
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    assertNull(alarm(DndOffReceiver.class));
    // Marks pray mode active with UNKNOWN as the saved filter; the receiver then also restores
    // ALL.
    prefs("salati_native").edit().putBoolean("prayModeActive", true).putInt("prevFilter", NotificationManager.INTERRUPTION_FILTER_UNKNOWN).commit();
    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
    h.receive(new Intent(h.app, DndOffReceiver.class));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    // With access granted, the channels are the _x ids, and both can bypass DND.
    assertEquals("{\"exempt\":true,\"adhan\":\"salati_adhan_x\",\"nudge\":\"salati_nudge_x\"}", data("dndChannels", "{}").toString());
    assertTrue(nm.getNotificationChannel("salati_adhan_x").canBypassDnd() && nm.getNotificationChannel("salati_nudge_x").canBypassDnd());
  }

  @Test public void usageAndScreenTimes() throws Exception {
    h.launch(null);
    // t is now and m one minute in milliseconds; every event time below is t minus some minutes.
    long t = now(), m = 60000;
    // Without usage access, usage fails, while screenTimes answers ok false with no spans.
    assertEquals("no usage access", error("usage", "{}"));
    assertEquals("{\"on\":true,\"ok\":false,\"spans\":[]}", data("screenTimes", "{}").toString());
    h.run("grant usage");
    h.run("app org.example.reader Reader");
    h.run("app org.example.home Home");
    IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
    home.addCategory(Intent.CATEGORY_HOME);
    shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.home", "org.example.home.Main"), home);
    ShadowUsageStatsManager u = shadowOf((UsageStatsManager) h.app.getSystemService(Context.USAGE_STATS_SERVICE));
    // Each row is package, minutes before t, and event type. The home app, this app, systemui and
    // the 18-second org.example.quick use (3 − 2.7 minutes) all end up missing from usage.
    for (Object[] e : new Object[][]{{"org.example.reader", 30, 1}, {"org.example.reader", 10, 2}, {"org.example.home", 50, 1}, {"org.example.home", 40, 2},
        {h.app.getPackageName(), 9, 1}, {h.app.getPackageName(), 1, 23}, {"com.android.systemui", 20, 1}, {"com.android.systemui", 2, 2},
        {"org.example.quick", 3, 1}, {"org.example.quick", 2.7, 2}, {"org.example.chat", 5, 1},
        {"", 100, UsageEvents.Event.SCREEN_NON_INTERACTIVE}, {"", 60, UsageEvents.Event.SCREEN_INTERACTIVE},
        {"", 50, UsageEvents.Event.SCREEN_NON_INTERACTIVE}, {"", 10, UsageEvents.Event.SCREEN_INTERACTIVE}})
      u.addEvent((String) e[0], t - (long) (((Number) e[1]).doubleValue() * m), (Integer) e[2]);
    // reader counts 30 − 10 = 20 minutes. chat opened 5 minutes ago with no close, so it runs to t
    // for 5. chat has no registered app, so its package doubles as label.
    assertEquals("{\"apps\":[{\"pkg\":\"org.example.reader\",\"label\":\"Reader\",\"minutes\":20},{\"pkg\":\"org.example.chat\",\"label\":\"org.example.chat\",\"minutes\":5}]}",
        data("usage", obj("since", t - 60 * m, "until", t).toString()).toString());
    // The screen was on at the window start, so the first span runs t−120 to t−100. Then come t−60
    // to t−50 and t−10 to t, which is still open at until.
    assertEquals("{\"on\":true,\"ok\":true,\"spans\":[{\"on\":" + (t - 120 * m) + ",\"off\":" + (t - 100 * m) + "},{\"on\":" + (t - 60 * m) + ",\"off\":"
        + (t - 50 * m) + "},{\"on\":" + (t - 10 * m) + ",\"off\":" + t + "}]}", data("screenTimes", obj("since", t - 120 * m, "until", t).toString()).toString());
  }

  @Test public void launcherIcon() throws Exception {
    h.launch(null);
    PackageManager pm = h.app.getPackageManager();
    // female disables LauncherMale and makes LauncherFemale the launch activity; an empty variant
    // goes back to male.
    h.run("call setIcon {\"variant\":\"female\"}");
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(h.app, "fyi.interwoven.salati.LauncherMale")));
    assertEquals("fyi.interwoven.salati.LauncherFemale", pm.getLaunchIntentForPackage(h.app.getPackageName()).getComponent().getClassName());
    h.run("call setIcon {}");
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(h.app, "fyi.interwoven.salati.LauncherFemale")));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(h.app, "fyi.interwoven.salati.LauncherMale")));
  }

  String opened(String... methods) throws Exception {
    for (String m : methods) h.run("call " + m + " {}");
    // Keeps only the started lines of the shown log, strips that prefix and the settings fragment
    // extras, and leaves one line per started intent in order.
    return h.show().replaceAll("(?m)^(?!started ).*\\n?", "").replace("started ", "").replace(" :settings:fragment_args_key=fyi.interwoven.salati", "")
        .replaceAll(" :settings:show_fragment_args=Bundle\\[\\{[^}]*\\}\\]", "").trim();
  }

  @Test public void settingsPages() throws Exception {
    h.launch(null);
    String pkg = " package:fyi.interwoven.salati";
    // One started intent per call, in call order. Zen settings open without the package.
    assertEquals(String.join("\n", "android.settings.APPLICATION_DETAILS_SETTINGS" + pkg, "android.settings.action.MANAGE_OVERLAY_PERMISSION" + pkg,
        "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT" + pkg, "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" + pkg,
        "android.settings.USAGE_ACCESS_SETTINGS" + pkg, "android.settings.NOTIFICATION_POLICY_ACCESS_DETAIL_SETTINGS" + pkg, "android.settings.ZEN_MODE_SETTINGS"),
        opened("openAppSettings", "openOverlaySettings", "openFullScreenSettings", "askBattery", "openUsageSettings", "openDndSettings", "openZenSettings"));
    assertFalse(data("overlayAccess", "{}").getBoolean("granted"));
    h.run("grant overlay");
    assertTrue(data("overlayAccess", "{}").getBoolean("granted"));
    // where the first page is missing, its fallback
    shadowOf(h.app).checkActivities(true);
    for (Intent i : new Intent[]{new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:fyi.interwoven.salati")),
        new Intent("android.settings.USAGE_ACCESS_SETTINGS"), new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS")}) {
      ResolveInfo ri = new ResolveInfo();
      ri.activityInfo = new android.content.pm.ActivityInfo();
      ri.activityInfo.packageName = "com.android.settings";
      ri.activityInfo.name = "com.android.settings.Settings";
      shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(i, ri);
    }
    // Full screen and battery fall back to app details. Usage resolves as it is. DND and zen both
    // fall back to the general policy access page.
    assertEquals(String.join("\n", "android.settings.APPLICATION_DETAILS_SETTINGS" + pkg, "android.settings.APPLICATION_DETAILS_SETTINGS" + pkg,
        "android.settings.USAGE_ACCESS_SETTINGS", "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"),
        opened("openFullScreenSettings", "askBattery", "openUsageSettings", "openDndSettings", "openZenSettings"));
  }

  @Test public void clockApp() throws Exception {
    h.launch(null);
    h.run("call setAlarm {\"hour\":4,\"minute\":55,\"label\":\"الفجر\"}");
    h.run("call showAlarms {}");
    // setAlarm passes hour, minutes and label with SKIP_UI false. opened() with no methods just
    // reads what the two calls already started.
    assertEquals("android.intent.action.SET_ALARM android.intent.extra.alarm.HOUR=4 android.intent.extra.alarm.MESSAGE=الفجر "
        + "android.intent.extra.alarm.MINUTES=55 android.intent.extra.alarm.SKIP_UI=false\nandroid.intent.action.SHOW_ALARMS", opened());
    // Once no activity resolves, both clock calls fail with no clock app.
    shadowOf(h.app).checkActivities(true);
    assertEquals("no clock app", error("setAlarm", "{}"));
    assertEquals("no clock app", error("showAlarms", "{}"));
  }

  @Test public void screenOnAndPinned() throws Exception {
    h.launch(null);
    h.run("app org.example.maps Maps");
    android.app.Activity a = h.main.get();
    // showOnLock and keepAwake each set their flags with on true and clear them with empty
    // options.
    h.run("call showOnLock {\"on\":true}");
    h.run("call keepAwake {\"on\":true}");
    assertTrue(shadowOf(a).getShowWhenLocked() && shadowOf(a).getTurnScreenOn());
    assertTrue(shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    h.run("call showOnLock {}");
    h.run("call keepAwake {}");
    assertFalse(shadowOf(a).getShowWhenLocked() || shadowOf(a).getTurnScreenOn());
    assertFalse(shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    // keepHere starts lock task and keeps the screen on; keepHereOpen with emergency leaves lock
    // task.
    h.run("call keepHere {\"on\":true}");
    assertTrue(shadowOf(a).isLockTask() && shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    h.run("call keepHereOpen {\"what\":\"emergency\"}");
    assertFalse(shadowOf(a).isLockTask());
    h.run("call keepHere {\"on\":true}");
    // keepHere with empty options ends both lock task and the keep-on flag.
    h.run("call keepHere {}");
    assertFalse(shadowOf(a).isLockTask() || shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    h.run("call keepHereOpen {}");
    h.run("call keepHereOpen {\"what\":\"org.example.maps\"}");
    h.run("call keepHereOpen {\"what\":\"org.example.none\"}");
    // Emergency dials tel:123, empty opens a plain dialer, and an installed package starts its
    // main activity. An unknown package starts nothing.
    assertEquals("android.intent.action.DIAL tel:123\nandroid.intent.action.DIAL\nandroid.intent.action.MAIN to org.example.maps.Main", opened());
  }

  @Test public void updateDownloadsAndInstalls() throws Exception {
    String base = serve();
    h.launch(null);
    // Even without install permission the file is downloaded, with the space in the name made an
    // underscore, and the answer asks for permission.
    assertEquals("{\"ok\":false,\"needsPermission\":true}", data("installUpdate", obj("url", base + "/a.apk", "name", "u 1.apk").toString()).toString());
    File dir = new File(h.app.getCacheDir(), "updates");
    assertEquals("apk /a.apk", Files.readString(new File(dir, "u_1.apk").toPath()));
    h.run("grant install");
    assertTrue(data("installUpdate", obj("url", base + "/a.apk", "name", "u 1.apk").toString()).getBoolean("ok"));
    // The same URL and name again leaves hits at 1, so the cached file is reused rather than
    // fetched again.
    assertEquals(1, hits.get());
    // The first call opened unknown-sources settings, the second the installer through the file
    // provider.
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:fyi.interwoven.salati\nandroid.intent.action.INSTALL_PACKAGE "
        + "content://fyi.interwoven.salati.fileprovider/cache/updates/u_1.apk type=application/vnd.android.package-archive", opened());
    // A new update is fetched, and the previous file is removed, leaving only v.apk in the folder.
    assertTrue(data("installUpdate", obj("url", base + "/b.apk", "name", "v.apk").toString()).getBoolean("ok"));
    assertEquals(2, hits.get());
    assertEquals("[v.apk]", java.util.Arrays.toString(dir.list()));
  }

  @Test public void sharing() throws Exception {
    h.launch(null);
    File rec = new File(h.app.getFilesDir(), "recordings/r.mp4");
    rec.getParentFile().mkdirs();
    Files.writeString(rec.toPath(), "mp4");
    // shareFile writes the text into a cache file of that name and shares it by provider URI.
    h.run("call shareFile {\"name\":\"b.json\",\"text\":\"{}\"}");
    h.run("call shareText {\"text\":\"hi\"}");
    h.run("call shareApp {}");
    h.run("call shareRecording " + obj("path", rec.getPath(), "note", "n", "subject", "s"));
    // A recording path that does not exist falls back to sharing the subject and note as plain
    // text.
    h.run("call shareRecording " + obj("path", rec.getPath() + "x", "note", "n", "subject", "s"));
    String c = "android.intent.action.CHOOSER android.intent.extra.INTENT={android.intent.action.SEND type=", f = " android.intent.extra.STREAM=content://fyi.interwoven.salati.fileprovider/";
    assertEquals(String.join("\n", c + "application/json" + f + "cache/b.json} android.intent.extra.TITLE=صلاتي",
        c + "text/plain android.intent.extra.TEXT=hi} android.intent.extra.TITLE=صلاتي",
        c + "application/vnd.android.package-archive" + f + "cache/salati.apk android.intent.extra.TEXT=صلاتي} android.intent.extra.TITLE=صلاتي",
        c + "video/mp4" + f + "recordings/r.mp4 android.intent.extra.SUBJECT=s android.intent.extra.TEXT=n} android.intent.extra.TITLE=ابعت التسجيل",
        c + "text/plain android.intent.extra.SUBJECT=s android.intent.extra.TEXT=n} android.intent.extra.TITLE=ابعت التسجيل"), opened());
    // The shared cache file holds exactly the given text.
    assertEquals("{}", Files.readString(new File(h.app.getCacheDir(), "b.json").toPath()));
  }

  @Test public void noNfc() throws Exception {
    h.launch(null);
    // With NFC neither turned on nor off, writeTag fails with no nfc.
    assertEquals("no nfc", error("writeTag", "{}"));
  }

  @Test public void nfcTag() throws Exception {
    h.launch(null);
    h.run("nfc off");
    assertEquals("nfc off", error("writeTag", "{}"));
    h.run("nfc on");
    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(h.app);
    // writeTag answers later through its callback id, with reader mode on while it waits for a
    // tag.
    String id = h.call("writeTag", "{\"url\":\"salati://tag?id=wudu\"}").getString("callbackId");
    assertTrue(shadowOf(nfc).isInReaderMode());
    h.run("tag");
    assertEquals("{\"ok\":true}", h.answers.get(id).getJSONObject("data").toString());
    assertEquals("salati://tag?id=wudu", h.tag.written.getRecords()[0].toUri().toString());
    assertFalse(shadowOf(nfc).isInReaderMode());
    id = h.call("writeTag", "{}").getString("callbackId");
    // A blank tag answers not writable.
    h.run("tag blank");
    assertEquals("{\"ok\":false,\"error\":\"not writable\"}", h.answers.get(id).getJSONObject("data").toString());
    id = h.call("writeTag", "{}").getString("callbackId");
    // With no tag for 60 s, the call answers timeout and reader mode is turned off.
    h.idle(60000);
    assertEquals("{\"ok\":false,\"error\":\"timeout\"}", h.answers.get(id).getJSONObject("data").toString());
    assertFalse(shadowOf(nfc).isInReaderMode());
  }

  @Test public void screenRecording() throws Exception {
    h.launch(null);
    String id = h.call("startRecord", "{}").getString("callbackId");
    // A cancelled capture consent answers ok false and starts no service; an accepted one starts
    // ScreenRecordService.
    h.run("result cancel");
    assertFalse(h.answers.get(id).getJSONObject("data").getBoolean("ok"));
    assertFalse(h.services.containsKey(ScreenRecordService.class.getName()));
    id = h.call("startRecord", "{}").getString("callbackId");
    h.run("result ok");
    assertTrue(h.answers.get(id).getJSONObject("data").getBoolean("ok"));
    assertTrue(h.services.containsKey(ScreenRecordService.class.getName()));
    org.json.JSONObject state = data("recordState", "{}");
    assertTrue(state.getBoolean("on"));
    // The recording file is placed directly under files/recordings.
    assertEquals(new File(h.app.getFilesDir(), "recordings").getPath(), new File(state.getString("path")).getParent());
    // stopRecord returns the same path with an empty err, clears the saved on flag, stops the
    // service and ends the projection.
    assertEquals(obj("path", state.getString("path"), "err", "").toString(), data("stopRecord", "{}").toString());
    assertFalse(prefs("salati_record").getBoolean("on", true));
    assertFalse(h.services.containsKey(ScreenRecordService.class.getName()));
    assertFalse(h.token.projecting());
  }

  @Test public void assistant() throws Exception {
    String base = serve();
    h.launch(null);
    // /r3 follows three redirects to /final.
    assertEquals(base + "/final", data("resolveUrl", obj("url", base + "/r3").toString()).getString("url"));
    // From /r9 the answer is /r3, six redirects along, so longer chains stop there and return the
    // last Location.
    assertEquals(base + "/r3", data("resolveUrl", obj("url", base + "/r9").toString()).getString("url"));
    // The redirect to a closed port is returned as the final URL.
    assertEquals("http://127.0.0.1:1/x", data("resolveUrl", obj("url", base + "/bad").toString()).getString("url"));
    String id = h.call("listen", "{}").getString("callbackId");
    // Accepted speech comes back as text, and a cancel gives empty text.
    h.run("result ok مرحبا");
    assertEquals("مرحبا", h.answers.get(id).getJSONObject("data").getString("text"));
    id = h.call("listen", "{}").getString("callbackId");
    h.run("result cancel");
    assertEquals("", h.answers.get(id).getJSONObject("data").getString("text"));
    // geo links first open with any app and then with the maps package once it is installed. Other
    // URLs open plainly, and a missing url fails.
    h.run("call openUrl {\"url\":\"geo:30,31\"}");
    h.run("app com.google.android.apps.maps Maps");
    h.run("call openUrl {\"url\":\"geo:30,31\"}");
    h.run("call openUrl {\"url\":\"https://example.org/maps\"}");
    assertEquals("no url", error("openUrl", "{}"));
    assertEquals("android.speech.action.RECOGNIZE_SPEECH android.speech.extra.LANGUAGE=ar-EG android.speech.extra.LANGUAGE_MODEL=free_form android.speech.extra.PROMPT=قول\n"
        .repeat(2) + "android.intent.action.VIEW geo:30,31\nandroid.intent.action.VIEW geo:30,31 pkg=com.google.android.apps.maps\nandroid.intent.action.VIEW https://example.org/maps", opened());
  }

  @Test public void bootBringsBackWhatWasOn() throws Exception {
    h.launch(null);
    long n = now();
    // With nothing switched on, boot starts no status service, and motion events are refused.
    h.run("boot");
    assertFalse(h.services.containsKey(StatusService.class.getName()));
    assertTrue(h.motion("car", "enter").startsWith("no motion"));
    // Status entries, an alert item and the motion grant are what boot later brings back.
    h.run("call setStatus {\"entries\":[]}");
    h.run("call setAlerts " + obj("items", new org.json.JSONArray().put(obj("at", n + 60000))));
    h.run("grant motion");
    // Boot then reaches BootReceiver, restarts StatusService, re-arms the alert and lets motion
    // through.
    assertEquals("→ BootReceiver", h.run("boot"));
    assertTrue(h.services.containsKey(StatusService.class.getName()));
    assertEquals(n + 60000, alarm(PrayerAlert.class).triggerAtTime);
    assertEquals("→ .MotionReceiver", h.motion("car", "enter"));
  }
}
