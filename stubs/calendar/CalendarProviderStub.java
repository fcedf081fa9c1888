/*
 * Keeps calendars and events in an in-memory SQLite database, storing each changed or cancelled
 * occurrence as an event row that points back at its series. Instance queries expand daily and
 * weekly recurrences and apply those exceptions. Update and delete act on one event, chosen by id.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the system's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. ./start and the tests register it. It keeps calendars and events in SQLite and
 * answers only what SalatiPlugin and the start use: calendars (query, insert), events (insert,
 * update and delete by id), exceptions of a recurring event (a changed or cancelled occurrence),
 * and the instances in a range, with daily and weekly RRULEs expanded and their exceptions applied.
 */
public class CalendarProviderStub extends ContentProvider {
  private static final int CALENDARS = 1, EVENTS = 2, EVENT = 3, EXCEPTION = 4, INSTANCES = 5;
  private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URIS.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
    URIS.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
    URIS.addURI(CalendarContract.AUTHORITY, "events/*", EVENT);
    URIS.addURI(CalendarContract.AUTHORITY, "exception/*", EXCEPTION);
    URIS.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
  }
  private SQLiteDatabase db;

  @Override public boolean onCreate() {
    db = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
            + " calendar_displayName TEXT, ownerAccount TEXT, calendar_access_level INTEGER DEFAULT 700,"
            + " visible INTEGER DEFAULT 1, isPrimary INTEGER DEFAULT 0)");
        d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
            + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT,"
            + " allDay INTEGER DEFAULT 0, rrule TEXT, organizer TEXT, guestsCanModify INTEGER DEFAULT 0,"
            + " original_id INTEGER, originalInstanceTime INTEGER, eventStatus INTEGER DEFAULT 1)");
      }
      @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {}
    }.getWritableDatabase();
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    switch (URIS.match(uri)) {
      case CALENDARS: return db.query("calendars", projection, selection, args, null, null, sort);
      // The selection, arguments and sort passed for instances are ignored here, where the system
      // provider applies them. Rows come back sorted by begin only when begin is in the
      // projection.
      case INSTANCES: return instances(projection, Long.parseLong(uri.getPathSegments().get(2)),
          Long.parseLong(uri.getPathSegments().get(3)));
      default: throw new IllegalArgumentException("not answered here: " + uri);
    }
  }

  @Override public Uri insert(Uri uri, ContentValues v) {
    switch (URIS.match(uri)) {
      case CALENDARS: return ContentUris.withAppendedId(Calendars.CONTENT_URI, db.insertOrThrow("calendars", null, v));
      case EVENTS: return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("events", null, v));
      case EXCEPTION: {
        // The exception is an event of its own, tied to the series; what it does not say comes from
        // the series, and a cancelled one keeps the occurrence's own start.
        long id = ContentUris.parseId(uri);
        ContentValues e = new ContentValues();
        try (Cursor s = db.query("events", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
          if (!s.moveToFirst()) return null;
          for (String col : new String[]{Events.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION,
              Events.EVENT_TIMEZONE, Events.ALL_DAY, Events.ORGANIZER, Events.GUESTS_CAN_MODIFY})
            e.put(col, s.getString(s.getColumnIndexOrThrow(col)));
          e.put(Events.DTSTART, v.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
          e.put(Events.DURATION, durationOf(s));
        }
        e.putAll(v);
        e.put(Events.ORIGINAL_ID, id);
        return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("events", null, e));
      }
      default: throw new IllegalArgumentException("not answered here: " + uri);
    }
  }

  @Override public int update(Uri uri, ContentValues v, String selection, String[] args) {
    if (URIS.match(uri) != EVENT) throw new IllegalArgumentException("not answered here: " + uri);
    return db.update("events", v, "_id = ?", new String[]{uri.getLastPathSegment()});
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    if (URIS.match(uri) != EVENT) throw new IllegalArgumentException("not answered here: " + uri);
    String[] id = {uri.getLastPathSegment()};
    // Removes the event and its exceptions outright, while the system provider, for a caller that
    // is not a sync adapter, only marks the event deleted.
    db.delete("events", "original_id = ?", id);
    return db.delete("events", "_id = ?", id);
  }

  /**
   * Gives null for every URI, where the system provider gives MIME types.
   */
  @Override public String getType(Uri uri) { return null; }

  /** The occurrences that overlap [from, to), with each event's and its calendar's columns. */
  private Cursor instances(String[] projection, long from, long to) {
    List<Object[]> rows = new ArrayList<>();
    try (Cursor c = db.rawQuery("SELECT e.*, c.calendar_access_level, c.ownerAccount FROM events e"
        + " JOIN calendars c ON c._id = e.calendar_id", null)) {
      while (c.moveToNext()) {
        long start = c.getLong(c.getColumnIndexOrThrow(Events.DTSTART));
        boolean exception = !c.isNull(c.getColumnIndexOrThrow(Events.ORIGINAL_ID));
        if (exception && c.getInt(c.getColumnIndexOrThrow(Events.STATUS)) == Events.STATUS_CANCELED) continue;
        long length = c.isNull(c.getColumnIndexOrThrow(Events.DTEND)) ? seconds(c.getString(c.getColumnIndexOrThrow(Events.DURATION))) * 1000
            : c.getLong(c.getColumnIndexOrThrow(Events.DTEND)) - start;
        String rrule = c.getString(c.getColumnIndexOrThrow(Events.RRULE));
        for (long begin : rrule == null || exception ? List.of(start) : occurrences(c, start, rrule, to)) {
          if (begin >= to || begin + length <= from || (rrule != null && !exception && changed(c.getLong(0), begin))) continue;
          Object[] row = new Object[projection.length];
          for (int k = 0; k < projection.length; k++) {
            String col = projection[k];
            row[k] = col.equals(Instances.BEGIN) ? (Object) begin : col.equals(Instances.END) ? (Object) (begin + length)
                : col.equals(Instances.EVENT_ID) ? (Object) c.getLong(0) : c.getString(c.getColumnIndexOrThrow(col));
          }
          rows.add(row);
        }
      }
    }
    int b = List.of(projection).indexOf(Instances.BEGIN);
    if (b >= 0) rows.sort((x, y) -> Long.compare((Long) x[b], (Long) y[b]));
    MatrixCursor out = new MatrixCursor(projection);
    for (Object[] r : rows) out.addRow(r);
    return out;
  }

  /** Whether the series has an exception (changed or cancelled) at that occurrence. */
  private boolean changed(long series, long begin) {
    try (Cursor c = db.query("events", new String[]{"_id"}, "original_id = ? AND originalInstanceTime = ?",
        new String[]{String.valueOf(series), String.valueOf(begin)}, null, null, null)) {
      return c.moveToFirst();
    }
  }

  /** Starts of a FREQ=DAILY or WEEKLY rule (INTERVAL, COUNT, UNTIL) before the given end. */
  private static List<Long> occurrences(Cursor c, long start, String rrule, long before) {
    String tz = c.getString(c.getColumnIndexOrThrow(Events.EVENT_TIMEZONE));
    Calendar at = Calendar.getInstance(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
    at.setTimeInMillis(start);
    // Only FREQ, INTERVAL, COUNT and UNTIL are read, where the system provider expands full
    // RRULEs. BYDAY and every other part are ignored, and any FREQ other than WEEKLY steps by
    // days.
    int field = part(rrule, "FREQ").equals("WEEKLY") ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_MONTH;
    int step = part(rrule, "INTERVAL").isEmpty() ? 1 : Integer.parseInt(part(rrule, "INTERVAL"));
    int count = part(rrule, "COUNT").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(part(rrule, "COUNT"));
    long until = Long.MAX_VALUE;
    if (!part(rrule, "UNTIL").isEmpty()) {
      java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", java.util.Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      try { until = f.parse(part(rrule, "UNTIL")).getTime(); } catch (java.text.ParseException e) { throw new IllegalArgumentException(rrule); }
    }
    List<Long> out = new ArrayList<>();
    for (int n = 0; n < count && at.getTimeInMillis() < before && at.getTimeInMillis() <= until; n++, at.add(field, step))
      out.add(at.getTimeInMillis());
    return out;
  }

  private static String part(String rrule, String name) {
    Matcher m = Pattern.compile("(?:^|;)" + name + "=([^;]*)").matcher(rrule);
    return m.find() ? m.group(1) : "";
  }

  /** RFC 5545 duration, as the provider stores it: P3600S, PT1H30M, P1D, P1W. */
  private static long seconds(String d) {
    Matcher m = Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(d == null ? "" : d);
    if (!m.matches()) return 0;
    long[] unit = {0, 604800, 86400, 3600, 60, 1};
    long s = 0;
    for (int g = 1; g <= 5; g++) if (m.group(g) != null) s += Long.parseLong(m.group(g)) * unit[g];
    return s;
  }

  private static String durationOf(Cursor s) {
    int end = s.getColumnIndexOrThrow(Events.DTEND);
    return s.isNull(end) ? s.getString(s.getColumnIndexOrThrow(Events.DURATION))
        : "P" + (s.getLong(end) - s.getLong(s.getColumnIndexOrThrow(Events.DTSTART))) / 1000 + "S";
  }
}
