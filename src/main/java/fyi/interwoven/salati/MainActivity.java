package fyi.interwoven.salati;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

/**
 * نقطة دخول التطبيق الأصلي: يسجّل إضافة صلاتي، ويدفع حواف النظام للويب،
 * ويحوّل نوايا NFC والمشاركة إلى روابط يفهمها الجسر.
 */
public class MainActivity extends BridgeActivity {

    // آخر سكربت حواف انحقن في الويب.
    private String insetJs = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // لازم التسجيل قبل super.onCreate (اللي يبني الـ WebView/الجسر).
        registerPlugin(SalatiPlugin.class);
        // The last uncaught crash is kept for lastCrash (commit: the process is about to end), then
        // handed on to the handler that was there before.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        final android.content.Context app = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            app.getSharedPreferences("salati_native", MODE_PRIVATE).edit()
                .putString("lastCrash", android.util.Log.getStackTraceString(e)).commit();
            if (prev != null) prev.uncaughtException(t, e);
        });
        // The launch intent is rewritten before super.onCreate, so setup already sees the
        // converted link.
        asLink(getIntent());
        super.onCreate(savedInstanceState);
    }

    /** يدفع الحواف الحالية للويب: --nat-top/--nat-bottom بوحدة dp (صفر لو النافذة عاملة padding بنفسها).
     *  يحقن بعد ٦٠٠ ملي ث وبعد ٢٥٠٠. يفشل بصمت. */
    private void pushInsets() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            final WebView w = getBridge().getWebView();
            final Runnable apply = () -> { try {
                WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
                if (wi == null) return;
                Insets si = wi.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                float d = getResources().getDisplayMetrics().density;
                // If the window already pads the decor view, 0 avoids doubled spacing. Otherwise
                // px become dp: 96 px top at density 3.0 gives 32px.
                int top = getWindow().getDecorView().getPaddingTop() > 0 ? 0 : Math.round(si.top / d);
                int bot = getWindow().getDecorView().getPaddingBottom() > 0 ? 0 : Math.round(si.bottom / d);
                insetJs = "document.documentElement.style.setProperty('--nat-top','" + top
                    + "px');document.documentElement.style.setProperty('--nat-bottom','" + bot + "px');";
                w.evaluateJavascript(insetJs, null);
            } catch (Throwable t) { } };
            // Two tries, because insets may not be ready at first. Each re-reads the insets, and a
            // failed try leaves the previous values.
            w.postDelayed(apply, 600); w.postDelayed(apply, 2500);
        } catch (Throwable t) { }
    }

    @Override
    public void onResume() { super.onResume(); pushInsets(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) pushInsets(); }

    /**
     * Rewritten before super.onNewIntent for the same reason as in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) { asLink(intent); super.onNewIntent(intent); }

    /** يحوّل نوايا NFC والمشاركة إلى ACTION_VIEW برابط يفهمه الجسر. */
    private static void asLink(Intent intent) {
        if (intent == null) return;
        // وسم NFC فيه رابط: نعامله كفتح رابط عادي.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Uri t = intent.getData();
            // Only an NFC intent with data becomes ACTION_VIEW, and its URI is kept as is.
            if (t != null) { intent.setAction(Intent.ACTION_VIEW); }
        }
        // مشاركة نص للتطبيق: نحوّله لرابط salati://share.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String txt = intent.getStringExtra(Intent.EXTRA_TEXT);
            String sub = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (txt != null) {
                // Subject goes on its own line unless the text already contains it: subject "A",
                // text "B" gives "A\nB".
                String body = (sub != null && !txt.contains(sub) ? sub + "\n" : "") + txt;
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("salati://share?text=" + Uri.encode(body)));
            }
        }
    }
}
