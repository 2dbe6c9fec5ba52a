/*
 * Builds display text for fluid balance entries through Localizer. describe joins the type label,
 * the unsigned millilitre volume and the category into one sentence, then appends an estimate
 * marker and any note. The helpers are static and share no state. parseEntries separately turns a
 * semicolon-separated string into a list of parsed volumes.
 */
package app.clinical;

import java.util.ArrayList;

public class FluidBalanceText {
    public FluidBalanceText() {
    }

    /**
     * With the untranslated patterns, an input entry of -200 ml with category oral, estimated,
     * with note "spilt", gives "Fluid Balance Input: 200ml oral, (estimated value). spilt"; a null
     * or empty note adds nothing.
     */
    public static String describe(ItemQuantity value) {
        String result = Localizer.formatThreeObjectsInContext("Fluid Balance {0}: "
                + "{1} {2}", "A fluid balance entry; \'Fluid balance [input/output], [quantity in ml] "
                + "[category]\' e.g. \'Fluid balance input, 200 ml, oral\'", typeText(value),
                quantityText(value), value.getCategoryDesc());
        if (value.getEstimated()) {
            result = result + Localizer.translateInContext(", (estimated value)",
                    "some fluid balance entries are not exactly meansured - the nurse has estimated the volume");
        }

        String note = value.getNoteText();
        if (!StringUtils.isNullOrEmpty(note)) {
            result = result + ". " + note;
        }

        return result;
    }

    /**
     * Math.abs drops the sign, so -150 and 150 both give "150ml" and only typeText tells
     * direction.
     */
    public static String quantityText(ItemQuantity item) {
        return Localizer.formatLongInContext("{0}ml", "volume of fluid in millilitres",
                Math.abs(item.getQuantityMillilitres()));
    }

    public static String typeText(ItemQuantity item) {
        switch (item.getType()) {
            case 0:
                return Localizer.translateInContext("Input", "Fluid balance input (liquid into the body)");
            case 1:
                return Localizer.translateInContext("Output", "Fluid balance output (liquid out of the body)");
            case 2:
                return Localizer.translateInContext("Offered", "Fluid balance offered (lquid offered to patient but not consumed)");
            // A type other than 0, 1 or 2 is logged and yields an empty label, so describe still
            // builds its sentence with a blank type slot.
            default:
                Logger.logWarning("Unhandled type " + item.getType());
                return "";
        }
    }

    /**
     * For example, true with 200 gives "≈200" and false with 200 gives "200".
     */
    public static String formatVolume(boolean estimated, long volumeMl) {
        return estimated ? "\u2248" + volumeMl : Long.toString(volumeMl);
    }

    public static SmartList<FluidVolume> parseEntries(String volumes) {
        SmartList<FluidVolume> result = new SmartList<>();
        ArrayList tokens = StringUtils.split(volumes, ";");

        for (int i = 0; i < tokens.size(); i++) {
            String token = (String)tokens.get(i);
            FluidVolume v = FluidVolume.parse(token);
            result.add(v);
        }

        return result;
    }
}
