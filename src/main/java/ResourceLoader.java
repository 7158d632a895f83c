import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources from the resource file. Contains methods for retrieving
 * formatted and unformatted strings from the locale file.
 */
public final class ResourceLoader {

  private static ResourceLoader instance = null;

  private static int[] offsets = null;

  private static int[] localeOffsets = null;

  private static int lastIndex = -2;

  private static DataInputStream dataStream;

  private static String resourceName;

  private static int stringIndex = -2;

  private static DataInputStream stringStream;

  private static Image[] images = null;

  public static short localeCount;

  private ResourceLoader() {

  }

  /**
   * Initializes the ResourceLoader, opening streams to the resource and locale
   * files, creating buffers for resource offsets and data retrieved from the
   * locale file, and populating those buffers with index positions for faster
   * access. This is done on initialization to allow access by index values
   * later on.
   * <p>
   * There are currently 73 resource offsets and 120 strings per locale in the
   * corresponding static arrays.
   */
  public static void init() {
    // only one ResourceLoader instance allowed
    if (instance == null) {
      instance = new ResourceLoader();
    }

    try {
      // open input stream to resource file
      resourceName = "r";
      // The instance exists only to supply the class used for resource lookup.
      InputStream in = instance.getClass().getResourceAsStream(resourceName);
      dataStream = new DataInputStream(in);

      // get and store resource offset positions
      offsets = new int[73];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = dataStream.readInt();
      }

      // The shared stream sits just past the 73 * 4 = 292 byte offset table. Forward skips treat
      // that position as offsets[0].
      lastIndex = 0;

      images = new Image[48];

      // open input stream to locale file
      in = instance.getClass().getResourceAsStream("l");
      stringStream = new DataInputStream(in);

      // read the number of locales
      localeCount = stringStream.readShort();

      // close the stream and reset index to clean state
      stringStream.close();
      stringStream = null;
      stringIndex = -2;

      // allocate locale offsets array
      localeOffsets = new int[120];

      // sets the locale to the one stored in the game variables
      setLocale(GameSettings.getValue(12));
    } catch (Exception e) {
    }
  }

  /**
   * Gets the raw byte data for a resource at an index value. This calls
   * <code>openStream()</code> when the already open stream cannot be reused.
   * 
   * @param index
   *          the index of the resource
   * @param filename
   *          the filename
   * @return an array of bytes containing the resource data, or
   *         <code>null</code> if the stream couldn't be initialized
   */
  public static byte[] loadBytes(int index, String filename) {
    byte[] data = null;
    if (index == -1) {
      return null;
    }

    try {
      DataInputStream in = null;
      // The shared stream only moves forward, so it is reused only for a regular index at or after
      // lastIndex in the same file. A set top bit marks a temporary resource, which always gets
      // its own stream.
      if (lastIndex == -2 || index < lastIndex || !resourceName.equals(filename)
        || (index & 0x80000000) != 0) {
        // creates new stream
        in = openStream(index, filename);

        // For a regular index, the old shared stream is closed here. The new stream becomes the
        // shared one once its data has been read.
        if ((index & 0x80000000) == 0 && dataStream != null) {
          // closes the shared stream, replaced by the newly opened one
          dataStream.close();
          dataStream = null;
        }
      } else {
        // moves forward the pointer of the already open stream
        int lastOffset = lastIndex;
        while (offsets[lastOffset] < 0) {
          lastOffset++;
        }

        dataStream.skipBytes(offsets[index] - offsets[lastOffset]);
        in = dataStream;
      }

      int size = getDataLength(index, filename);
      data = new byte[size];

      for (int i = 0; i < data.length; i++) {
        data[i] = in.readByte();
      }

      // closes stream if temp resource
      if ((index & 0x80000000) == 0) {
        // The stream now sits at the end of this resource, which is where the entry after it
        // begins.
        lastIndex = index + 1;
        dataStream = in;
        resourceName = filename;
      } else {
        in.close();
      }
    } catch (Exception e) {
    }
    return data;
  }

  /**
   * Opens a data stream for raw resource data. If the resource is a temporary
   * resource, then the stream is positioned at the beginning of the file named
   * by its index, otherwise it is offset by the index value.
   * 
   * @param index
   *          the identifier for the resource
   * @return an input stream for the resource data file
   * @see loadBytes
   */
  public static DataInputStream openStream(int index, String filename) {
    DataInputStream stream = null;
    if (index == -1) {
      return null;
    }

    try {
      String name = null;
      if ((index & 0x80000000) != 0) {
        // A temporary resource is a separate file named by the decimal value of its low 31 bits,
        // read from its start.
        name = "" + (index & 0x7FFFFFFF);
      } else {
        name = filename;
      }
      InputStream in = instance.getClass().getResourceAsStream(name);

      stream = new DataInputStream(in);

      if ((index & 0x80000000) == 0) {
        stream.skipBytes(offsets[index]);
      }
    } catch (Exception e) {
    }
    return stream;
  }

  /**
   * Returns an image associated with the index value. Images are calculated and
   * retrieved from the <code>loadBytes()</code> method to a local cache so any
   * identifier only has to be loaded once during the lifetime of the program.
   * 
   * @param index
   *          the resource identifier
   * @return an Image decoded from the resource data at index
   */
  public static Image loadImage(int index, String filename) {
    Image image = null;
    if (index == -1) {
      return null;
    }

    // The cache slot uses only the low 31 bits, so a temporary and a regular index with equal low
    // bits share one slot. The slot must be below 48.
    int pos = index & 0x7FFFFFFF;

    image = images[pos];
    if (image == null) {
      byte[] data = loadBytes(index, filename);
      image = Image.createImage(data, 0, data.length);
      images[pos] = image;
    }
    return image;
  }

  /**
   * Gets the length of the data corresponding to a specific index. For regular
   * resources the length is the difference between the next non-negative
   * offset and the resource's own offset; for temporary resources it is the
   * negated value stored in the offset table.
   * 
   * @param index
   *          the value of the resource
   * @return the size of the resource, in bytes
   */
  public static int getDataLength(int index, String filename) {
    int val = 0;
    if (index == -1) {
      return 0;
    }

    // A regular resource runs up to the next non-negative offset. For example, offsets 300, -50,
    // 420 give entry 0 a length of 120. The index must have a non-negative entry after it.
    if ((index & 0x80000000) == 0) {
      int nextOffset = index + 1;
      while (offsets[nextOffset] < 0) {
        nextOffset++;
      }

      val = offsets[nextOffset] - offsets[index];
    } else {
      // A temporary resource stores its size negated in the offset table at its low 31 bits.
      val = -offsets[index & 0x7FFFFFFF];
    }
    return val;
  }

  /**
   * Closes the resource and locale file streams currently open.
   */
  public static void closeStreams() {
    try {
      if (dataStream != null) {
        // A value of -2 marks that no positioned stream exists, so the next read reopens the file.
        lastIndex = -2;
        dataStream.close();
        dataStream = null;
      }

      if (stringStream != null) {
        stringIndex = -2;
        stringStream.close();
        stringStream = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reads the locale file to get string names for each locale. The data stream
   * used in this method is closed afterwards. Locale names are read to a
   * <code>String</code> array of length equal to the number of locale entries
   * in the first two-byte value located at the start of the file.
   * 
   * @return an array of locale names, indexed by their position in the file
   */
  public static String[] getLocaleNames() {
    String[] localeNames = new String[localeCount];
    try {
      if (stringStream != null) {
        stringStream.close();
      }
      InputStream in = instance.getClass().getResourceAsStream("l");
      stringStream = new DataInputStream(in);

      // Layout: a 2-byte count, one 7-byte code per locale, 120 four-byte offsets per
      // locale, then an int giving a block length to skip before the names. With 3 locales this
      // first skip is 2 + 1440 + 21 = 1463 bytes.
      stringStream.skipBytes(2 + localeCount * 120 * 4 + localeCount * 7);
      stringStream.skipBytes(stringStream.readInt());

      for (int i = 0; i < localeCount; i++) {
        localeNames[i] = stringStream.readUTF();
      }

      stringStream.close();
      stringStream = null;
      stringIndex = -2;
    } catch (IOException e) {
    }
    return localeNames;
  }

  /**
   * Parses the locale file to get the name of every locale and compares it to
   * the one currently stored in the system. If they match, the index of the
   * string will be returned.
   * 
   * @return the index for the locale, or <code>-1</code> if the locale could not
   *         be found in the locale file
   */
  public static int findLocaleIndex() {
    int index = -1;

    try {
      if (stringStream != null) {
        stringStream.close();
      }
      InputStream in = instance.getClass().getResourceAsStream("l");
      stringStream = new DataInputStream(in);
      stringStream.skipBytes(2);

      // The loop does not stop on a match, so the last matching code wins.
      for (int i = 0; i < localeCount; i++) {
        String locale = stringStream.readUTF();
        if (locale.equals(System.getProperty("microedition.locale"))) {
          index = i;
        }
      }

      stringStream.close();
      stringStream = null;
      stringIndex = -2;
    } catch (IOException e) {
    }
    return index;
  }

  /**
   * Reads the string offsets for a particular locale index value into the
   * locale offsets array. There are currently 120 string offsets per locale.
   * 
   * @param localeIndex
   *          the offset index corresponding to the locale
   */
  public static void setLocale(int localeIndex) {
    try {
      // store the new locale in the game settings
      GameSettings.setValue(12, localeIndex);

      if (stringStream != null) {
        stringStream.close();
      }
      InputStream in = instance.getClass().getResourceAsStream("l");
      stringStream = new DataInputStream(in);

      // skip the header, the locale name table and the offset tables of the
      // preceding locales
      stringStream.skipBytes(2 + localeCount * 7 + 4 * localeIndex * 120);

      // get strings offset for specific language
      for (int i = 0; i < localeOffsets.length; i++) {
        localeOffsets[i] = stringStream.readInt();
      }

      stringStream.close();
      stringStream = null;
      stringIndex = -2;
    } catch (Exception e) {
    }
  }

  /**
   * Replaces a substring in a string with another string, if the substring is
   * found in the string. If not, the original string is passed.
   * 
   * @param origStr
   *          the string to perform substitutions on
   * @param substring
   *          the substring to look for
   * @param replaceStr
   *          the string that will replace the substring if it is found
   * @return the resulting string after substitution
   */
  private static String replaceToken(String origStr, String substring, String replaceStr) {
    int start = origStr.indexOf(substring);
    if (start >= 0) {
      return origStr.substring(0, start) + replaceStr
        + origStr.substring(start + substring.length());
    }
    return origStr;
  }

  /**
   * Returns the unformatted String from the locale file associated with this
   * index.
   * 
   * @param index
   *          the string identifier
   * @return the String associated with the index value, in the correct locale,
   *         built from locale file offset values
   */
  public static synchronized String getString(int index) {
    return formatString(index, null);
  }

  /**
   * Returns a String from the locale file associated with this index,
   * substituting any placeholders with the corresponding argument. A single
   * argument replaces %U; several arguments replace indexed placeholders,
   * e.g. %0U, %1U.
   * 
   * @param index
   *          the string identifier
   * @param formatArguments
   *          the substitution values, or <code>null</code> for none
   * @return the String associated with the index value, in the correct locale,
   *         built from locale file offset values
   */
  public static synchronized String formatString(int index, String[] formatArguments) {
    String string = null;
    if (index == -1) {
      return null;
    }

    try {
      // An earlier or repeated index cannot be reached by skipping forward, so the file is
      // reopened and positioned from its start.
      if (stringIndex == -2 || index < stringIndex) {
        if (stringStream != null) {
          stringStream.close();
          stringStream = null;
        }
        InputStream in = instance.getClass().getResourceAsStream("l");
        stringStream = new DataInputStream(in);

        // position stream in index offset
        stringStream.skipBytes(localeOffsets[index]);
      } else {
        // moves forward the pointer of the already open stream
        // Strings are read in file order. The stream sits at the offset of stringIndex, so only
        // the gap up to the requested string is skipped.
        stringStream.skipBytes(localeOffsets[index] - localeOffsets[stringIndex]);
      }

      // read in the string
      string = stringStream.readUTF();
      // remember the string following the one just read
      if (index < localeOffsets.length - 1) {
        stringIndex = index + 1;
      } else {
        // After the last string there is no following offset, so the next call reopens the file.
        stringIndex = -2;
      }

      if (formatArguments != null) {
        // A single argument fills %U. Several arguments fill %0U, %1U and so on. Only the first
        // occurrence of each placeholder is replaced.
        if (formatArguments.length == 1) {
          // %U does not contain an index value
          string = replaceToken(string, "%U", formatArguments[0]);
        } else {
          for (int i = 0; i < formatArguments.length; i++) {
            // substitute the placeholder with the matching argument
            string = replaceToken(string, "%" + i + "U", formatArguments[i]);
          }
        }
      }
    } catch (IOException e) {
    }
    return string;
  }
}
