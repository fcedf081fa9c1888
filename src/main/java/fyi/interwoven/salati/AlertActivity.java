package fyi.interwoven.salati;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

// The full-screen half of a prayer alert.
//
// Shows over the lock screen and, on a tap, routes back into the app via the `salati://`
// deep-link scheme (intent/pray/prayed).
public class AlertActivity extends Activity {

  /**
   * Main-looper handler, so the delayed finish runs on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);

    // Show over the lock screen and wake the display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    JSONObject j;
    // A missing or unparsable "json" extra falls back to an empty object, so every field below
    // takes its default.
    try { j = new JSONObject(getIntent().getStringExtra("json")); } catch (Exception e) { j = new JSONObject(); }
    // Empty day or prayer still produces a deep link, just with empty query values.
    final String day = j.optString("day", "");
    final String prayer = j.optString("prayer", "");

    // Converts dp to pixels, e.g. 28 dp at density 2.0 gives 56 px.
    final float d = getResources().getDisplayMetrics().density;

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER);
    col.setPadding((int) (28 * d), (int) (48 * d), (int) (28 * d), (int) (64 * d));
    col.setBackgroundColor(Color.parseColor("#14213D"));

    col.addView(text(j.optString("icon", "🕌"), 64, Color.WHITE, false));
    col.addView(text(j.optString("title", "🕌 صلاتي"), 28, Color.WHITE, true));
    col.addView(text(j.optString("text", ""), 18, Color.parseColor("#C9D0DD"), false));

    String why = j.optString("why", "");
    if (!why.isEmpty()) {
      TextView w = text("«" + why + "»", 17, Color.parseColor("#F2C14E"), false);
      w.setPadding(0, (int) (14 * d), 0, 0);
      col.addView(w);
    }

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.VERTICAL);
    actions.setPadding(0, (int) (36 * d), 0, 0);

    // "open" defaults to true, so a payload without it gets the prayed / on-the-way pair.
    if (j.optBoolean("open", true)) {
      // Open prayer: mark it prayed, or say you're on the way.
      actions.addView(button("✓ صليت", "#2E7D5B", () -> go("salati://prayed?day=" + day + "&prayer=" + prayer)));
      actions.addView(button("🚶 رايح أصلي", "#24345F", () -> go("salati://pray?day=" + day + "&prayer=" + prayer)));
    } else {
      // Otherwise the only action is opening the app to set the niyyah.
      actions.addView(button("🤲 اعقد النية", "#2E7D5B", () -> go("salati://intent?day=" + day + "&prayer=" + prayer)));
    }
    // Only closes this screen; the notification is cancelled only through go().
    actions.addView(button("⏳ بعدين", "#1B2546", this::finish));

    col.addView(actions, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    setContentView(col);

    // Self-dismiss after two minutes if ignored.
    handler.postDelayed(this::finish, 120_000L);
  }

  private TextView text(String s, int sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(color);
    t.setGravity(Gravity.CENTER);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    // Raw pixels, not scaled by density like the other paddings.
    t.setPadding(0, 6, 0, 6);
    return t;
  }

  private TextView button(String label, String hex, Runnable onTap) {
    float d = getResources().getDisplayMetrics().density;
    TextView b = text(label, 20, Color.WHITE, true);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.parseColor(hex));
    bg.setCornerRadius(18 * d);
    b.setBackground(bg);
    int pad = (int) (16 * d);
    b.setPadding(0, pad, 0, pad);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = (int) (10 * d);
    b.setLayoutParams(lp);
    b.setOnClickListener(v -> onTap.run());
    return b;
  }

  private void go(String url) {
    // Clear the alert notification, then route back into the app via the deep-link scheme.
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Removes only a notification posted under this exact ID.
    nm.cancel(PrayerAlert.NOTE);

    final Intent go = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // Restricting to our own package keeps other apps that handle the same scheme from receiving
    // the link.
    go.setPackage(getPackageName());
    // Needed because the link is started just before this activity finishes.
    go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // On a locked phone, ask to dismiss the keyguard first and only open the app once that
    // succeeds. On an unlocked phone the app opens immediately.
    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked()) {
      // If dismissal fails or is cancelled, nothing is started and the alert stays up.
      km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
        @Override
        public void onDismissSucceeded() {
          startActivity(go);
          finish();
        }
      });
      return;
    }
    // Reached below API 26 or when the keyguard is not locked.
    startActivity(go);
    finish();
  }
}
