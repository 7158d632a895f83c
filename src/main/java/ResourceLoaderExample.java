import javax.microedition.midlet.MIDlet;

/**
 * Example MIDlet: calls ResourceLoader as the game does and prints what comes
 * back.
 */
public class ResourceLoaderExample extends MIDlet {

  /**
   * Loads resources and strings, prints them and ends the MIDlet.
   */
  protected void startApp() {
    // init must run first, since it reads the offset table and applies the stored locale.
    ResourceLoader.init();
    String[] names = ResourceLoader.getLocaleNames();
    for (int i = 0; i < names.length; i++) {
      System.out.println("locale " + i + ": " + names[i]);
    }
    int locale = ResourceLoader.findLocaleIndex();
    System.out.println("device locale " + System.getProperty("microedition.locale") + ": index "
      + locale);
    // A result of -1 means the device locale matches no shipped locale, so the stored one is kept.
    if (locale != -1) {
      ResourceLoader.setLocale(locale);
    }
    System.out.println(ResourceLoader.getString(0));
    System.out.println(ResourceLoader.formatString(1, new String[] { "42" }));
    System.out.println(ResourceLoader.formatString(2, new String[] { "3", "7" }));
    System.out.println("resource 0: " + ResourceLoader.loadBytes(0, "r").length + " bytes");
    System.out.println("image 4 width: " + ResourceLoader.loadImage(4, "r").getWidth());
    // The high bit marks entry 1 as temporary, which reads its own file and leaves the shared
    // stream where it was.
    System.out.println("temporary image 1 width: "
      + ResourceLoader.loadImage(1 | 0x80000000, "r").getWidth());
    ResourceLoader.closeStreams();
    notifyDestroyed();
  }

  /**
   * Does nothing: the example has no state to keep while paused.
   */
  protected void pauseApp() {
  }

  /**
   * Does nothing: the example holds no resources beyond ResourceLoader's
   * streams.
   * 
   * @param unconditional
   *          ignored
   */
  protected void destroyApp(boolean unconditional) {
  }
}
