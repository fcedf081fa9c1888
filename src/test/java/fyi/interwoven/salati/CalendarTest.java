/*
 * Checks the page's calendar calls against the calendar content provider. The tests cover
 * permission gating, listing calendars and picking a default, and adding, querying, updating and
 * deleting events. They also cover changing single occurrences of repeating events, deciding per
 * event whether it may be edited, and opening an event in a calendar app. Each test launches and
 * reads the clock into n. Most then grant calendar access before touching events, since every
 * reading or changing call fails without it. insert() writes rows straight into the provider to
 * set up cases the calls cannot make, such as all-day, repeating or organizer-owned events.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 17: the calendar, through the provider stand-in. */
public class CalendarTest extends Jobs {
  /**
   * Clock value at test start; every event time is an offset from it.
   */
  long n;

  void start() throws Exception {
    h.launch(null);
    n = now();
  }

  /**
   * Takes alternating column names and values and stores each value as a string. It returns the
   * new row's id parsed from the URI the provider gives back. An odd-length list throws on the
   * last key.
   */
  long insert(android.net.Uri uri, Object... kv) {
    ContentValues v = new ContentValues();
    for (int k = 0; k < kv.length; k += 2) v.put((String) kv[k], String.valueOf(kv[k + 1]));
    return ContentUris.parseId(h.app.getContentResolver().insert(uri, v));
  }

  JSONArray events(long from, long to) throws Exception {
    // Queries the window from..to and keeps only the events array of the answer.
    return data("calendarEvents", obj("start", from, "end", to).toString()).getJSONArray("events");
  }

  @Test public void eventsNeedThePermissionAndGoThroughTheProvider() throws Exception {
    start();
    h.run("calendar work@example.com");
    for (String m : new String[]{"calendarEvents", "listCalendars", "updateCalendarEvent", "deleteCalendarEvent"})
      assertEquals("no calendar permission", h.call(m, "{}").getJSONObject("error").getString("message"));
    assertFalse(data("addCalendarEvent", "{}").getBoolean("added"));
    assertFalse(data("calendarStatus", "{}").getBoolean("granted"));
    h.run("grant calendar");
    assertTrue(data("calendarPermission", "{}").getBoolean("granted"));
    // The only calendar is not primary, but being writable and visible it is still chosen as
    // defaultId.
    assertEquals("{\"calendars\":[{\"id\":1,\"name\":\"work@example.com\",\"account\":\"work@example.com\",\"writable\":true,\"visible\":true,"
        + "\"primary\":false}],\"defaultId\":1}", data("listCalendars", "{}").toString());

    JSONObject added = data("addCalendarEvent", obj("title", "درس", "start", n + 3600000, "end", n + 7200000, "desc", "d").toString());
    assertTrue(added.getBoolean("added"));
    long id = added.getLong("id");
    // This all-day event, spanning n to n + 1 day, is missing from the result below, which holds
    // only the added event.
    insert(Events.CONTENT_URI, Events.CALENDAR_ID, 1, Events.TITLE, "all day", Events.DTSTART, n, Events.DTEND, n + 86400000, Events.ALL_DAY, 1);
    assertEquals("[{\"title\":\"درس\",\"start\":" + (n + 3600000) + ",\"end\":" + (n + 7200000) + ",\"location\":\"\",\"desc\":\"d\",\"id\":" + id
        + ",\"recurring\":false,\"organizer\":\"\",\"canEdit\":true}]", events(n, n + 3 * 3600000).toString());
    // A window that starts exactly at the event's end finds nothing, so an event ending at the
    // window start does not count.
    assertEquals(0, events(n + 7200000, n + 9000000).length());

    // The update moves the event to n+2 h .. n+2.5 h, which the same n..n+3 h window still finds
    // with the new title and location.
    assertTrue(data("updateCalendarEvent", obj("id", id, "title", "درس ٢", "location", "المسجد", "start", n + 7200000, "end", n + 9000000).toString()).getBoolean("ok"));
    JSONObject e = events(n, n + 3 * 3600000).getJSONObject(0);
    assertEquals("درس ٢ المسجد " + (n + 7200000), e.getString("title") + " " + e.getString("location") + " " + e.getLong("start"));
    assertTrue(data("deleteCalendarEvent", obj("id", id).toString()).getBoolean("ok"));
    assertEquals(0, events(n, n + 3 * 3600000).length());
    // Deleting an id that is already gone answers ok false instead of failing.
    assertFalse(data("deleteCalendarEvent", obj("id", id).toString()).getBoolean("ok"));
  }

  @Test public void recurringEventsChangeOneOccurrence() throws Exception {
    start();
    h.run("grant calendar");
    h.run("calendar me");
    // Five daily 30-minute occurrences starting one hour after n. Below, a weekly one-hour series
    // starts at n.
    long id = insert(Events.CONTENT_URI, Events.CALENDAR_ID, 1, Events.TITLE, "ورد", Events.DTSTART, n + 3600000, Events.DURATION, "P1800S",
        Events.RRULE, "FREQ=DAILY;COUNT=5", Events.EVENT_TIMEZONE, "UTC");
    insert(Events.CONTENT_URI, Events.CALENDAR_ID, 1, Events.TITLE, "جمعة", Events.DTSTART, n, Events.DURATION, "PT1H",
        Events.RRULE, "FREQ=WEEKLY;UNTIL=20991231T000000Z", Events.EVENT_TIMEZONE, "UTC");
    long day = 86400000L, second = n + 3600000 + day;
    JSONArray all = events(n + 3600000, n + 10 * day);
    // Six results: five daily occurrences plus the weekly one at n + 7 days. The weekly one at n
    // ends exactly at the window start and is left out.
    assertEquals(6, all.length());
    assertTrue(all.getJSONObject(0).getBoolean("recurring"));
    assertEquals(second, all.getJSONObject(1).getLong("start"));
    assertEquals(n + 7 * day, all.getJSONObject(5).getLong("start"));

    // origStart selects the second occurrence. Only that one is renamed and moved 30 minutes
    // later, while the third keeps the old title.
    assertTrue(data("updateCalendarEvent", obj("id", id, "recurring", true, "origStart", second, "title", "ورد متأخر",
        "start", second + 1800000, "end", second + 3600000).toString()).getBoolean("ok"));
    // The six-day window ends before the weekly repeat, so it holds only the five daily
    // occurrences.
    all = events(n + 3600000, n + 6 * day);
    assertEquals(5, all.length());
    assertEquals("ورد متأخر " + (second + 1800000) + " " + (second + 3600000), all.getJSONObject(1).getString("title") + " "
        + all.getJSONObject(1).getLong("start") + " " + all.getJSONObject(1).getLong("end"));
    assertEquals("ورد", all.getJSONObject(2).getString("title"));

    // Deleting with origStart of the third occurrence removes just that one. Index 2 then becomes
    // the fourth occurrence, at second + 2 days.
    assertTrue(data("deleteCalendarEvent", obj("id", id, "recurring", true, "origStart", second + day).toString()).getBoolean("ok"));
    all = events(n + 3600000, n + 6 * day);
    assertEquals(4, all.length());
    assertEquals(second + 2 * day, all.getJSONObject(2).getLong("start"));
  }

  @Test public void organizerEditingAndTheDefaultCalendar() throws Exception {
    start();
    h.run("grant calendar");
    long readOnly = insert(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, "shared", Calendars.OWNER_ACCOUNT, "shared",
        Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
    insert(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, "old", Calendars.VISIBLE, 0, Calendars.IS_PRIMARY, 1);
    // With only a read-only calendar and a hidden primary one, no default exists and defaultId is
    // -1.
    assertEquals(-1, data("listCalendars", "{}").getLong("defaultId"));
    long other = insert(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, "me", Calendars.OWNER_ACCOUNT, "me@x");
    long primary = insert(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, "me@x", Calendars.OWNER_ACCOUNT, "me@x", Calendars.IS_PRIMARY, 1);
    // A visible primary calendar becomes the default, ahead of the other calendar with the same
    // owner that was added before it.
    assertEquals(primary, data("listCalendars", "{}").getLong("defaultId"));
    // An event added with no calendar goes to the default one. Its title in the listing below is
    // the one filled in when no title is given.
    long added = data("addCalendarEvent", obj("start", n, "end", n + 60000).toString()).getLong("id");

    // Four edit cases on the calendar owned by the same account as the default. Another organizer
    // blocks editing unless guests may modify. An organizer matching the owner in another letter
    // case can edit and is shown as an empty organizer. An event on the read-only calendar cannot
    // be edited.
    insert(Events.CONTENT_URI, Events.CALENDAR_ID, other, Events.TITLE, "a", Events.DTSTART, n + 1, Events.DTEND, n + 60000, Events.ORGANIZER, "Boss@x");
    insert(Events.CONTENT_URI, Events.CALENDAR_ID, other, Events.TITLE, "b", Events.DTSTART, n + 2, Events.DTEND, n + 60000, Events.ORGANIZER, "boss@x",
        Events.GUESTS_CAN_MODIFY, 1);
    insert(Events.CONTENT_URI, Events.CALENDAR_ID, other, Events.TITLE, "c", Events.DTSTART, n + 3, Events.DTEND, n + 60000, Events.ORGANIZER, "ME@x");
    insert(Events.CONTENT_URI, Events.CALENDAR_ID, readOnly, Events.TITLE, "d", Events.DTSTART, n + 4, Events.DTEND, n + 60000);
    StringBuilder got = new StringBuilder();
    JSONArray all = events(n, n + 60000);
    for (int k = 0; k < all.length(); k++) {
      JSONObject e = all.getJSONObject(k);
      got.append(e.getString("title")).append(':').append(e.getString("organizer")).append(':').append(e.getBoolean("canEdit")).append(' ');
      // Results come in start order, so the added event at n precedes a to d at n+1 to n+4.
      if (k == 0) assertEquals(added, e.getLong("id"));
    }
    assertEquals("صلاة::true a:Boss@x:false b:boss@x:true c::true d::false ", got.toString());
  }

  @Test public void openingAnEventFallsBackToAnyCalendarApp() throws Exception {
    start();
    h.run("app com.google.android.calendar Calendar");
    h.run("call openCalendarEvent {\"id\":5,\"start\":10,\"end\":20}");
    // With a known calendar app installed, the view intent names that app's package.
    assertTrue(h.show().contains("started android.intent.action.VIEW content://com.android.calendar/events/5 pkg=com.google.android.calendar"));
    // Once activities are checked, only the resolver registered below answers. The second open
    // then starts without the package and still passes beginTime and endTime.
    shadowOf(h.app).checkActivities(true);
    Intent any = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, 5));
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new android.content.pm.ActivityInfo();
    ri.activityInfo.packageName = "org.example.calendar";
    ri.activityInfo.name = "org.example.calendar.Event";
    shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(any, ri);
    h.run("call openCalendarEvent {\"id\":5,\"start\":10,\"end\":20}");
    String shown = h.show();
    assertFalse(shown.contains("pkg=com.google.android.calendar"));
    assertTrue(shown.contains("started android.intent.action.VIEW content://com.android.calendar/events/5"));
    assertTrue(shown.contains("beginTime=10") && shown.contains("endTime=20"));
  }
}
