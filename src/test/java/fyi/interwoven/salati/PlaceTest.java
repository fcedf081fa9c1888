/*
 * Robolectric tests for place and motion behaviour: fixes logged to a daily track file, arrival
 * near home arming a prayer lock, the lock overlay and its buttons, wudu state on the lock, the
 * allowed-app row, the move check after a prayer, and car motion opening the road screen. Most
 * tests call start first, which launches the app and stores the clock in n. The helpers track,
 * home, prayer and lock then build track files, setStatus rows and scheduleLock calls as offsets
 * from that time. Results are read back through the Jobs readers and the data calls.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Jobs 8 to 14: home arrival, the prayer lock, wudu, allowed apps, the move check, motion and tracking. */
public class PlaceTest extends Jobs {
  /**
   * Holds the clock taken in start(); one test resets it before a second lock so that offsets stay
   * relative to the current time.
   */
  long n;

  void start() throws Exception {
    h.launch(null);
    n = now();
  }

  /** The day's track, one fix a pair of minutes ago and latitude (longitude 31). */
  void track(double... agoLat) throws Exception {
    StringBuilder b = new StringBuilder();
    // Each pair becomes a line time,lat,31.0,5, where time is now minus the given minutes. For
    // example, track(5, 30.0, 1, 30.005) writes a fix 300000 ms ago at 30.0 and one 60000 ms ago
    // at 30.005.
    for (int k = 0; k < agoLat.length; k += 2) b.append(now() - (long) (agoLat[k] * 60000)).append(',').append(agoLat[k + 1]).append(",31.0,5\n");
    File f = TrackService.fileFor(h.app, new Date());
    f.getParentFile().mkdirs();
    // Files.writeString truncates an existing file, so each call replaces today's whole track
    // instead of adding to it.
    Files.writeString(f.toPath(), b);
  }

  void home(boolean lockOn, JSONArray rows) throws Exception {
    // Home sits at 30.0, 31.0 with a 5 minute delay, and the same rows become the status entries
    // that the arrival check reads.
    h.run("call setStatus " + obj("entries", rows, "home", obj("on", lockOn, "lat", 30.0, "lng", 31.0, "delayMin", 5)));
  }

  JSONArray prayer(long dl) throws Exception {
    // Builds one open row that began a minute before n and ends at the deadline dl.
    return new JSONArray().put(obj("from", n - 60000, "dl", dl, "open", true, "pname", "الظهر", "day", "2026-12-16", "prayer", "dhuhr"));
  }

  @Test public void trackingLogsFixes() throws Exception {
    start();
    h.run("call startTracking {}");
    assertEquals("{\"running\":true,\"wanted\":true}", data("trackingStatus", "{}").toString());
    // The accuracy 8.6 is stored as 9, as the file assertion below shows, while 12 is stored
    // unchanged.
    h.run("fix 30.0 31.0 8.6");
    h.run("wait 1");
    h.run("fix 30.001 31.002 12");
    assertEquals(n + "," + 30.0 + "," + 31.0 + ",9\n" + (n + 60000) + ",30.001,31.002,12\n",
        Files.readString(TrackService.fileFor(h.app, new Date()).toPath()));
    // In the JSON points the same coordinates are numbers, so 30.0 prints as 30, unlike in the
    // file text.
    assertEquals("[[" + n + ",30,31,9],[" + (n + 60000) + ",30.001,31.002,12]]", data("getTrack", "{}").getJSONArray("points").toString());
    // Asking for the day before n returns no points, so fixes are filed by day.
    assertEquals(0, data("getTrack", "{\"day\":" + (n - 86400000L) + "}").getJSONArray("points").length());
    h.run("call stopTracking {}");
    assertFalse(h.services.containsKey(TrackService.class.getName()));
    assertEquals("{\"running\":false,\"wanted\":false}", data("trackingStatus", "{}").toString());
  }

  @Test public void arrivingHomeSchedulesTheLock() throws Exception {
    start();
    home(true, prayer(n + 3600000));
    h.run("call startTracking {}");
    // 0.004 degrees of latitude is about 445 m north of home, which counts as away.
    h.run("fix 30.004 31.0 5");
    h.run("wait 1");
    // About 200 m out is still not home: no lock alarm is armed yet, but the away flag is now
    // true.
    h.run("fix 30.0018 31.0 5");
    assertNull(alarm(LockReceiver.class));
    assertTrue(prefs("salati_native").getBoolean("awayFromHome", false));
    h.run("wait 1");
    // About 56 m out counts as arrival, and the lock alarm is armed 300000 ms ahead, matching
    // delayMin 5.
    h.run("fix 30.0005 31.0 5");
    ScheduledAlarm lock = alarm(LockReceiver.class);
    assertEquals(now() + 300000, lock.triggerAtTime);
    assertEquals(7812, shadowOf(lock.operation).getSavedIntent().getIntExtra("code", 0));
    assertEquals("🏠 وصلت البيت · الظهر لسه · الموبايل هيتقفل بعد 5 دقايق لحد ما تصلي · غيّر هدومك واتوضى", note(7740));
    // The arrival is recorded with the row's day and prayer keys.
    assertTrue(prefs("salati_native").getString("homeArrivals", "").contains("\"day\":\"2026-12-16\",\"prayer\":\"dhuhr\""));
  }

  @Test public void homeArrivalRules() throws Exception {
    start();
    // no home lock: the arrival ends the trip and locks nothing
    home(false, prayer(n + 3600000));
    // Calls checkHome directly, with no tracking service: the first call at about 445 m marks the
    // user away, and the second, at home, is the arrival.
    StatusService.checkHome(h.app, 30.004, 31.0);
    StatusService.checkHome(h.app, 30.0, 31.0);
    // The default of true in getBoolean shows that the flag was written as false, not merely left
    // absent.
    assertFalse(prefs("salati_native").getBoolean("awayFromHome", true));
    assertNull(alarm(LockReceiver.class));
    // no open prayer
    home(true, new JSONArray().put(obj("from", n - 60000, "dl", n + 3600000, "open", false)));
    StatusService.checkHome(h.app, 30.004, 31.0);
    StatusService.checkHome(h.app, 30.0, 31.0);
    assertNull(alarm(LockReceiver.class));
    // the delay would pass the deadline: the lock comes in 30 s
    home(true, prayer(n + 120000));
    StatusService.checkHome(h.app, 30.004, 31.0);
    StatusService.checkHome(h.app, 30.0, 31.0);
    // The deadline is only 120000 ms ahead, short of the 300000 ms delay, so the alarm lands 30000
    // ms after now.
    assertEquals(now() + 30000, alarm(LockReceiver.class).triggerAtTime);
  }

  void lock(String extra) throws Exception {
    // Places the lock one minute after n with a deadline one hour after n; extra is spliced in
    // before the closing brace, so a non-empty extra must start with a comma.
    h.run("call scheduleLock {\"title\":\"العصر\",\"day\":\"2026-12-16\",\"prayer\":\"asr\",\"at\":" + (n + 60000) + ",\"deadline\":" + (n + 3600000) + extra + "}");
  }

  @Test public void prayerLockShowsUntilPrayedOrTheDeadline() throws Exception {
    start();
    h.run("grant overlay");
    lock("");
    // The fire result ends in the receiver class name, which shows that the LockReceiver alarm is
    // the one that went off.
    assertTrue(h.run("fire").endsWith(".LockReceiver"));
    // The lock fires a minute after n against a deadline an hour after n, hence 59 minutes left.
    assertEquals("🧎|العصر|فاضل ٥٩ د|✓ صليت|💧 رايح أتوضى|🚶 رايح أصلي · ١٠ د|📞|🚑|🗺|💬\n", overlays());
    h.run("tap ✓ صليت");
    assertEquals("", overlays());
    // Tapping prayed closes the overlay, opens MainActivity with a prayed link for the lock's day
    // and prayer, and ends LockService.
    assertTrue(h.show().contains("started android.intent.action.VIEW salati://prayed?day=2026-12-16&prayer=asr to fyi.interwoven.salati.MainActivity"));
    assertFalse(h.services.containsKey(LockService.class.getName()));
    n = now();
    lock("");
    h.run("fire");
    h.run("call unlock {}");
    assertEquals("", overlays());
    lock("");
    h.run("fire");
    // Idles until 2 s past the deadline; the overlay and LockService end without any tap.
    h.idle(n + 3600000 - now() + 2000);
    assertEquals("", overlays());
    assertFalse(h.services.containsKey(LockService.class.getName()));
    h.run("call cancelLock {}");
    assertNull(alarm(LockReceiver.class));
  }

  Intent fireLock(int retries, double checkLat, long checkAt) {
    // The extras are built by hand so that each call can set retries and the stored check point.
    // idle(0) runs whatever the receiver posted, and the return value is the next armed
    // LockReceiver intent, or null when none is armed.
    Intent i = new Intent(h.app, LockReceiver.class).putExtra("title", "العصر").putExtra("code", 7730).putExtra("retries", retries)
        .putExtra("deadline", n + 3600000).putExtra("checkLat", checkLat).putExtra("checkLng", 31.0).putExtra("checkAt", checkAt);
    h.receive(i);
    h.idle(0);
    ScheduledAlarm a = alarm(LockReceiver.class);
    return a == null ? null : shadowOf(a.operation).getSavedIntent();
  }

  @Test public void lockWaitsWhileMoving() throws Exception {
    start();
    fireLock(0, 0, 0);
    // Without the overlay permission the lock cannot be drawn, so a note is posted on 7740
    // instead.
    assertEquals("🔒 العصر · القفل ماشتغلش · صلاتي محتاج إذن «الظهور فوق التطبيقات» · افتح صلاتي › الإعدادات", note(7740));
    h.run("grant overlay");
    nm().cancel(7740);
    // the recent track moved 555 m
    track(5, 30.0, 1, 30.005);
    Intent next = fireLock(0, 0, 0);
    // Retries goes from 0 to 1, and the next try comes 300000 ms later with a driving note.
    assertEquals(1, next.getIntExtra("retries", 0));
    assertEquals(now() + 300000, alarm(LockReceiver.class).triggerAtTime);
    assertTrue(note(7740).startsWith("🚗 العصر · شكلك سايق"));
    // no recent movement: a position and no baseline seeds one, then compares 3 minutes later
    nm().cancel(7740);
    track(10, 30.0);
    next = fireLock(1, 0, 0);
    // The newest fix, at 30.0, becomes checkLat, and the compare is armed 180000 ms ahead with no
    // note.
    assertEquals(30.0, next.getDoubleExtra("checkLat", 0), 0);
    assertEquals(now() + 180000, alarm(LockReceiver.class).triggerAtTime);
    assertNull(note(7740));
    track(1, 30.004);
    // The baseline at 30.0 from 180000 ms ago against a fix at 30.004, about 445 m off, counts as
    // moving. This gives a new baseline, retries 3 and a note, but no overlay.
    next = fireLock(2, 30.0, now() - 180000);
    assertEquals(30.004, next.getDoubleExtra("checkLat", 0), 0);
    assertEquals(3, next.getIntExtra("retries", 0));
    assertNotNull(note(7740));
    assertEquals("", overlays());
    // after six tries it shows, moving or not
    track(5, 30.0, 1, 30.005);
    fireLock(6, 0, 0);
    assertTrue(overlays().startsWith("🧎|العصر"));
  }

  @Test public void wuduOnTheLock() throws Exception {
    start();
    h.run("grant overlay");
    // The break comes two hours before n and the wudu one hour before, after it, so the lock shows
    // wudu as done.
    h.run("call setWudu {\"at\":" + (n - 3600000) + ",\"breakAt\":" + (n - 7200000) + "}");
    lock("");
    h.run("fire");
    assertTrue(overlays().contains("|💧 اتوضيت ✓|"));
    h.run("call unlock {}");
    // A break half an hour ago, after the wudu, shows the going-to-wudu button instead.
    h.run("call setWudu {\"at\":" + (n - 3600000) + ",\"breakAt\":" + (n - 1800000) + "}");
    lock("");
    h.run("fire");
    assertTrue(overlays().contains("|💧 رايح أتوضى|"));
    h.run("call unlock {}");
    // A wudu 13 hours old with no break also gives the going button. Tapping it starts a countdown
    // that reads 4:59 a second later, and after wait 5 the lock reads done.
    h.run("call setWudu {\"at\":" + (n - 13 * 3600000L) + "}");
    lock("");
    h.run("fire");
    h.run("tap 💧 رايح أتوضى");
    h.idle(1000);
    assertTrue(overlays().contains("|💧 بتتوضى ٤:٥٩|"));
    h.run("wait 5");
    assertTrue(overlays().contains("|💧 اتوضيت ✓|"));
    // lockWudu's at must be within 1000 ms of a second before now.
    assertEquals(now() - 1000, data("lockWudu", "{}").getLong("at"), 1000);
  }

  @Test public void allowedApps() throws Exception {
    start();
    for (String p : List.of("com.whatsapp", "com.google.android.apps.maps", "com.android.dialer", "com.google.android.keep", "org.example.game"))
      h.run("app " + p + " " + p.substring(p.lastIndexOf('.') + 1));
    String apps = data("listApps", "{}").getJSONArray("apps").toString();
    // Each category follows from the package: messages, maps, calls and notes for the known ones,
    // and other for the unknown game.
    for (String a : List.of("com.whatsapp\",\"label\":\"whatsapp\",\"cat\":\"messages", "com.google.android.apps.maps\",\"label\":\"maps\",\"cat\":\"maps",
        "com.android.dialer\",\"label\":\"dialer\",\"cat\":\"calls", "com.google.android.keep\",\"label\":\"keep\",\"cat\":\"notes",
        "org.example.game\",\"label\":\"game\",\"cat\":\"other")) assertTrue(apps.contains("{\"pkg\":\"" + a + "\"}"));
    assertEquals(5, new JSONArray(apps).length());
    JSONArray six = new JSONArray();
    // Offers six apps, the first with a long label, to check both the count limit and label
    // trimming.
    for (int k = 1; k <= 6; k++) six.put(obj("pkg", k == 1 ? "org.example.game" : "p" + k, "label", k == 1 ? "Game of the year" : "a" + k));
    h.run("call setAllowedApps " + obj("apps", six));
    // Only five are kept, one per line in the pref.
    assertEquals(5, prefs("salati_native").getString("allowedApps", "").split("\n").length);
    h.run("grant overlay");
    lock("");
    h.run("fire");
    // The allowed apps follow the two emergency buttons, and the long label is cut to its first
    // nine characters.
    assertTrue(overlays().endsWith("|📞|🚑|Game of t|a2|a3|a4|a5\n"));
    h.run("tap Game of t");
    assertEquals("", overlays());
    // Tapping an allowed app closes the lock and launches that app's main activity; after wait 10
    // the lock is back.
    assertTrue(h.show().contains("started android.intent.action.MAIN to org.example.game.Main"));
    h.run("wait 10");
    assertTrue(overlays().startsWith("🧎|العصر"));
    h.run("tap 🚑");
    // The ambulance button opens the dialer on 123.
    assertTrue(h.show().contains("started android.intent.action.DIAL tel:123"));
  }

  void moveCheck() throws Exception {
    // Schedules a check a minute ahead at 30.0, 31.0; fire must then reach MoveCheckReceiver.
    h.run("call scheduleMoveCheck " + obj("at", now() + 60000, "lat", 30.0, "lng", 31.0, "title", "صليت هنا؟", "body", "علّمها"));
    assertTrue(h.run("fire").endsWith(".MoveCheckReceiver"));
  }

  @Test public void moveCheckAsksOnlyWhereYouStayed() throws Exception {
    start();
    moveCheck();
    // With no track file the question is posted on 7710.
    assertEquals("صليت هنا؟ · علّمها", note(7710));
    nm().cancel(7710);
    // A fix one minute ago about 445 m away means the user left, so nothing is posted.
    track(1, 30.004);
    moveCheck();
    assertNull(note(7710));
    track(1, 30.001);
    // A fix only about 111 m away, together with a stored motion kind of walk, also posts nothing.
    prefs("salati_motion").edit().putString("kind", "walk").commit();
    moveCheck();
    assertNull(note(7710));
    h.run("call scheduleMoveCheck {}");
    // Scheduling with empty options and then cancelling leaves no MoveCheckReceiver alarm.
    h.run("call cancelMoveCheck {}");
    assertNull(alarm(MoveCheckReceiver.class));
  }

  @Test public void recentMoveNeedsAFreshLongEnoughTrack() throws Exception {
    start();
    // Returns -1 when there is no track at all.
    assertEquals(-1f, MoveCheckReceiver.recentMoveMeters(h.app), 0);
    track(5, 30.0, 1, 30.005);
    // Fixes at 5 and 1 minutes ago, 0.005 degrees apart, measure about 555 m, within 5 m.
    assertEquals(555, MoveCheckReceiver.recentMoveMeters(h.app), 5);
    track(5.5, 30.0, 4, 30.005);
    // The same distance gives -1 when the newest fix is 4 minutes old, so the track must be
    // recent.
    assertEquals(-1f, MoveCheckReceiver.recentMoveMeters(h.app), 0);
    track(2, 30.0, 0.5, 30.005);
    // Fixes only 1.5 minutes apart give -1, so the track must span enough time.
    assertEquals(-1f, MoveCheckReceiver.recentMoveMeters(h.app), 0);
  }

  @Test public void motionOpensTheRoadInACar() throws Exception {
    start();
    h.run("grant motion");
    assertTrue(data("startMotion", "{}").getBoolean("on"));
    h.run("grant overlay");
    h.run("motion car enter");
    assertEquals("car", data("motionState", "{}").getString("kind"));
    // With the overlay granted, entering a car opens MainActivity on the road link.
    assertEquals("salati://road", String.valueOf(h.mainIntent.getData()));
    h.run("motion car exit");
    // Leaving the car switches to still, with since, last and lastEnd all set to the same now.
    String ended = "{\"kind\":\"still\",\"since\":" + now() + ",\"last\":\"car\",\"lastEnd\":" + now() + "}";
    assertEquals(ended, data("motionState", "{}").toString());
    // leaving stillness ends no trip: the ended drive stays
    h.run("wait 1");
    h.run("motion still exit");
    assertEquals(ended, data("motionState", "{}").toString());
  }

  @Test public void roadRules() throws Exception {
    start();
    h.run("grant motion");
    h.run("call startMotion {}");
    h.run("grant overlay");
    h.run("call setRoad {\"auto\":false}");
    h.run("motion car enter");
    h.run("motion walk enter");
    h.run("call setRoad {\"auto\":true,\"planned\":true}");
    h.run("motion car enter");
    h.run("motion car exit");
    h.run("call setRoad {\"planned\":false}");
    // Maps in front
    h.run("grant usage");
    ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) h.app.getSystemService(Context.USAGE_STATS_SERVICE));
    // Maps resumed a second ago counts as in front: entering a car leaves the main intent at MAIN
    // and posts the on-the-road note instead.
    usm.addEvent("com.google.android.apps.maps", now() - 1000, UsageEvents.Event.ACTIVITY_RESUMED);
    h.run("motion car enter");
    assertEquals(Intent.ACTION_MAIN, h.mainIntent.getAction());
    assertEquals("🚗 في الطريق · صلاتي جاهز · دوس هنا لما توقف أو تحب تشوف الصلاة", note(7740));
    h.run("motion car exit");
    usm.addEvent("com.google.android.apps.maps", now() - 500, UsageEvents.Event.ACTIVITY_PAUSED);
    // Once Maps is paused and another app has resumed later, entering a car opens the road link
    // again.
    usm.addEvent("com.whatsapp", now() - 100, UsageEvents.Event.ACTIVITY_RESUMED);
    h.run("motion car enter");
    assertEquals("salati://road", String.valueOf(h.mainIntent.getData()));
  }
}
