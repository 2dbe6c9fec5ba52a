/*
 * Supplies a fixed list of integer codes, built on the first request and then served from a static
 * cache. The list keeps its listed order, which is not numeric: 72 sits after 8 and 25 after 13,
 * and some values within the range, such as 26 and 28, are absent. Each call after the cache is
 * filled returns the same list object, so a caller that changes it changes what later callers get.
 */
package app.clinical;

public final class ReadingCodes
{
  private static SmartList<Integer> cachedCodes = null;

  public static SmartList<Integer> getCodes()
  {
    // Reads the cache once into a local so the null check and the return use the same reference.
    SmartList codes = cachedCodes;

    if (codes == null) {
      codes = new SmartList();
      codes.addInt(0);
      codes.addInt(1);
      codes.addInt(2);
      codes.addInt(3);
      codes.addInt(4);
      codes.addInt(5);
      codes.addInt(6);
      codes.addInt(7);
      codes.addInt(8);
      codes.addInt(72);
      codes.addInt(9);
      codes.addInt(10);
      codes.addInt(14);
      codes.addInt(15);
      codes.addInt(16);
      codes.addInt(17);
      codes.addInt(18);
      codes.addInt(11);
      codes.addInt(12);
      codes.addInt(13);
      codes.addInt(25);
      codes.addInt(19);
      codes.addInt(20);
      codes.addInt(21);
      codes.addInt(22);
      codes.addInt(23);
      codes.addInt(81);
      codes.addInt(82);
      codes.addInt(83);
      codes.addInt(24);
      codes.addInt(27);
      codes.addInt(29);
      codes.addInt(30);
      codes.addInt(32);
      codes.addInt(33);
      codes.addInt(34);
      codes.addInt(35);
      codes.addInt(36);
      codes.addInt(37);
      codes.addInt(38);
      codes.addInt(39);
      codes.addInt(40);
      codes.addInt(41);
      codes.addInt(42);
      codes.addInt(44);
      codes.addInt(45);
      codes.addInt(46);
      codes.addInt(49);
      codes.addInt(50);
      codes.addInt(51);
      codes.addInt(52);
      codes.addInt(53);
      codes.addInt(47);
      codes.addInt(48);
      codes.addInt(55);
      codes.addInt(56);
      codes.addInt(57);
      codes.addInt(59);
      codes.addInt(60);
      codes.addInt(61);
      codes.addInt(63);
      codes.addInt(64);
      codes.addInt(65);
      codes.addInt(67);
      codes.addInt(68);
      codes.addInt(69);
      codes.addInt(70);
      codes.addInt(71);
      codes.addInt(73);
      codes.addInt(74);
      codes.addInt(75);
      codes.addInt(76);
      codes.addInt(77);
      codes.addInt(78);
      codes.addInt(79);
      codes.addInt(80);
      codes.addInt(84);
      codes.addInt(85);
      codes.addInt(87);
      codes.addInt(88);
      codes.addInt(89);
      codes.addInt(90);
      codes.addInt(91);
      codes.addInt(92);
      codes.addInt(93);
      codes.addInt(96);
      codes.addInt(97);
      // The list is stored in the cache only after every entry has been added.
      cachedCodes = codes;
    }

    return codes;
  }
}
