/*
 * Holds a fixed, localized catalogue of child developmental milestones. Each has a numeric code, a
 * category from 1 to 5, a title and an icon name. A static initializer builds the list once and
 * indexes it by code, and getAll and findByCode read those two shared structures. Code 0 is the
 * custom entry. getCategoryName maps a category number to a translated heading, falling back to
 * Other.
 */
package app.clinical;

import java.util.HashMap;

public class Milestone
{
  private static SmartList<Milestone> milestones = null;
  /**
   * Keyed by Long although codes are int, so lookups must box with Long.valueOf as findByCode
   * does; an Integer key would never equal a Long key.
   */
  private static HashMap<Long, Milestone> milestonesByCode = null;

  private int code = -1;
  private int category = -1;
  private String title = "";
  private String iconName = "";

  public static int[] getCategories()
  {
    // A new array is built on each call, so a caller changing it affects no one else.
    return new int[] { 1, 2, 3, 4, 5 };
  }

  public static String getCategoryName(int category)
  {
    String caption;

    switch (category)
    {
      case 1:
        caption = Localizer.translateSimple("Moving");
        break;
      case 2:
        caption = Localizer.translateSimple("Hands");
        break;
      case 3:
        caption = Localizer.translateSimple("Words");
        break;
      case 4:
        caption = Localizer.translateSimple("People");
        break;
      case 5:
        caption = Localizer.translateSimple("Other");
        break;
      // An unknown category is logged and shown as Other, the same caption category 5 gets.
      default:
        Logger.logWarning("Unknown category " + category);
        caption = Localizer.translateSimple("Other");
        break;
    }

    return caption;
  }

  public Milestone(int code, int category, String title, String iconName)
  {
    this.code = code;
    this.category = category;
    this.title = title;
    this.iconName = iconName;
  }

  public static Milestone findByCode(int code)
  {
    // Returns null for any code outside 0 to 35, for example -1 or 36.
    return milestonesByCode.get(Long.valueOf(code));
  }

  public static SmartList<Milestone> getAll()
  {
    return milestones;
  }

  public String getIconName()
  {
    return iconName;
  }

  public int getCategory()
  {
    return category;
  }

  public String getTitle()
  {
    return title;
  }

  public int getCode()
  {
    return code;
  }

  public boolean isCustom()
  {
    // Only code 0, the "Custom type" entry, counts as custom.
    return (code == 0);
  }

  static
  {
    // Titles are translated once, when the class initializes, and stored as plain strings. Codes
    // run from 0 to 35 in order, so each entry's list index equals its code.
    milestones = new SmartList(new Milestone[] { new Milestone(0, 5, Localizer.translateSimple("Custom type"), "redbook_generic_baby_photo"), new Milestone(1, 1, Localizer.translateSimple("Lifts head clear of ground"), "redbook_liftshead"), new Milestone(2, 1, Localizer.translateSimple("Rolls over"), "redbook_rollsover"), new Milestone(3, 1, Localizer.translateSimple("Sits with support"), "redbook_sitswithsupport"), new Milestone(4, 1, Localizer.translateSimple("Sits alone"), "redbook_sitting"), new Milestone(5, 1, Localizer.translateSimple("Crawls"), "redbook_crawls"), new Milestone(6, 1, Localizer.translateSimple("Bottom shuffles"), "redbook_bottomshuffles"), new Milestone(7, 1, Localizer.translateSimple("Stands holding on"), "redbook_standsholdingon"), new Milestone(8, 1, Localizer.translateSimple("Stands alone"), "redbook_stands"), new Milestone(9, 1, Localizer.translateSimple("Walks holding on"), "redbook_walksholdingon"), new Milestone(10, 1, Localizer.translateSimple("Walks alone"), "redbook_walks"), new Milestone(11, 1, Localizer.translateSimple("First outdoor walk"), "redbook_firstoutdoorwalk"), new Milestone(12, 2, Localizer.translateSimple("Stares at hands"), "redbook_staresathands"), new Milestone(13, 2, Localizer.translateSimple("Grabs and holds things using whole hand"), "redbook_grabs"), new Milestone(14, 2, Localizer.translateSimple("Picks up small things using finger and thumb"), "redbook_picks"), new Milestone(15, 2, Localizer.translateSimple("Drops things on purpose"), "redbook_dropsonpurpose"), new Milestone(16, 2, Localizer.translateSimple("Reaches out for things such as your hair"), "redbook_reachesout"), new Milestone(17, 2, Localizer.translateSimple("Finger feeds"), "redbook_feedswithfingers"), new Milestone(18, 2, Localizer.translateSimple("Feeds with a spoon"), "redbook_feedswithspoon"), new Milestone(19, 2, Localizer.translateSimple("Holds pencil and makes marks"), "redbook_holdspencil"), new Milestone(20, 2, Localizer.translateSimple("Opens cupboards"), "redbook_openscupboards"), new Milestone(21, 3, Localizer.translateSimple("Smiles"), "redbook_smiles"), new Milestone(22, 3, Localizer.translateSimple("Laughs"), "redbook_laughs"), new Milestone(23, 3, Localizer.translateSimple("Babbles"), "redbook_babbles"), new Milestone(24, 3, Localizer.translateSimple("Copies noises"), "redbook_copiesnoises"), new Milestone(25, 3, Localizer.translateSimple("Says \"mama\" - to anyone"), "redbook_saysmama"), new Milestone(26, 3, Localizer.translateSimple("Says recognisable word"), "redbook_saysword"), new Milestone(27, 3, Localizer.translateSimple("Joins two recognisable words"), "redbook_saystwowords"), new Milestone(28, 3, Localizer.translateSimple("Helps turn pages in a book"), "redbook_turnspages"), new Milestone(29, 3, Localizer.translateSimple("Speaks in sentences"), "redbook_speaksinsentences"), new Milestone(30, 4, Localizer.translateSimple("Stares at your face"), "redbook_staresatyou"), new Milestone(31, 4, Localizer.translateSimple("Moves eyes to watch you"), "redbook_moveseyestowatch"), new Milestone(32, 4, Localizer.translateSimple("Smiles for special people"), "redbook_smilesforspecialpeople"), new Milestone(33, 4, Localizer.translateSimple("Cries when you leave the room"), "redbook_cries"), new Milestone(34, 4, Localizer.translateSimple("Holds up arms to be lifted"), "redbook_wantstobelifted"), new Milestone(35, 4, Localizer.translateSimple("Usually sleeps through the night"), "redbook_sleepsthroughnight") });

    milestonesByCode = new HashMap();

    // A later entry with a duplicate code would overwrite an earlier one in the map; every code in
    // the table above is distinct.
    for (int i = 0; i < milestones.size(); i++)
    {
      Milestone milestone = milestones.get(i);
      milestonesByCode.put(Long.valueOf(milestone.getCode()), milestone);
    }
  }
}
