/*
 * Revives StatusService when its card is swiped away or the periodic wake finds the service down,
 * and re-arms the wake for as long as statusOn holds.
 */
package fyi.interwoven.salati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The status card's watchdog: StatusService.scheduleWatch wakes it every 15 minutes, and the
 * card's delete intent sends it "swiped". While statusOn, the card is brought back and the next
 * watch armed; after stopStatus it does nothing.
 */
public class StatusWatch extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i){
    boolean on = c.getSharedPreferences(StatusService.PREFS, Context.MODE_PRIVATE).getBoolean("statusOn", false);
    // A swipe is always noted, but the card is restarted only while statusOn is true. A swipe does
    // not arm a new watch.
    if ("swiped".equals(i.getAction())) { StatusService.noteGone(c, "swiped"); if (on) StatusService.start(c); return; }
    if (!on) return;
    if (!StatusService.isRunning()) { StatusService.noteGone(c, "watchdog: service was not running"); StatusService.start(c); }
    StatusService.scheduleWatch(c);
  }
}
