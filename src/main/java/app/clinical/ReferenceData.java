/*
 * Fixed lookups for specialty and clinic-type ids. The id lists give 1 to 18 and 1 to 8 in
 * ascending order, and each of those ids has a matching branch in the name methods. So names for
 * listed ids never fall back to the unknown label.
 */
package app.clinical;

public final class ReferenceData
{
  /**
   * Builds a new list on each call, so a caller can change it without affecting later calls.
   */
  public static SmartList<Integer> getSpecialtyIds()
  {
    SmartList<Integer> ids = new SmartList<>();
    ids.addInt(1);
    ids.addInt(2);
    ids.addInt(3);
    ids.addInt(4);
    ids.addInt(5);
    ids.addInt(6);
    ids.addInt(7);
    ids.addInt(8);
    ids.addInt(9);
    ids.addInt(10);
    ids.addInt(11);
    ids.addInt(12);
    ids.addInt(13);
    ids.addInt(14);
    ids.addInt(15);
    ids.addInt(16);
    ids.addInt(17);
    ids.addInt(18);
    return ids;
  }

  public static SmartList<Integer> getClinicTypeIds()
  {
    SmartList<Integer> ids = new SmartList<>();
    ids.addInt(1);
    ids.addInt(2);
    ids.addInt(3);
    ids.addInt(4);
    ids.addInt(5);
    ids.addInt(6);
    ids.addInt(7);
    ids.addInt(8);
    return ids;
  }

  /**
   * Example: 5 returns the localized "ENT", while an id outside 1 to 18, such as 0 or 19, returns
   * the localized "Unknown specialty type".
   */
  public static String getSpecialtyName(int id)
  {
    if (id == 1) return Localizer.translateSimple("Cardiology");
    if (id == 2) return Localizer.translateSimple("Clinical Genetics");
    if (id == 3) return Localizer.translateSimple("Dermatology");
    if (id == 4) return Localizer.translateSimple("Endocrinology");
    if (id == 5) return Localizer.translateSimple("ENT");
    if (id == 6) return Localizer.translateSimple("Gastroenterology");
    if (id == 7) return Localizer.translateSimple("Haematology");
    if (id == 8) return Localizer.translateSimple("Nephrology");
    if (id == 9) return Localizer.translateSimple("Obstetrics and Gynaecology");
    if (id == 10) return Localizer.translateSimple("Occupational Medicine");
    if (id == 11) return Localizer.translateSimple("Oncology");
    if (id == 12) return Localizer.translateSimple("Opthalmology");
    if (id == 13) return Localizer.translateSimple("Pediatrics");
    if (id == 14) return Localizer.translateSimple("Plastic Surgery");
    if (id == 15) return Localizer.translateSimple("Psychiatry");
    if (id == 16) return Localizer.translateSimple("Rheumatology");
    if (id == 17) return Localizer.translateSimple("Sexual Health");
    if (id == 18) return Localizer.translateSimple("Urology");
    return Localizer.translateSimple("Unknown specialty type");
  }

  /**
   * Example: 7 returns the localized "Emergency Department", and any id outside 1 to 8 returns the
   * localized "Unknown clinic type".
   */
  public static String getClinicTypeName(int id)
  {
    if (id == 1) return Localizer.translateSimple("Hospital");
    if (id == 2) return Localizer.translateSimple("Clinic");
    if (id == 3) return Localizer.translateSimple("Health Centre");
    if (id == 4) return Localizer.translateSimple("Physiotherapist");
    if (id == 5) return Localizer.translateSimple("Pharmacy");
    if (id == 6) return Localizer.translateSimple("Dentist");
    if (id == 7) return Localizer.translateSimple("Emergency Department");
    if (id == 8) return Localizer.translateSimple("Hospice");
    return Localizer.translateSimple("Unknown clinic type");
  }
}
