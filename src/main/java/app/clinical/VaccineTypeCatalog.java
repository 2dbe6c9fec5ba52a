/*
 * Builds the id-and-label list of vaccine types: a fixed set of fourteen entries with translated
 * labels, followed by one entry per VaccinePartAge with its label as given.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Builds vaccine type catalogs
 */
public abstract class VaccineTypeCatalog {
    /**
     * Create a list of vaccine types to show to choose from.
     * @return A list of vaccine types in key-value pairs.
     */
    public static SmartList<KeyValueItem<Long, String>> buildVaccineTypes() {
        // A new list is built on every call, so callers can change it freely.
        final SmartList<KeyValueItem<Long,String>> types = new SmartList<>();
        // Ids and labels do not follow each other. Ids 1 to 3 show as 1 to 3, but id 8 shows as 4
        // and ids 14 and 15 show as 5 and 6. List order, not id order, decides what appears first.
        types.add(new KeyValueItem<Long,String>(Long.valueOf(1),     Localizer.translateSimple("1")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(2),     Localizer.translateSimple("2")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(3),     Localizer.translateSimple("3")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(8),     Localizer.translateSimple("4")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(14),    Localizer.translateSimple("5")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(15),    Localizer.translateSimple("6")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(4),     Localizer.translateSimple("Single")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(5),     Localizer.translateSimple("1st Scheduled Booster")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(6),     Localizer.translateSimple("2nd Scheduled Booster")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(7),     Localizer.translateSimple("Booster")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(9),     Localizer.translateSimple("Unspecified Booster")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(10),    Localizer.translateSimple("Adolescent 1")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(12),    Localizer.translateSimple("Adolescent 2")));
        types.add(new KeyValueItem<Long,String>(Long.valueOf(13),    Localizer.translateSimple("Under 1 yr")));
        // Age-based entries come after the fixed ones, and their labels are added without passing
        // through Localizer, unlike the fixed labels above.
        ArrayList ages = VaccinePartAge.getAllAges();
        for(int i = 0; i < ages.size(); i++) {
            VaccinePartAge part = (VaccinePartAge) ages.get(i);
            String label = part.getLabel();
            long id = part.getId();
            types.add(new KeyValueItem<Long,String>(Long.valueOf(id), label));
        }
        return types;
    }

}
