/*
 * Records fixes from GPS and the network provider about once a minute into per-day CSV files under
 * files/track, and passes each fix on to StatusService.checkHome. onCreate goes foreground, sets
 * the static running flag and subscribes to both providers on the main looper. onLocationChanged
 * appends a line to the file for the fix's own date. onDestroy unsubscribes and clears running.
 */
package fyi.interwoven.salati;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * Foreground service that logs the position: one "t,lat,lng,acc" line a fix (epoch ms, degrees,
 * degrees, whole metres) in the day's file, read by getTrack and MoveCheckReceiver, and each fix
 * handed to StatusService.checkHome.
 */
public class TrackService extends Service implements LocationListener {
  static final String CHANNEL = "salati_track";
  /**
   * True from onCreate to onDestroy. volatile lets threads other than the main thread see the
   * current value.
   */
  static volatile boolean running = false;

  /** The track file of the given day, under the app's files folder. */
  static File fileFor(Context c, Date day){
    // Locale.US keeps ASCII digits in the file name whatever the device language. The date is
    // taken in the default time zone.
    return new File(new File(c.getFilesDir(), "track"), new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(day) + ".csv");
  }

  @Override public void onCreate(){
    super.onCreate();
    StatusService.foreground(this, 7750, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, CHANNEL, "Track · المسار", "📍 صلاتي", "بيسجّل مكانك");
    running = true;
    // A fix a minute, moving or not: recentMoveMeters wants fixes 2 minutes apart within the last 6,
    // and lastPosition trusts one under 15 minutes old.
    LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
    for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      // Each provider is tried on its own, so a missing provider or a refused permission leaves
      // the other one subscribed.
      try { lm.requestLocationUpdates(p, 60000L, 0f, this, Looper.getMainLooper()); } catch (Exception ignore) {}
    }
  }

  /**
   * START_STICKY asks the system to recreate the service after it is killed. The Intent is not
   * read.
   */
  @Override public int onStartCommand(Intent i, int f, int id){ return START_STICKY; }

  @Override public void onLocationChanged(Location l){
    // The file is chosen from the fix's own time rather than the current time, so a fix taken just
    // before midnight lands in that day's file.
    File f = fileFor(this, new Date(l.getTime()));
    f.getParentFile().mkdirs();
    // The file is opened in append mode and closed for each fix. A failed write drops that line,
    // but checkHome still runs.
    try (FileWriter w = new FileWriter(f, true)) {
      w.write(l.getTime() + "," + l.getLatitude() + "," + l.getLongitude() + "," + Math.round(l.getAccuracy()) + "\n");
    } catch (Exception ignore) {}
    StatusService.checkHome(this, l.getLatitude(), l.getLongitude());
  }

  @Override public void onDestroy(){
    ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    running = false;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i){ return null; }
}
