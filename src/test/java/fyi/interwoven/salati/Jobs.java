/*
 * Gives the Robolectric job tests a shared base. Each test gets a fresh Start instance in h, and
 * small readers report what the shadowed system holds: posted notifications, their action titles,
 * armed alarms and overlay window texts. Before every test the FileProvider cache is cleared by
 * reflection. After every test each service still listed is destroyed, so nothing carries from one
 * test into the next. Subclasses drive the app through h and check the results with these readers.
 */
package fyi.interwoven.salati;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the job tests share: the start's host, and a look at what the system holds. */
@RunWith(RobolectricTestRunner.class)
public abstract class Jobs {
  /**
   * Built anew for every test, because JUnit creates a new instance of the class for each test
   * method.
   */
  final Start h = new Start();

  static long now() { return Start.now(); }

  /** A JSON object from key, value pairs. */
  static JSONObject obj(Object... kv) throws Exception {
    JSONObject o = new JSONObject();
    // Reads the arguments two at a time: even indexes are keys cast to String, and odd ones are
    // their values. An odd-length array throws ArrayIndexOutOfBoundsException on its last key, and
    // a non-String key throws ClassCastException.
    for (int k = 0; k < kv.length; k += 2) o.put((String) kv[k], kv[k + 1]);
    return o;
  }

  /** Each test is a new process: FileProvider's static cache would keep an earlier test's folders. */
  @Before public void newProcess() throws Exception {
    // Looks up the private static field by name; if that name is absent, getDeclaredField throws
    // NoSuchFieldException and every test fails in setup.
    java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((java.util.Map<?, ?>) cache.get(null)).clear();
  }

  /** The system ends what is still running, as between two uses of the phone. */
  @After public void stopServices() { for (String s : new java.util.ArrayList<>(h.services.keySet())) h.destroy(s); }

  SharedPreferences prefs(String name) { return h.app.getSharedPreferences(name, Context.MODE_PRIVATE); }

  JSONObject data(String method, String options) throws Exception { return h.data(method, options); }

  NotificationManager nm() { return h.nm(); }

  /** A notification's title and text, or null when it is not posted. */
  String note(int id) {
    Notification n = shadowOf(nm()).getNotification(id);
    // Joins title and text with " · "; by string concatenation, a missing extra shows up as the
    // word null.
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  /** The action titles of a notification. */
  java.util.List<String> actions(int id) {
    java.util.List<String> out = new java.util.ArrayList<>();
    Notification n = shadowOf(nm()).getNotification(id);
    // The notification must already be posted, because n is used without a null check; a null
    // actions array gives an empty list.
    if (n.actions != null) for (Notification.Action a : n.actions) out.add(a.title.toString());
    return out;
  }

  /** The alarm armed for that receiver, or null. */
  ScheduledAlarm alarm(Class<?> receiver) {
    // Matches on the component class name saved in each alarm's PendingIntent and returns the
    // first match in the order the shadow lists them.
    for (ScheduledAlarm a : shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
      if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
    return null;
  }

  /** The texts of the overlay windows, one string a window. */
  String overlays() {
    StringBuilder o = new StringBuilder();
    // Each window adds one line, so with no windows the result is the empty string that the tests
    // compare against.
    for (android.view.View v : h.overlays()) o.append(String.join("|", Start.texts(v, new java.util.ArrayList<>()))).append('\n');
    return o.toString();
  }
}
