/*
 * Stores one preference as a key and a raw setting string, read from and written to the Preference
 * and Setting attributes. Typed getters parse the raw string on each call as a boolean, an int, a
 * semicolon-separated list, or a map built from alternating numeric keys and values.
 */
package app.clinical;

public class Preference3 extends ClinicalEntity {
    private String preferenceKey = "";
    private String preferenceSetting = "";

    @Override
    public void readFields(final XmlTag xmlTag) {
        this.preferenceKey = xmlTag.getAttributeOrEmpty("Preference");
        this.preferenceSetting = xmlTag.getAttributeOrEmpty("Setting");
    }

    @Override
    public void writeFields(final XmlTag xmlTag, final boolean b) {
        xmlTag.setAttribute("Preference", this.preferenceKey);
        xmlTag.setAttribute("Setting", this.preferenceSetting);
    }

    /**
     * Only the exact text "true" gives true. "false" gives false without logging. An empty or null
     * setting, or any other text such as "TRUE", is reported through AppLogger and also gives
     * false.
     */
    public boolean getBooleanSetting() {
        boolean b = false;
        if (StringUtils.isNullOrEmpty(this.preferenceSetting)) {
            AppLogger.reportMessage("Invalid boolean setting. Setting is empty or null.");
        } else if (this.preferenceSetting.equals("true")) {
            b = true;
        } else if (!this.preferenceSetting.equals("false")) {
            AppLogger.reportMessage("Invalid boolean setting " + this.preferenceSetting);
        }
        return b;
    }

    /**
     * Reads tokens in pairs, each numeric key followed by its value, so "1;a;2;b" maps 1 to "a"
     * and 2 to "b". The map capacity is half the token count plus one. The enumerator is recycled
     * after the loop, and Long.parseLong throws NumberFormatException on a non-numeric key.
     */
    public MultiValueMap<Long, String> getMapSetting() {
        final TokenEnumerator create = TokenEnumerator.create(this.preferenceSetting, ";");
        final MultiValueMap<Long, String> multiValueMap = new MultiValueMap<Long, String>(create.countTokens() / 2 + 1);
        while (create.hasMoreTokens()) {
            final String keyText = create.nextToken();
            final String value = create.nextToken();
            final Long key = Long.parseLong(keyText);
            multiValueMap.put(key, value);
        }
        create.recycle();
        return multiValueMap;
    }

    /**
     * An empty setting gives -1. A non-numeric one makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getIntSetting() {
        int n = -1;
        if (!StringUtils.isNullOrEmpty(this.preferenceSetting)) {
            n = Integer.valueOf(this.preferenceSetting);
        }
        return n;
    }

    /**
     * An empty setting gives an empty list. Otherwise the text is split on semicolons, so "a;b"
     * gives ["a", "b"].
     */
    public SmartList<String> getListSetting() {
        SmartList<String> list = new SmartList<String>();
        if (!StringUtils.isNullOrEmpty(this.preferenceSetting)) {
            list = StringUtils.splitToList(this.preferenceSetting, ";");
        }
        return list;
    }

    public String getPreferenceKey() {
        return this.preferenceKey;
    }

    public String getPreferenceSetting() {
        return this.preferenceSetting;
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new Preference3();
    }

    @Override
    public String getTagName() {
        return "Preference";
    }
}
