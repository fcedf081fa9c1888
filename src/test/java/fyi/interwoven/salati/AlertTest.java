/*
 * Checks the prayer-alert chain from end to end. Timed items go in through the page's setAlerts
 * call, and the soonest usable item ahead is armed as the PrayerAlert alarm. Firing posts a
 * full-screen notification and re-arms the next item. The alert screen then turns button taps into
 * salati links for MainActivity. Each test launches the app and reads the clock into n before
 * building items, because item() offsets every time from n.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 3 and 4: prayer alerts and the alert screen. */
public class AlertTest extends Jobs {
  /**
   * Clock value taken right after launch. Alert times are offsets from it, so they fall ahead of
   * or behind the current time as each test intends.
   */
  long n;

  /**
   * Packs the items into one JSON array and sends a single setAlerts call with the given on flag.
   * With no items the array is empty, and the tests show that this leaves no alarm armed.
   */
  void alerts(boolean on, JSONObject... items) throws Exception {
    JSONArray a = new JSONArray();
    for (JSONObject i : items) a.put(i);
    h.run("call setAlerts " + obj("on", on, "items", a));
  }

  JSONObject item(long at, String title) throws Exception {
    // Every item carries the same day and prayer, so the links the alert screen builds always
    // carry those same two values.
    return obj("at", at, "title", title, "text", "وقت " + title, "day", "2026-12-16", "prayer", "dhuhr", "why", "حيّ على الصلاة");
  }

  @Test public void alertFiresFullScreen() throws Exception {
    h.launch(null);
    n = now();
    alerts(true, item(n + 3 * 86400000L, "العصر"), item(n + 120000, "الظهر"));
    // Items are not taken in list order: the one two minutes out is armed ahead of the one listed
    // first, three days out.
    assertEquals(n + 120000, alarm(PrayerAlert.class).triggerAtTime);
    JSONObject gates = data("alertStatus", "{}");
    // daysLeft measures the furthest item ahead: 3 × 86400000 ms is 3.0 days.
    assertEquals(3, gates.getDouble("daysLeft"), 0.001);
    assertTrue(gates.getBoolean("notif") && !gates.getBoolean("fullScreen") && !gates.getBoolean("exact") && !gates.getBoolean("battery"));
    h.run("grant alarms");
    h.run("grant battery");
    assertTrue(data("alertStatus", "{}").getBoolean("exact") && data("alertStatus", "{}").getBoolean("battery"));

    assertTrue(h.run("fire").endsWith(".PrayerAlert"));
    assertEquals("الظهر · وقت الظهر", note(7901));
    Notification x = shadowOf(nm()).getNotification(7901);
    assertEquals(AlertActivity.class.getName(), shadowOf(x.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    // After firing, the chain re-arms on the next item ahead, here the three-day one. No second
    // notice is posted while items reach three days ahead.
    assertEquals(n + 3 * 86400000L, alarm(PrayerAlert.class).triggerAtTime);
    assertNull(note(7902));

    nm().cancel(7901);
    h.run("call testAlert {}");
    // The test alert is delayed: nothing is posted at 4900 ms, and the notification appears by
    // 5100 ms.
    h.idle(4900);
    assertNull(note(7901));
    h.idle(200);
    assertEquals("🕌 الظهر · دلوقتي · تجربة · الشاشة بتنوّر فوق القفل", note(7901));
  }

  @Test public void theSoonestTimeAheadIsArmed() throws Exception {
    h.launch(null);
    n = now();
    // A is the earliest time ahead, yet the armed time is C's one minute. So an item only 500 ms
    // out is passed over, as is the item with no at.
    alerts(true, item(n + 500, "A"), item(n + 120000, "B"), item(n + 60000, "C"), obj("title", "no time"));
    assertEquals(n + 60000, alarm(PrayerAlert.class).triggerAtTime);
    // Off clears the alarm even when items are given, and on with an empty list also clears it.
    alerts(false, item(n + 60000, "C"));
    assertNull(alarm(PrayerAlert.class));
    alerts(true);
    assertNull(alarm(PrayerAlert.class));
  }

  @Test public void firingShowsTheLatestDueAndKeepsTheChain() throws Exception {
    h.launch(null);
    n = now();
    // Two items are in the past and B is 5 s ahead, yet firing shows C at 50 s and leaves the
    // alarm on C's time.
    alerts(true, item(n - 11 * 60000, "old"), item(n - 5 * 60000, "A"), item(n + 5000, "B"), item(n + 50000, "C"), item(n + 3 * 60000, "D"));
    h.run("fire");
    assertEquals("C · وقت C", note(7901));
    assertEquals(n + 50000, alarm(PrayerAlert.class).triggerAtTime);
    // switched off: the alarm that fires shows nothing
    nm().cancel(7901);
    h.run("call setAlerts " + obj("on", false, "items", new JSONArray().put(item(n + 60000, "E"))));
    h.receive(new android.content.Intent(h.app, PrayerAlert.class));
    assertNull(note(7901));
  }

  @Test public void lowTableNoticeAtMostEvery20Hours() throws Exception {
    h.launch(null);
    n = now();
    // The furthest item is only 21 hours out, and firing then also posts the 7902 notice.
    alerts(true, item(n + 60000, "A"), item(n + 120000, "B"), item(n + 21 * 3600000L, "C"));
    h.run("fire");
    assertEquals("🕌 افتح صلاتي مرة · علشان مواعيد الأيام الجاية تتحدّث", note(7902));
    nm().cancel(7902);
    // Right after cancelling the notice, the next firing posts none, while the firing after that
    // posts it again.
    h.run("fire");
    assertNull(note(7902));
    h.run("fire");
    assertNotNull(note(7902));
    alerts(true, item(now() + 36 * 3600000L, "D"));
    // daysLeft is the furthest item's distance in days: 36 h / 24 h = 1.5.
    assertEquals(1.5, data("alertStatus", "{}").getDouble("daysLeft"), 0.001);
  }

  /**
   * Arms one item a minute ahead, with no on flag, whose open flag decides which buttons the alert
   * screen offers. It then fires the alarm and sends the notification's full-screen intent to
   * bring up AlertActivity.
   */
  void screen(boolean open) throws Exception {
    h.launch(null);
    n = now();
    h.run("call setAlerts " + obj("items", new JSONArray().put(item(n + 60000, "الظهر").put("open", open))));
    h.run("fire");
    // the system shows the full-screen intent
    h.send(shadowOf(nm()).getNotification(7901).fullScreenIntent, null);
  }

  @Test public void alertScreenOpensThePrayer() throws Exception {
    screen(true);
    android.app.PendingIntent fullScreen = shadowOf(nm()).getNotification(7901).fullScreenIntent;
    // With open true, the screen lists three buttons: ✓, 🚶 and ⏳.
    assertTrue(h.show().contains("screen AlertActivity: 🕌 | الظهر | وقت الظهر | «حيّ على الصلاة» | ✓ صليت | 🚶 رايح أصلي | ⏳ بعدين"));
    h.run("tap ✓ صليت");
    assertNull(note(7901));
    String shown = h.show();
    assertTrue(shown.contains("screen MainActivity"));
    assertTrue(shown.contains("started android.intent.action.VIEW salati://prayed?day=2026-12-16&prayer=dhuhr pkg=fyi.interwoven.salati"));
    assertEquals("salati://prayed?day=2026-12-16&prayer=dhuhr", h.mainIntent.getDataString());
    h.send(fullScreen, null);
    h.run("tap 🚶 رايح أصلي");
    assertEquals("salati://pray?day=2026-12-16&prayer=dhuhr", h.mainIntent.getDataString());
  }

  @Test public void alertScreenForAPrayerNotYetOpen() throws Exception {
    screen(false);
    android.app.PendingIntent fullScreen = shadowOf(nm()).getNotification(7901).fullScreenIntent;
    // With open false there are only two buttons. The trailing newline checks that nothing follows
    // ⏳.
    assertTrue(h.show().contains("screen AlertActivity: 🕌 | الظهر | وقت الظهر | «حيّ على الصلاة» | 🤲 اعقد النية | ⏳ بعدين\n"));
    // ⏳ goes to MainActivity but, unlike the other buttons, leaves notification 7901 posted.
    h.run("tap ⏳ بعدين");
    assertTrue(h.show().contains("screen MainActivity"));
    assertNotNull(note(7901));
    h.send(fullScreen, null);
    h.run("tap 🤲 اعقد النية");
    assertEquals("salati://intent?day=2026-12-16&prayer=dhuhr", h.mainIntent.getDataString());
    assertNull(note(7901));
  }
}
