/*
 * Robolectric tests for the status card on 7730, its urgent copy on 7745, the overlay bubble and
 * its panels, and the dhikr chip. Each test launches the app, sets n to now and feeds rows through
 * setStatus, which always adds one upcoming entry half an hour ahead. Time moves with idle and the
 * wait command, so the assertions check what happens on the service's own schedule: watchdog
 * restarts, row switches, repeated buzzing and spaced chips. Results are read from notifications,
 * vibration patterns, prefs and overlay texts.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Vibrator;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

/** Jobs 5, 6 and 7: the status card, the bubble and its panels, the dhikr chips. */
public class StatusTest extends Jobs {
  /**
   * Holds the clock taken when each test starts; all row times are offsets from it.
   */
  long n;

  void status(JSONObject... rows) throws Exception {
    // Each call also sets one next entry running from 30 to 40 minutes after n.
    h.run("call setStatus " + obj("entries", new JSONArray(List.of(rows)), "next",
        new JSONArray().put(obj("start", n + 1800000, "end", n + 2400000, "title", "العصر", "icon", "☀️"))));
  }

  /**
   * Returns the last vibration pattern the shadow recorded, null before any; ShadowVibrator.reset
   * clears it.
   */
  long[] buzz() { return shadowOf((Vibrator) h.app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern(); }

  @Test public void watchdogAndSwipeBringTheCardBack() throws Exception {
    h.launch(null);
    n = now();
    status(obj("from", n - 60000, "title", "الظهر", "text", "{left:" + (n + 3600000) + "}", "open", true, "day", "2026-12-16", "prayer", "dhuhr"));
    // A {left:t} text renders as the time left, here one hour.
    assertEquals("الظهر · ١ س", note(7730));
    // Destroying the service removes the card; the StatusWatch alarm then restarts it, re-arms
    // itself 15 minutes ahead and logs watchdog in cardGone.
    h.destroy(StatusService.class.getName());
    assertNull(note(7730));
    assertTrue(h.run("fire").endsWith(".StatusWatch"));
    assertTrue(StatusService.isRunning());
    assertNotNull(note(7730));
    assertEquals(now() + 15 * 60000, alarm(StatusWatch.class).triggerAtTime);
    assertTrue(data("cardGone", "{}").getString("list").contains("watchdog"));

    // Sending the card's deleteIntent after a manual cancel reposts the card and logs the reason
    // as swiped.
    PendingIntent swipe = shadowOf(nm()).getNotification(7730).deleteIntent;
    nm().cancel(7730);
    h.send(swipe, null);
    assertNotNull(note(7730));
    assertTrue(data("cardGone", "{}").getString("list").contains("\"why\":\"swiped\""));

    // After stopStatus the watchdog fires once more, leaves the service stopped and arms no new
    // alarm.
    h.run("call stopStatus {}");
    assertFalse(StatusService.isRunning());
    assertTrue(h.run("fire").endsWith(".StatusWatch"));
    assertFalse(StatusService.isRunning());
    assertNull(alarm(StatusWatch.class));
  }

  @Test public void cardShowsTheCurrentRowAndSwitchesOnTime() throws Exception {
    h.launch(null);
    n = now();
    // none has started and not ended: the first row
    status(obj("from", n - 600000, "to", n - 60000, "title", "A"), obj("from", n + 120000, "title", "B"));
    // An empty text leaves the title followed only by the separator.
    assertEquals("A · ", note(7730));
    h.run("wait 2");
    // B starts at n plus 120000, and at wait 2 A still shows; one more second switches to B.
    assertEquals("A · ", note(7730));
    h.idle(1000);
    assertEquals("B · ", note(7730));
    // of the rows that have started, the latest
    status(obj("from", n - 60000, "title", "C"), obj("from", n - 120000, "title", "D"));
    assertEquals("C · ", note(7730));
  }

  @Test public void newCardsBuzzNagAndPopUp() throws Exception {
    h.launch(null);
    n = now();
    // A row that began a minute ago neither buzzes nor posts on 7745.
    status(obj("from", n - 60000, "title", "A", "buzz", 2, "urgent", true));
    assertNull(buzz());
    assertNull(note(7745));
    status(obj("from", n - 1000, "title", "B", "buzz", 2, "nag", true, "urgent", true));
    // buzz 2 gives two 700 ms pulses with a 350 ms gap after a zero delay.
    assertArrayEquals(new long[]{0, 700, 350, 700}, buzz());
    assertEquals("B · ", note(7745));
    h.idle(45000);
    // With nag on, 45 s later the pattern has grown to three pulses.
    assertArrayEquals(new long[]{0, 700, 350, 700, 350, 700}, buzz());
    // ackStatus stops the nag: after a reset and 90 s of idling, no pattern is recorded.
    h.run("call ackStatus {}");
    ShadowVibrator.reset();
    h.idle(90000);
    assertNull(buzz());
  }

  @Test public void cardTextsStripAndActions() throws Exception {
    h.launch(null);
    n = now();
    status(obj("from", n - 60000, "title", "{left:" + (n + 200 * 60000) + "}", "text", "{since:" + (n - 45 * 60000) + "}"));
    // 200 minutes ahead reads as 3 h 20, and 45 minutes ago as 45, in Arabic-Indic digits unless
    // en is set.
    assertEquals("٣ س ٢٠ د · ٤٥ د", note(7730));
    assertEquals(List.of(), actions(7730));
    status(obj("from", n - 60000, "en", true, "title", "{left:" + (n + 200 * 60000) + "}", "text", "{since:" + (n - 45 * 60000) + "}",
        "day", "2026-12-16", "prayer", "asr"));
    assertEquals("3 h 20 min · 45 min", note(7730));
    // With en plus a day and prayer, the card gains a single action.
    assertEquals(List.of("🤲 Set my intent"), actions(7730));

    // ws 45 minutes before n and dl 135 minutes after give a 180 minute window with 45 minutes
    // gone, which becomes progress 45 of 180 and the strip before the clock range.
    long ws = n - 45 * 60000, dl = n + 135 * 60000;
    status(obj("from", n - 60000, "title", "العصر", "text", "t", "ws", ws, "dl", dl, "open", true, "day", "2026-12-16", "prayer", "asr"));
    Notification c = shadowOf(nm()).getNotification(7730);
    assertEquals("🟨🔷⬜⬜⬜⬜  " + StatusService.clock(ws, false) + " – " + StatusService.clock(dl, false) + "\nt",
        c.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(180, c.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(45, c.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(List.of("🧎 بدأت", "🚶 رايح أصلي", "✓ صليت"), actions(7730));
    status(obj("from", n - 60000, "title", "العصر", "open", true, "started", n, "day", "2026-12-16", "prayer", "asr"));
    // Once started is set, only the finish action remains, and tapping it opens the finish link.
    assertEquals(List.of("✓ خلصت"), actions(7730));
    h.run("tap notification 7730 ✓ خلصت");
    assertTrue(h.show().contains("started android.intent.action.VIEW salati://finish?day=2026-12-16&prayer=asr"));
  }

  void bubble(String day) throws Exception {
    h.launch(null);
    h.run("grant overlay");
    n = now();
    // For a null day, open is false and put with a null value removes the day key from the
    // JSONObject.
    status(obj("from", n - 60000, "title", "الظهر", "pname", "الظهر", "open", day != null, "day", day, "prayer", "dhuhr", "icon", "🕌"));
    h.run("call setBubble {\"on\":true}");
  }

  @Test public void bubbleOpensItsPanels() throws Exception {
    bubble("2026-12-16");
    assertEquals("🕌|الظهر\n", overlays());
    h.run("tap 🕌");
    assertTrue(overlays().contains("✓|صليت|🧎|بدأت|🚶|رايح أصلي|🕌 للأذان"));
    h.run("tap 🕌");
    assertEquals("🕌|الظهر\n", overlays());
    // A touch held 700 ms opens the panel that lists the upcoming Asr entry.
    h.touch(h.find("🕌"), 700);
    assertTrue(overlays().contains("⏭ الجاي|") && overlays().contains("☀️ العصر"));
  }

  @Test public void bubbleTools() throws Exception {
    bubble("2026-12-16");
    h.run("tap 🕌");
    h.run("tap 🕌 للأذان");
    h.run("tap ☀️ للشروق");
    // After the two count taps bubbleCount is wake, and the next tap makes it adhan.
    assertEquals("wake", prefs("salati_native").getString("bubbleCount", ""));
    h.run("tap ⏰ لصحيانك");
    assertEquals("adhan", prefs("salati_native").getString("bubbleCount", ""));
    h.run("tap 🔍 الحجم");
    assertEquals("l", prefs("salati_native").getString("bubbleSz", ""));
    h.run("tap 🕌");
    h.run("tap 🔍 الحجم");
    // Size moves from l to s on a second tap, with the panel reopened in between.
    assertEquals("s", prefs("salati_native").getString("bubbleSz", ""));
    h.run("tap 🕌");
    h.run("tap صليت");
    assertTrue(h.show().contains("started android.intent.action.VIEW salati://prayed?day=2026-12-16&prayer=dhuhr pkg="));
    h.run("tap 🕌");
    h.run("tap ⏸ ساعة");
    // Pausing for an hour hides the bubble, and wait 66 brings it back.
    assertEquals("", overlays());
    h.run("wait 66");
    assertEquals("🕌|الظهر\n", overlays());
    h.run("call setBubble {\"hidden\":true}");
    assertEquals("", overlays());
    h.run("call setBubble {\"hidden\":false}");
    h.run("tap 🕌");
    h.run("tap اقفل الفقاعة خالص");
    assertEquals("", overlays());
    // hidden only hides the bubble, while the close-all button turns it off in bubbleState.
    assertFalse(data("bubbleState", "{}").getBoolean("on"));
  }

  @Test public void bubbleWithoutADayOpensTheApp() throws Exception {
    bubble(null);
    h.run("tap 🕌");
    assertTrue(overlays().contains("🤲|اعقد النية"));
    h.run("tap اعقد النية");
    // With no day the panel offers setting the intent, which opens MainActivity with a null
    // action.
    assertTrue(h.show().contains("started null to fyi.interwoven.salati.MainActivity"));
  }

  /** Minutes of the day now, moved by d. */
  static int minute(int d) {
    Calendar c = Calendar.getInstance();
    // Adding 1440 before the modulo keeps negative shifts in range; at 00:10, minute(-30) is (10 -
    // 30 + 1440) % 1440 = 1420.
    return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + d + 1440) % 1440;
  }

  void dhikr(int from, int to, int perDay) throws Exception {
    h.launch(null);
    h.run("grant overlay");
    n = now();
    // the card changes on its own after 5 minutes
    status(obj("from", n - 60000, "title", "الظهر"), obj("from", n + 300000, "title", "العصر"));
    // Sets one dhikr item with a daily target, shown between the minutes of the day from and to.
    h.run("call setDhikr " + obj("items", new JSONArray().put(obj("text", "سبحان الله", "perDay", perDay)), "from", from, "to", to));
  }

  @Test public void dhikrChipCountsATap() throws Exception {
    dhikr(minute(-30), minute(30), 2);
    h.idle(21000);
    assertEquals("سبحان الله   ٠/٢\n", overlays());
    h.run("tap سبحان الله   ٠/٢");
    // The tap is counted both in dhikrCounts and in the pref keyed by today and item index 0.
    assertEquals(1, data("dhikrCounts", "{}").getJSONArray("counts").getInt(0));
    assertEquals(1, prefs("salati_native").getInt("dhikrCount_" + StatusService.today() + "_0", 0));
    h.idle(2000);
    assertEquals("", overlays());
    // two a day over the hour: the next 30 minutes after the first, shown for 3 s
    long due = prefs("salati_native").getLong("dhikrNext_0", 0);
    // due is the first chip at about n plus 20000 plus 1800000, within a second.
    assertEquals(n + 20000 + 1800000, due, 1000);
    h.idle(due - now() - 2000);
    // Two seconds before due the card already shows Asr, whose row began 5 minutes after n, and no
    // chip is shown.
    assertEquals("العصر · ", note(7730));
    assertEquals("", overlays());
    h.idle(3000);
    assertEquals("سبحان الله   ١/٢\n", overlays());
  }

  @Test public void dhikrHours() throws Exception {
    dhikr(minute(30), minute(60), 33);
    h.run("wait 2");
    // A window that opens 30 minutes from now has not started yet, so no next time is stored.
    assertFalse(prefs("salati_native").contains("dhikrNext_0"));
    // from an hour ahead round to half an hour ahead: past midnight, and now inside
    h.run("call setDhikr " + obj("items", new JSONArray().put(obj("text", "الحمد لله")), "from", minute(60), "to", minute(30)));
    h.idle(21000);
    // The wrapped window from 60 to 30 minutes ahead contains now, so the chip shows after 21 s.
    assertTrue(overlays().startsWith("الحمد لله"));
    // a stopped card ends the loop: no chip is shown or spaced while it is off
    long next = prefs("salati_native").getLong("dhikrNext_0", 0);
    h.run("call stopStatus {}");
    h.idle(next - now() + 61000);
    // Idling a minute past the stored next time leaves it unchanged.
    assertEquals(next, prefs("salati_native").getLong("dhikrNext_0", 0));
  }
}
