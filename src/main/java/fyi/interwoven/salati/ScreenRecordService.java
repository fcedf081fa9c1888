/*
 * Captures the screen into an H.264 MPEG-4 file under files/recordings, driven by the consent
 * result that start passes on. start packs the result code, the consent Intent and the mic flag
 * into the service Intent. onStartCommand goes foreground, prepares the MediaRecorder, turns the
 * consent into a MediaProjection and mirrors it onto the recorder's surface through a virtual
 * display. onDestroy releases all three and clears "on", whether the recording was stopped, the
 * projection ended or setup failed. Success and failure are both reported only through the shared
 * prefs.
 */
package fyi.interwoven.salati;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Records the screen to an .mp4 in the app's files after the user's consent (startRecord). The
 * state goes to the prefs "salati_record": on, start, path, err.
 */
public class ScreenRecordService extends Service {
  /**
   * Channel id handed to StatusService.foreground. The same text is also written out literally as
   * the prefs file name below.
   */
  static final String CHANNEL = "salati_record";
  /**
   * Non-null from setup until onDestroy. While it is set, onStartCommand ignores any further
   * start.
   */
  private MediaRecorder recorder;
  /**
   * The projection and display are kept so onDestroy can release them. Either stays null if setup
   * threw before it was made.
   */
  private MediaProjection projection;
  private VirtualDisplay display;

  /**
   * From API 26 on, a service started this way must call startForeground promptly. onStartCommand
   * therefore calls foreground before it does anything else.
   */
  static void start(Context c, int resultCode, Intent data, boolean mic){
    Intent i = new Intent(c, ScreenRecordService.class).putExtra("code", resultCode).putExtra("data", data).putExtra("mic", mic);
    if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
  }

  /**
   * stopService leads to onDestroy, which finalises the file and sets "on" to false.
   */
  static void stop(Context c){ c.stopService(new Intent(c, ScreenRecordService.class)); }

  @Override public int onStartCommand(Intent i, int f, int id){
    // In the foreground before the projection is taken, as Android 14 asks.
    StatusService.foreground(this, 7760, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, CHANNEL, "Screen recording · تسجيل الشاشة",
      "⏺ صلاتي", "بيسجّل الشاشة");
    SharedPreferences p = getSharedPreferences("salati_record", MODE_PRIVATE);
    // A restart with no Intent, or a second start while recording, returns here. The foreground
    // call above has still run.
    if (i == null || recorder != null) return START_NOT_STICKY;
    try {
      boolean mic = i.getBooleanExtra("mic", false);
      DisplayMetrics dm = getResources().getDisplayMetrics();
      File dir = new File(getFilesDir(), "recordings");
      dir.mkdirs();
      // Named by the wall-clock millisecond, so each recording gets a file of its own.
      File out = new File(dir, "salati-" + System.currentTimeMillis() + ".mp4");
      // The Context constructor exists only from API 31, so older releases use the no-argument
      // one.
      recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(this) : new MediaRecorder();
      // MediaRecorder wants sources set before the output format and encoders after it. That is
      // why the mic source and the AAC encoder sit on either side of setOutputFormat.
      if (mic) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      if (mic) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      // The video size is the screen's pixel size, the same size the virtual display is created
      // with below.
      recorder.setVideoSize(dm.widthPixels, dm.heightPixels);
      recorder.setVideoFrameRate(30);
      recorder.setVideoEncodingBitRate(6_000_000);
      recorder.setOutputFile(out.getPath());
      // prepare must run before getSurface, whose surface the virtual display draws into.
      recorder.prepare();
      MediaProjectionManager mpm = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
      // The code and data are the consent activity's result as passed through start. A missing
      // code reads as 0.
      projection = mpm.getMediaProjection(i.getIntExtra("code", 0), i.getParcelableExtra("data"));
      // Thrown so the catch records an error and the service stops.
      if (projection == null) throw new IllegalStateException("no screen capture");
      // Android 14 wants a callback before the display; the projection ending ends the recording.
      projection.registerCallback(new MediaProjection.Callback(){ @Override public void onStop(){ stopSelf(); } }, new Handler(Looper.getMainLooper()));
      display = projection.createVirtualDisplay("salati-record", dm.widthPixels, dm.heightPixels, dm.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
      // Started only once the display is drawing into the recorder's surface.
      recorder.start();
      // err is reset to empty on success, so an earlier failure no longer shows.
      p.edit().putBoolean("on", true).putLong("start", System.currentTimeMillis()).putString("path", out.getPath()).putString("err", "").apply();
    } catch (Exception e) {
      // Some exceptions carry no message, so toString is used to give at least the class name.
      p.edit().putString("err", e.getMessage() != null ? e.getMessage() : e.toString()).putBoolean("on", false).apply();
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override public void onDestroy(){
    // stop throws if the recorder never started or captured nothing, as after a failed setup. The
    // throw is swallowed so release still runs.
    try { if (recorder != null) recorder.stop(); } catch (Exception ignore) {}
    if (recorder != null) recorder.release();
    if (display != null) display.release();
    if (projection != null) projection.stop();
    // Cleared so a later onStartCommand on the same instance sees no recorder.
    recorder = null; display = null; projection = null;
    // path stays for stopRecord and shareRecording
    getSharedPreferences("salati_record", MODE_PRIVATE).edit().putBoolean("on", false).apply();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i){ return null; }
}
