/*
 * Each tag() call hands out a writable NDEF tag with a new cookie, which makes earlier tags stale.
 * Writes always succeed and are kept in written.
 */
package nfc;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/**
 * Stand-in for a writable NFC tag held to the phone: the tag service behind android.nfc.Tag
 * (android.nfc.INfcTag), which Robolectric does not have. The start hands its tag to the reader
 * mode that the app turned on. It answers only what the framework's Tag and Ndef call on it: whether
 * the tag is still the one held (its cookie), whether it holds NDEF, and the write, whose message it
 * keeps.
 */
public class TagStub extends INfcTag.Default {
  private static final int SUCCESS = 0;
  /** What was written to the tag last, or null. */
  public NdefMessage written;
  private long cookie;

  @Override public boolean isTagUpToDate(long c) { return c == cookie; }

  @Override public boolean isNdef(int handle) { return true; }

  @Override public int ndefWrite(int handle, NdefMessage msg) {
    written = msg;
    return SUCCESS;
  }

  /** A tag held to the phone, as the reader hands it: NDEF type 2, writable; an earlier one is out of date. */
  public Tag tag() {
    Bundle ndef = new Bundle();
    ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
    ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
    ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
    Tag t = new Tag(new byte[]{4, 0x2a, 0x19, 0x5c, 0x11, 0x32, (byte) 0x80}, new int[]{TagTechnology.NDEF},
        new Bundle[]{ndef}, 1, ++cookie, this);
    // Robolectric's connect() only sets a flag of its own: the tag is marked connected to NDEF here,
    // as the system marks it when the app connects.
    t.setConnectedTechnology(TagTechnology.NDEF);
    return t;
  }
}
