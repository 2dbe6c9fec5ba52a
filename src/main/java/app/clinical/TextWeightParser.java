/*
 * Turns free text such as "10st 5lb" into a weight in pounds. parseWeight cuts the text into
 * tokens, each starting where a run of digits and dots begins. addToken splits each token into a
 * number and a unit word, applyUnit picks stones, pounds or ounces from the unit's first letter,
 * and WeightTotal sums the parts. Example: "10st 5lb" gives boundaries [0, 5, 8], tokens "10st "
 * and "5lb", and 14 × 10 + 5 = 145 pounds.
 */
package app.clinical;

public final class TextWeightParser {

  private static SmartList<Integer> findNumberBoundaries(char[] chars) {
    boolean isNumber = false;
    SmartList<Integer> boundaries = new SmartList<Integer>();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      // Treat '.' as part of a number here (e.g. 10.5 stones) rather than a token.
      if (isNumberChar(c)) {
        if (!isNumber) {
          boundaries.addInt(i);
        }
        isNumber = true;
      } else {
        isNumber = false;
      }
    }
    boundaries.addInt(chars.length);
    return boundaries;
  }

  /**
   * Text before the first number becomes a token of its own, because the first boundary is skipped
   * only when it is 0.
   */
  private static SmartList<String> splitAtBoundaries(String s, SmartList<Integer> boundaries) {
    int start = 0;
    SmartList<String> results = new SmartList<String>();
    for (int i = 0; i < boundaries.size(); i++) {
      int end = boundaries.intAt(i);
      if (start != end) {
        String part = s.substring(start, end);
        results.add(part);
      }
      start = end;
    }
    return results;
  }

  /**
   * An unrecognised or empty unit, such as "kg" or a bare number, falls through to addAmount and
   * takes the default unit.
   */
  private static void applyUnit(WeightTotal total, double value, String unit) {
    char firstLetter = StringUtils.isEmpty(unit) ? ' ' : unit.charAt(0);

    if ((firstLetter == 's') || (firstLetter == 'S') || (firstLetter == 't') || (firstLetter == 'T')) {
      total.setStones(value);
    } else if (firstLetter == 'l' || firstLetter == 'L' || firstLetter == 'b' || firstLetter == 'B'
      || firstLetter == 'p' || firstLetter == 'P') {
      total.setPounds(value);
    } else if ((firstLetter == 'o') || (firstLetter == 'O') || (firstLetter == 'z')
      || (firstLetter == 'Z')) {
      total.setOunces(value);
    } else {
      total.addAmount(value);
    }
  }

  private static boolean isNumberChar(char c) {
    return Character.isDigit(c) || c == '.';
  }

  private static class WeightTotal {

    /**
     * Unit given to the next number that has no unit of its own.
     */
    private WeightUnit unit = WeightUnit.STONE;
    private double stones = 0;
    private double pounds = 0;
    private double ounces = 0;

    /**
     * Only a previous non-zero value counts as set, so a unit first given as 0 can be given again;
     * "10st 2st" throws.
     */
    private void ensureUnset(double value) {
      if (value != 0) {
        throw new RuntimeException("Setting same value twice");
      }
    }

    /**
     * Bare numbers fill stones, then pounds, then ounces: "10 5 3" is 10 st 5 lb 3 oz, and a
     * fourth bare number throws.
     */
    public void addAmount(double numberPart) {
      switch (unit) {
        case STONE:
          setStones(numberPart);
          break;
        case POUNDS:
          setPounds(numberPart);
          break;
        case OUNCES:
          setOunces(numberPart);
          break;
        case NONE:
          throw new RuntimeException(
            "Don't know how to handle unspecified amount " + numberPart);
      }
    }

    public void setOunces(double value) {
      ensureUnset(ounces);
      ounces = value;
      unit = WeightUnit.NONE;
    }

    /**
     * Each setter moves the default unit to the next smaller one, so in "5lb 3" the 3 is read as
     * ounces.
     */
    public void setPounds(double value) {
      ensureUnset(pounds);
      pounds = value;
      unit = WeightUnit.OUNCES;
    }

    public void setStones(double value) {
      ensureUnset(stones);
      stones = value;
      unit = WeightUnit.POUNDS;
    }

    public double toPounds() {
      return 14 * stones + pounds + ounces / 16;
    }

  }

  private enum WeightUnit {
    STONE,
    POUNDS,
    OUNCES,
    NONE
  }

  public static double parseWeight(String weight) {
    char[] chars = weight.toCharArray();
    SmartList<Integer> boundaries = findNumberBoundaries(chars);
    SmartList<String> parts = splitAtBoundaries(weight, boundaries);
    WeightTotal total = new WeightTotal();
    for (int i = 0; i < parts.size(); i++) {
      String part = parts.get(i);
      addToken(total, part);
    }
    return total.toPounds();
  }

  /**
   * A leading unit with no number, such as "weight " in "weight 10st", applies 0 through
   * addAmount. A number part that is not a valid double, such as a lone ".", makes
   * Double.parseDouble throw NumberFormatException.
   */
  private static void addToken(WeightTotal total, String part) {
    if (StringUtils.isNumeric(part)) {
      double value = Double.parseDouble(part);
      applyUnit(total, value, "");
    } else {
      char[] chars = part.toCharArray();
      for (int c = 0; c < chars.length; c++) {
        if (!isNumberChar(chars[c])) {
          String numberPart = part.substring(0, c);
          if (StringUtils.isEmpty(numberPart)) {
            // A unit with no number in front of it counts as zero.
            numberPart = "0";
          }
          double value = Double.parseDouble(numberPart);
          String unit = part.substring(c).trim();
          applyUnit(total, value, unit);
          break;
        }
      }
    }
  }
}
