/*
 * Records the callback that start passes and calls it once, on the first stop after start. A stop
 * before start does nothing.
 */
package projection;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stand-in for the system's media projection token (android.media.projection.IMediaProjection), which
 * the projection service hands the screen-capture consent and which Robolectric does not have. The
 * start puts one in the consent's answer, as the system does. It answers only what MediaProjection
 * calls on it: start, with the callback that the projection hands it, and stop, which ends the
 * projection and tells that callback.
 */
public class ProjectionTokenStub extends Binder {
  private IMediaProjectionCallback callback;
  private boolean started, stopped;

  public ProjectionTokenStub() {
    attachInterface(new IMediaProjection.Default() {
      @Override public void start(IMediaProjectionCallback c) {
        started = true;
        callback = c;
      }
      @Override public void stop() throws RemoteException {
        if (!started || stopped) return;
        stopped = true;
        callback.onStop();
      }
    }, IMediaProjection.Stub.DESCRIPTOR);
  }

  /** The consent's data as the system gives it: the token under EXTRA_MEDIA_PROJECTION. */
  public Intent data() {
    Bundle b = new Bundle();
    b.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this);
    return new Intent().putExtras(b);
  }

  /** Whether an app took the projection and has not stopped it. */
  public boolean projecting() { return started && !stopped; }
}
