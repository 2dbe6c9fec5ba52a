/*
 * Patient filter that matches when the formatted text of any consultation note matches the stored
 * pattern, treated as a regex or as literal text according to isRegex.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class TriggerFreeTextEntered extends PatientFilter {

    private String pattern = "";

    private boolean isRegex = false;

    /**
     * The pattern is compiled on every call, quoted when isRegex is false. Pattern.compile throws
     * PatternSyntaxException on invalid regex syntax.
     */
    private boolean matches(String value) {
        Pattern compiledPattern = Pattern.compile(isRegex ? pattern : Pattern.quote(pattern));
        // The lower-cased raw pattern goes to TriggerTextMatcher along with the compiled one, and
        // that class decides how each is used.
        String lowerCasePattern = StringUtils.toLowerCase(pattern);
        return TriggerTextMatcher.matches(value, isRegex, compiledPattern, lowerCasePattern);
    }

    @Override
    public void loadFields(XmlTag elem) {
        pattern = elem.getAttributeValue("TriggerFreeTextPattern");
        isRegex = elem.getBooleanAttr("TriggerFreeTextRegex");
    }

    @Override
    public void saveFields(XmlTag elem) {
        elem.setAttribute("TriggerFreeTextPattern", pattern);
        // setYesFlag here pairs with getBooleanAttr in loadFields for the regex flag.
        elem.setYesFlag("TriggerFreeTextRegex", isRegex);
    }

    /**
     * Returns at the first matching note. A patient with no consultation notes never matches, and
     * the pattern is compiled again for each note checked.
     */
    @Override
    public boolean matches(Patient patient) {
        ArrayList notes = patient.getEntitiesOfType(ConsultationNote.class);
        for(int i = 0; i < notes.size(); ++i) {
            ConsultationNote note = (ConsultationNote) notes.get(i);
            String value = note.getFormattedText();
            if (!matches(value)) continue;
            return true;
        }
        return false;
    }

    @Override
    public String getTagName() {
        return "TriggerFreeTextEntered";
    }

}
