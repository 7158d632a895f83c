/*
 * Exercises ResourceLoader against the shipped files r, l and 1 with JUnit 4, checking raw bytes,
 * stream lengths, images, locale lookup and string formatting. Every test starts from locale 0
 * with a fresh init and ends with the locale property cleared and the shared streams closed, so no
 * test inherits a stream position or locale from another. Byte entries are checked by their PNG
 * width and trailer, and string entries by their text, which names the locale and the entry index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests each ResourceLoader job on the shipped files r, l and 1.
 */
public class ResourceLoaderTest {

  /**
   * The sign bit, ORed into an entry index to request a temporary entry; for example, 1 |
   * TEMPORARY is 0x80000001.
   */
  private static final int TEMPORARY = 0x80000000;

  @Before
  public void setUp() {
    // GameSettings is static and outlives each test, so a locale stored by an earlier test must be
    // reset before init reads it.
    GameSettings.setValue(12, 0);
    ResourceLoader.init();
  }

  @After
  public void tearDown() {
    // Cleared so a device locale set by findLocaleIndexMatchesDeviceLocale does not reach later
    // tests.
    System.clearProperty("microedition.locale");
    ResourceLoader.closeStreams();
  }

  /** Entry i is a blank PNG i + 1 pixels wide: checks where it starts, its width and where it ends. */
  private static void assertPng(int width, byte[] data) {
    assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, slice(data, 0, 4));
    // A PNG's IHDR width is a big-endian int at offset 16; these images are narrow, so bytes 18
    // and 19 hold all of it, e.g. width 10 is 0x00 0x0A.
    assertEquals(width, (data[18] & 0xFF) << 8 | data[19] & 0xFF);
    // The IEND chunk type is followed by a four-byte CRC, so it starts eight bytes before the end.
    assertArrayEquals(new byte[] { 'I', 'E', 'N', 'D' }, slice(data, data.length - 8, 4));
  }

  private static byte[] slice(byte[] data, int from, int length) {
    byte[] part = new byte[length];
    System.arraycopy(data, from, part, 0, length);
    return part;
  }

  @Test
  public void initAppliesOffsetsAndStoredLocale() {
    // Locale 1 is stored before init, so init must pick it up and serve German strings.
    GameSettings.setValue(12, 1);
    ResourceLoader.init();
    assertEquals(2, ResourceLoader.localeCount);
    assertEquals("de-DE 0", ResourceLoader.getString(0));
    assertPng(1, ResourceLoader.loadBytes(0, "r"));
  }

  @Test
  public void loadBytesSkipsForwardReopensBackwardAndReadsTemporaryFile() {
    // Entries 6, 3 and 0 are read in falling order, so each read lies behind the stream's position
    // and forces r to reopen.
    assertPng(7, ResourceLoader.loadBytes(6, "r"));
    assertPng(4, ResourceLoader.loadBytes(3, "r"));
    assertPng(1, ResourceLoader.loadBytes(0, "r"));
    // the stream sits before the temporary entry 1, whose bytes are not in r
    assertPng(3, ResourceLoader.loadBytes(2, "r"));
    assertPng(2, ResourceLoader.loadBytes(1 | TEMPORARY, "r"));
    // the temporary file leaves the shared stream where it was
    assertPng(5, ResourceLoader.loadBytes(4, "r"));
    // a read from another file leaves its stream shared, so the next read from r reopens r
    ResourceLoader.loadBytes(0, "l");
    assertPng(6, ResourceLoader.loadBytes(5, "r"));
    assertNull(ResourceLoader.loadBytes(-1, "r"));
  }

  @Test
  public void getDataLengthAndOpenStreamFollowTheOffsetTable() throws IOException {
    // Entry 1 comes from its temporary file, which holds 68 bytes.
    assertEquals(68, ResourceLoader.getDataLength(1 | TEMPORARY, "r"));
    assertEquals(0, ResourceLoader.getDataLength(60, "r"));
    assertEquals(0, ResourceLoader.getDataLength(-1, "r"));
    byte[] data = new byte[ResourceLoader.getDataLength(0, "r")];
    DataInputStream in = ResourceLoader.openStream(0, "r");
    in.readFully(data);
    in.close();
    assertPng(1, data);
    data = new byte[ResourceLoader.getDataLength(1 | TEMPORARY, "r")];
    in = ResourceLoader.openStream(1 | TEMPORARY, "r");
    in.readFully(data);
    // Once the entry's full length is read, the stream is at its end.
    assertEquals(-1, in.read());
    in.close();
    assertPng(2, data);
    assertNull(ResourceLoader.openStream(-1, "r"));
  }

  @Test
  public void loadImageDecodesOnceAndCaches() {
    // Starts MicroEmulator headless so Image objects can be created outside a device.
    org.microemu.app.Headless.main(new String[0]);
    Image image = ResourceLoader.loadImage(9, "r");
    assertEquals(10, image.getWidth());
    // Getting the same object back shows the second call came from the cache, not a new decode.
    assertSame(image, ResourceLoader.loadImage(9, "r"));
    assertEquals(2, ResourceLoader.loadImage(1 | TEMPORARY, "r").getWidth());
    assertNull(ResourceLoader.loadImage(-1, "r"));
  }

  @Test
  public void getLocaleNamesReadsNamesAfterStringBlock() {
    assertArrayEquals(new String[] { "English", "Deutsch" }, ResourceLoader.getLocaleNames());
  }

  @Test
  public void findLocaleIndexMatchesDeviceLocale() {
    System.setProperty("microedition.locale", "de-DE");
    // de-DE is the second locale, index 1; fr-FR matches none, giving -1.
    assertEquals(1, ResourceLoader.findLocaleIndex());
    System.setProperty("microedition.locale", "fr-FR");
    assertEquals(-1, ResourceLoader.findLocaleIndex());
  }

  @Test
  public void setLocaleSwitchesStringsAndStoresIndex() {
    assertEquals("en-US 3", ResourceLoader.getString(3));
    ResourceLoader.setLocale(1);
    assertEquals(1, GameSettings.getValue(12));
    assertEquals("de-DE 3", ResourceLoader.getString(3));
    ResourceLoader.setLocale(0);
    assertEquals("en-US 4", ResourceLoader.getString(4));
  }

  @Test
  public void getStringSkipsForwardAndReopensForEarlierRepeatedAndAfterLast() {
    assertEquals("en-US 5", ResourceLoader.getString(5));
    assertEquals("en-US 9", ResourceLoader.getString(9));
    // Asking for 9 twice and then 7 covers the repeated and earlier cases, which reopen the string
    // stream.
    assertEquals("en-US 9", ResourceLoader.getString(9));
    assertEquals("en-US 7", ResourceLoader.getString(7));
    assertEquals("en-US 119", ResourceLoader.getString(119));
    assertEquals("en-US 119", ResourceLoader.getString(119));
    assertNull(ResourceLoader.getString(-1));
  }

  @Test
  public void formatStringFillsPlaceholders() {
    assertEquals("en-US 1 42", ResourceLoader.formatString(1, new String[] { "42" }));
    assertEquals("en-US 2 a b", ResourceLoader.formatString(2, new String[] { "a", "b" }));
    // With a null argument array, the placeholder %U is left as it stands.
    assertEquals("en-US 1 %U", ResourceLoader.formatString(1, null));
    assertNull(ResourceLoader.formatString(-1, new String[] { "42" }));
  }

  @Test
  public void readsWorkAfterCloseStreams() {
    ResourceLoader.getString(5);
    ResourceLoader.loadBytes(5, "r");
    ResourceLoader.closeStreams();
    // Both reads after closeStreams must open fresh streams.
    assertEquals("en-US 8", ResourceLoader.getString(8));
    assertPng(9, ResourceLoader.loadBytes(8, "r"));
  }
}
