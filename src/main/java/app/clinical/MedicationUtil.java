/*
 * Static helpers for medication data. They map numeric route codes to display names, optionally
 * translated, split two-part dose strings, compare a time with 23:59 and range-check route codes.
 * No state is shared between calls.
 */
package app.clinical;

public class MedicationUtil {
    public MedicationUtil() {
    }

    /**
     * Same as getRouteName(route, true), so the label is always passed on for translation.
     */
    public static String getRouteName(int route) {
        return getRouteName(route, true);
    }

    /**
     * Codes are sparse, so most integers have no name. 0 returns an empty string without logging,
     * while an unlisted code such as 3 is logged as unexpected and also returns an empty string,
     * so callers cannot tell the two apart from the result. Each named code hands its label and
     * the translate flag to Localizer.translateIf; for example, 82 gives the label "Oral".
     */
    public static String getRouteName(int route, boolean translate) {
        switch (route) {
            case 0:
                return "";
            case 1:
                return Localizer.translateIf("Auricular", translate);
            case 2:
                return Localizer.translateIf("Buccal", translate);
            case 11:
                return Localizer.translateIf("Epidural", translate);
            case 24:
                return Localizer.translateIf("Inhalation", translate);
            case 29:
                return Localizer.translateIf("Intra-arterial", translate);
            case 32:
                return Localizer.translateIf("Intra-articular", translate);
            case 42:
                return Localizer.translateIf("Intradermal", translate);
            case 51:
                return Localizer.translateIf("Intramuscular", translate);
            case 55:
                return Localizer.translateIf("Intramuscular Injection", translate);
            case 68:
                return Localizer.translateIf("Intravenous", translate);
            case 70:
                return Localizer.translateIf("Infusion Central", translate);
            case 71:
                return Localizer.translateIf("Infusion Peripheral", translate);
            case 75:
                return Localizer.translateIf("Intravesical", translate);
            case 80:
                return Localizer.translateIf("Nasal", translate);
            case 81:
                return Localizer.translateIf("Ocular", translate);
            case 82:
                return Localizer.translateIf("Oral", translate);
            case 88:
                return Localizer.translateIf("Rectal", translate);
            case 93:
                return Localizer.translateIf("Subcutaneous", translate);
            case 97:
                return Localizer.translateIf("Sublingual", translate);
            case 98:
                return Localizer.translateIf("Topical", translate);
            case 99:
                return Localizer.translateIf("Transdermal", translate);
            case 101:
                return Localizer.translateIf("Vaginal", translate);
            case 240:
                return Localizer.translateIf("Laryngeal Spray", translate);
            case 241:
                return Localizer.translateIf("Apply to Wound", translate);
            case 242:
                return Localizer.translateIf("Wipe and Apply to Skin", translate);
            case 243:
                return Localizer.translateIf("Intraspinal", translate);
            case 244:
                return Localizer.translateIf("Intrasynovial", translate);
            case 245:
                return Localizer.translateIf("Intrapleural", translate);
            case 246:
                return Localizer.translateIf("Intraperitoneal", translate);
            case 247:
                return Localizer.translateIf("Intratracheal", translate);
            case 248:
                return Localizer.translateIf("Other Local Admin Routes", translate);
            case 249:
                return Localizer.translateIf("Oral (dissolve)", translate);
            case 250:
                return Localizer.translateIf("Aerosol Inhalation", translate);
            case 251:
                return Localizer.translateIf("Into the Eye", translate);
            case 254:
                return Localizer.translateIf("External Only", translate);
            case 255:
                return Localizer.translateIf("Other Route", translate);
            default:
                Logger.logWarning("Unexpected route: [" + route + "]");
                return "";
        }
    }

    /**
     * doseName must be non-null. A trailing comma gets a space appended, so the final separator
     * becomes ", ". Input with no ", " returns null without logging. Otherwise the string is split
     * on ", " and must give exactly two tokens: "10 mg, oral" gives ["10 mg", "oral"], while "1,
     * 2, 3" gives three tokens, is logged and returns null.
     */
    public static SmartList<String> parseDose(String doseName) {
        if (doseName.endsWith(",")) {
            doseName = doseName + " ";
        }

        if (doseName.indexOf(", ") == -1) {
            return null;
        }

        SmartList<String> tokens = StringUtils.split(doseName, ", ");
        if (tokens.size() != 2) {
            Logger.log("Unexpected tokens in dose string: " + doseName);
            return null;
        }

        return tokens;
    }

    /**
     * True only when dt equals the value DateTime.parseTime gives for "23:59", so the result
     * depends on which fields DateTime.equals compares.
     */
    public static boolean isMidnight(DateTime dt) {
        DateTime midnight = DateTime.parseTime("23:59");
        return dt.equals(midnight);
    }

    /**
     * Accepts any non-negative code except 101 and 102. For example, 82 and 0 give true, and 101,
     * 102 and -1 give false. Codes with no name in getRouteName, such as 500, still pass.
     */
    public static boolean isValidRoute(int route) {
        return route > -1 && route != 102 && route != 101;
    }

    static {
        new ExtendedHashSet<>();
    }
}
