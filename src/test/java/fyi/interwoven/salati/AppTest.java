package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.webkit.WebResourceRequest;

import com.getcapacitor.BridgeActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2 and 27: the app opens, takes links, and keeps its last crash. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  final Start h = new Start();

  @Test public void opensFromTheLauncher() throws Exception {
    // The default launch goes through the LauncherMale component; setIcon switches this elsewhere.
    assertTrue(h.launch(null).contains("to fyi.interwoven.salati.LauncherMale"));
    BridgeActivity a = (BridgeActivity) h.main.get();
    assertTrue(a instanceof MainActivity);
    assertNotNull(a.getBridge().getPlugin("Salati"));
    assertEquals("https://localhost", shadowOf(h.webView()).getLastLoadedUrl());
    // A minimal main-frame GET for the root, enough to ask the bridge's local server for the page
    // directly.
    WebResourceRequest page = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("https://localhost/"); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    String html = new String(a.getBridge().getLocalServer().shouldInterceptRequest(page).getData().readAllBytes(), "UTF-8");
    assertTrue(html.contains("<h1>صلاتي</h1>"));
    // the insets script, after 600 ms and again after 2500 ms
    assertEquals(2, h.page.size());
    // The first script run sets both --nat-top and --nat-bottom to 0px.
    assertTrue(h.page.get(0).contains("'--nat-top','0px'") && h.page.get(0).contains("'--nat-bottom','0px'"));
  }

  @Test public void turnsNfcAndSharingIntoLinks() throws Exception {
    h.launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("salati://tag?id=1")).setClass(h.app, MainActivity.class));
    // An NDEF launch is rewritten to ACTION_VIEW with the tag URI, while an nfc intent to the
    // running activity keeps its NDEF action.
    assertEquals(Intent.ACTION_VIEW + " salati://tag?id=1", h.main.get().getIntent().getAction() + " " + h.main.get().getIntent().getData());
    h.run("intent nfc");
    assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, h.mainIntent.getAction());
    h.run("intent view salati://prayed?day=2026-12-16");
    assertEquals("salati://prayed?day=2026-12-16", h.mainIntent.getData().toString());
    // Share text "B b" with subject A becomes subject, newline, text, encoded as A%0AB%20b. With
    // no subject only the text is sent.
    h.run("intent send \"B b\" A");
    assertEquals(Intent.ACTION_VIEW + " salati://share?text=A%0AB%20b", h.mainIntent.getAction() + " " + h.mainIntent.getData());
    h.run("intent send B");
    assertEquals("salati://share?text=B", h.mainIntent.getData().toString());
    // Text that already contains the subject is not prefixed with it.
    h.run("intent send \"see A here\" A");
    assertEquals("salati://share?text=see%20A%20here", h.mainIntent.getData().toString());
  }

  @Test public void sharingAtLaunchBecomesALink() throws Exception {
    h.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "B").putExtra(Intent.EXTRA_SUBJECT, "A")
        .setClass(h.app, MainActivity.class));
    assertEquals("salati://share?text=A%0AB", h.main.get().getIntent().getData().toString());
  }

  @Test public void keepsTheLastCrash() throws Exception {
    h.launch(null);
    // The throw happens on another thread, and join waits for it, so the crash is stored before it
    // is read.
    Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
    t.start();
    t.join();
    assertTrue(h.data("lastCrash", "{}").getString("text").contains("IllegalStateException: boom"));
    // A read with clear true still returns the stored text, and the next read finds it empty.
    assertTrue(h.data("lastCrash", "{\"clear\":true}").getString("text").contains("boom"));
    assertEquals("", h.data("lastCrash", "{}").getString("text"));
  }
}
