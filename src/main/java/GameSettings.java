/**
 * Holds the game variables, read and written by index. Index 12 is the
 * current locale, which starts at the first locale, 0.
 */
public final class GameSettings {

  /**
   * Thirteen slots, indices 0 to 12, all starting at 0; any other index throws
   * ArrayIndexOutOfBoundsException on get or set.
   */
  private static final int[] values = new int[13];

  private GameSettings() {

  }

  /**
   * Returns the game variable at an index.
   * 
   * @param index
   *          the variable's index
   * @return the value last set at that index, or 0 if none was set
   */
  public static int getValue(int index) {
    return values[index];
  }

  /**
   * Sets the game variable at an index.
   * 
   * @param index
   *          the variable's index
   * @param value
   *          the new value
   */
  public static void setValue(int index, int value) {
    values[index] = value;
  }
}
