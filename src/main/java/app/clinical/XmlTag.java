/*
 * Models an XML-like element as a name, a text value, an insertion-ordered attribute map, an
 * ordered child list and a parent link; typed getters and setters store every value as an
 * attribute string. Date-times are stored as epoch millis or as formatted text, optionally with
 * _TimeForAdjustment, _CreationTime and _DateTimeType companion attributes that the readers
 * restore. writeTag and readTag serialize a tree as a version int followed by a recursive body of
 * flag byte, name, optional value, attribute pairs and child bodies, so both must keep the same
 * field order. Name searches ignore any prefix up to a colon.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;
import com.google.j2objc.annotations.Weak;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmlTag implements XmlNode {
    /**
     * Global switch shared by every tag: when true, setParentTag logs a warning each time a tag
     * that already has a parent is given a different one.
     */
    public static boolean checkParents = true;
    /**
     * Used by mapChildren to group children under their tag names.
     */
    private static final Mapper<String, XmlTag> nameExtractor = new Mapper<String, XmlTag>() {
        @Override
        public String keyOf(XmlTag tag) {
            return tag.getName();
        }
    };

    private String tagName = "";
    private String value = "";
    /**
     * When true, getValue logs a warning that only the first of several values is kept; the value
     * itself is still returned.
     */
    private boolean multiValued = false;
    /**
     * The j2objc Weak annotation makes this a weak reference in translated code, so a parent
     * holding its children and each child pointing back does not form a retain cycle.
     */
    @Weak
    private XmlTag parent = null;
    /**
     * LinkedHashMap keeps attributes in first-insertion order, so writeTagBody and
     * appendAttributes emit them in that order; overwriting an existing key keeps its original
     * position.
     */
    private HashMap<String, String> attributes = new LinkedHashMap();
    private SmartList<XmlTag> children = new SmartList<>();
    private boolean hasCdata = false;
    /**
     * Read only by writeDateTimeMeta: writeDateMeta adds the companion date-time attributes, and
     * normalizeTime normalizes adjusted date-times before they are stored.
     */
    private boolean writeDateMeta = false;
    private boolean normalizeTime = false;

    public XmlTag(String name) {
        this.tagName = name;
    }

    public XmlTag(String name, String value) {
        this.tagName = name;
        this.value = value;
    }

    /**
     * Attaches the new tag to parentTag at once, so parentTag must not be null.
     */
    public XmlTag(String name, XmlTag parentTag) {
        this(name);
        parentTag.addChildTag(this);
    }

    /**
     * Always a non-deep search, so the starting tag itself is returned when its own name matches.
     */
    private static XmlTag findTag(XmlTag parent, String tagName, boolean recursive, boolean caseSensitive) {
        return findTagDeep(parent, tagName, recursive, caseSensitive, false);
    }

    public static XmlTag findTagDeep(XmlTag parent, String tagName, boolean recursive, boolean caseSensitive, boolean deep) {
        return searchTag(parent, tagName, recursive, caseSensitive, deep, false);
    }

    /**
     * Depth-first, preorder search that returns the first match or null. The search name loses
     * everything up to its first colon, and nameMatches strips the same from each candidate, so
     * "ns:Dose" and "Dose" both match a tag named "x:Dose". With deep false the starting tag is
     * tested first; with deep true only its descendants are candidates.
     */
    public static XmlTag searchTag(XmlTag parent, String tagName, boolean recursive, boolean caseSensitive, boolean deep, boolean matchPrefix) {
        XmlTag match = null;
        int index = tagName.indexOf(':');
        if(index != -1) {
            int namespace = index + 1;
            tagName = tagName.substring(namespace);
        }

        if (!deep && nameMatches(parent, tagName, caseSensitive, matchPrefix)) {
            return parent;
        } else {
            ArrayList childTags = parent.getChildren();

            match = null;
            // Children are tried in list order. With recursive set, a child's whole subtree is
            // searched before its next sibling is looked at.
            for(int i = 0; i < childTags.size(); ++i) {
                XmlTag child = (XmlTag)childTags.get(i);
                if (nameMatches(child, tagName, caseSensitive, matchPrefix)) {
                    match = child;
                    break;
                }

                if (recursive) {
                    // The recursive call passes deep as false, so the child is tested by name
                    // again before its own children are searched.
                    match = searchTag(child, tagName, recursive, caseSensitive, false, matchPrefix);
                    if (match != null) {
                        break;
                    }
                }
            }

            return match;
        }
    }

    /**
     * Adds the identity hash so that log messages can tell apart distinct tags that share a name.
     */
    private String identityString() {
        return this.tagName + "@" + System.identityHashCode(this);
    }

    /**
     * Writes this tag, with its children if asked, and then each ancestor up to the root using
     * only its header, each one introduced by a line break and an arrow.
     */
    private void appendChain(StringBuilder builder, boolean includeChildren) {
        appendTreeWith(builder, includeChildren);
        if (this.parent != null) {
            builder.append("\r\n--->");
            this.parent.appendChain(builder, false);
        }
    }

    /**
     * Decides whether setDateTimeAttr stores raw millis (true) or formatted text (false). True
     * only when a logon state exists and is enabled, the date-time type is not 2, and the millis
     * are at least LogonState.MIN_DATE.
     */
    public static boolean isDateTimeWritable(DateTime dateTime) {
        LogonState logonState = DateTime.getLogonState();
        if (logonState != null && logonState.isEnabled()) {
            if (dateTime.getDateTimeType() == 2) {
                return false;
            } else {
                return dateTime.getMillis() >= LogonState.MIN_DATE;
            }
        } else {
            return false;
        }
    }

    public static XmlTag resolveOf(XmlTag tag) {
        return tag == null ? null : tag.resolve();
    }

    public static XmlTag lookupByName(String tagName) {
        return FactoryProvider.getFactory().fromXml(tagName);
    }

    /**
     * Runs after the main attribute is written. If normalizeTime is set and normalizing clears the
     * adjustment, the attribute is rewritten through setDateTimeAttr; that nested call finds the
     * value no longer adjusted, so it goes no deeper. The companion attributes are written only
     * for a value that is still adjusted.
     */
    private void writeDateTimeMeta(String attrName, DateTime dateTime) {

        if(this.normalizeTime && dateTime.isAdjusted()) {
            dateTime.normalize();
            if(!dateTime.isAdjusted()) {
                this.setDateTimeAttr(attrName, dateTime);
            }
        }

        if (this.writeDateMeta && dateTime.isAdjusted()) {
            long timeForAdjustment = dateTime.getTimeForAdjustment();
            // Truncates to whole seconds toward zero, so 12345 becomes 12000 and -1500 becomes
            // -1000.
            timeForAdjustment -= timeForAdjustment % 1000L;
            this.setLong(attrName + "_TimeForAdjustment", timeForAdjustment);
            this.setLong(attrName + "_CreationTime", dateTime.getCreationTime());
            // setByteRange skips the write when the type equals 0, so a type of 0 leaves no
            // attribute; applyDateTimeMeta defaults a missing type to 0, which gives the same
            // value back.
            this.setByteRange(attrName + "_DateTimeType", dateTime.getDateTimeType(), (byte) 0);
        }
    }

    /**
     * Mirror of writeTagBody and must read fields in the same order: flag byte, name, value if bit
     * 1 is set, attributes if bit 4 is set, children if bit 2 is set. The value is set through
     * setValueUnflagged, which clears the flag that isFlagged reports.
     */
    private static void readTagBody(XmlNode node, DataInput in, int version) throws IOException {
        String name;
        int count;
        int i;
        XmlNode child;
        // Only the low three bits are tested, so sign extension of the byte into a long has no
        // effect.
        long lBitmap = (long)in.readByte();
        boolean valueExists = BitUtils.hasLongBits(lBitmap, 1L);
        boolean attributes = BitUtils.hasLongBits(lBitmap, 4L);
        boolean children = BitUtils.hasLongBits(lBitmap, 2L);
        node.setName(in.readUTF());
        if (valueExists) {
            name = StringUtils.readString(in);
            node.setValueUnflagged(name);
        }

        if (attributes) {
            count = in.readInt();

            for(i = 0; i < count; ++i) {
                String key = in.readUTF();
                String value = in.readUTF();
                node.setAttribute(key, value);
            }
        }

        if (children) {
            count = in.readInt();

            for(i = 0; i < count; ++i) {
                // Each child is read into a new empty-named tag.
                child = new XmlTag("");
                readTagBody(child, in, version);
                // A child named "!--" is not attached; its value replaces this node's value
                // instead, and any of its attributes or children are dropped.
                if (child.getName().equals("!--")) {
                    node.setValue(child.getValue());
                } else {
                    node.addChild(child);
                }
            }
        }
    }

    public static XmlTag readTag(InputStream is) throws IOException {
        // The null name is only temporary, because readTagBody always sets the name from the
        // stream.
        XmlTag tag = new XmlTag((String)null);
        readInto(tag, is);
        return tag;
    }

    /**
     * Reads the leading version int that writeTag writes, then fills the given node, which may be
     * any XmlNode. The stream is not closed here.
     */
    public static void readInto(XmlNode tagData, InputStream is) throws IOException {
        DataInputStream dataStream = new DataInputStream(is);
        int version = dataStream.readInt();
        readTagBody(tagData, dataStream, version);
    }

    /**
     * Returns null for a missing or blank attribute. Text that is not a formatted date is first
     * tried as epoch millis; a parse result of -1, including a literal "-1", counts as failure and
     * falls through to ClinicalDateFormat.parse with the same type byte. Type 0 builds the value
     * through DateTime.create, and any other type through the Date constructor. Companion meta
     * attributes are then applied.
     */
    private DateTime getDateTimeAttr(String name, byte attrVal) {
        DateTime dateTime = null;
        String stringDate = this.getAttributeValue(name);
        if (!StringUtils.isBlank(stringDate)) {
            if (!DateTime.isFormattedDate(stringDate)) {
                long longDate = LongUtil.parseLongOrDefault(stringDate, -1L);
                if (longDate != -1L) {
                    if (attrVal == 0) {
                        dateTime = DateTime.create(attrVal, longDate);
                    } else {
                        dateTime = new DateTime(attrVal, new Date(longDate));
                    }
                }
            }

            if (dateTime == null) {
                dateTime = ClinicalDateFormat.parse(stringDate, attrVal);
            }

            this.applyDateTimeMeta(name, dateTime);
        }

        return dateTime;
    }

    /**
     * Long.MIN_VALUE marks absence. Creation time and type are restored only when
     * _TimeForAdjustment is present; a missing creation time then becomes Long.MIN_VALUE and a
     * missing type becomes 0.
     */
    private void applyDateTimeMeta(String attrName, DateTime dateTime) {
        long timeForAdjustment = this.getLongOr(attrName + "_TimeForAdjustment", -9223372036854775808L);
        if (timeForAdjustment != -9223372036854775808L) {
            dateTime.setTimeForAdjustment(timeForAdjustment);
            long creationTime = this.getLongOr(attrName + "_CreationTime", -9223372036854775808L);
            dateTime.setCreationTime(creationTime);
            byte dateTimeType = this.getByteOr(attrName + "_DateTimeType", (byte) 0);
            dateTime.setDateTimeType(dateTimeType);
        }

    }

    /**
     * Compares names after removing any prefix up to the first colon. With matchPrefix, a
     * candidate also matches when it merely begins with tagName, so "Dose" matches "DoseRange";
     * without it the whole name must be equal, exactly or ignoring case.
     */
    private static boolean nameMatches(XmlTag tag, String tagName, boolean caseSensitive, boolean matchPrefix) {
        int namespace = 0;
        String foundName = tag.getName();
        int colonIndex = foundName.indexOf(':');
        if(colonIndex != -1) {
            namespace = colonIndex + 1;
            foundName = foundName.substring(namespace);
        }

        boolean match = false;
        if (caseSensitive) {
            if (foundName.equals(tagName)) {
                match = true;
            } else if (matchPrefix && foundName.startsWith(tagName)) {
                match = true;
            }
        } else if (foundName.equalsIgnoreCase(tagName)) {
            match = true;
        } else if (matchPrefix && StringUtils.startsWithIgnoreCase(foundName, tagName)) {
            match = true;
        }

        return match;
    }

    /**
     * Writes one node and then its children recursively, in list order. The name and each
     * attribute key and value go through writeUTF, which fails for text longer than 65535 encoded
     * bytes; the value goes through StringUtils.writeString instead. The attribute count and the
     * child count are written only when they are non-zero, as the flag byte tells the reader.
     */
    private static void writeTagBody(XmlNode node, DataOutput out, int version) throws IOException {
        boolean valueExists;
        String tagName = node.getName();
        String value = node.getValue();
        Map attributes = node.getAttributes();
        // Keys are copied into a list so that they can be read by index while each value is looked
        // up on the node.
        SmartList attrKeys = new SmartList(attributes.keySet());
        int attrSize = attrKeys.size();
        List children = node.getChildren();
        int childrenCount = children.size();

        valueExists = !StringUtils.isEmpty(value);

        long lBitmap = BitUtils.setLongBit(0L, 1L, valueExists);
        lBitmap = BitUtils.setLongBit(lBitmap, 4L, attrSize > 0);
        lBitmap = BitUtils.setLongBit(lBitmap, 2L, childrenCount > 0);
        // Only the bits 1, 2 and 4 can be set, so narrowing to a byte loses nothing.
        byte bitmap = (byte)((int)lBitmap);
        out.writeByte(bitmap);
        out.writeUTF(tagName);
        if (valueExists) {
            StringUtils.writeString(value, out);
        }

        int i;
        if (attrSize > 0) {
            out.writeInt(attrSize);

            for(i = 0; i < attrSize; ++i) {
                String key = (String)attrKeys.get(i);
                String val = node.getAttribute(key, "");
                out.writeUTF(key);

                try {
                    out.writeUTF(val);
                } catch (IOException e) {
                    throw new IOException("Failed to write attribute [" + key + "] on tag [" + tagName + "] to UTF. Original message: " + e.getMessage());
                }
            }
        }

        if (childrenCount > 0) {
            out.writeInt(childrenCount);

            for(i = 0; i < children.size(); ++i) {
                XmlNode child = (XmlNode)children.get(i);
                writeTagBody(child, out, version);
            }
        }

    }

    public static void writeTag(XmlNode node, OutputStream os) throws IOException {
        DataOutputStream dataStream = new DataOutputStream(os);
        // Version 1 is the only version written, and readInto reads it back before the body.
        dataStream.writeInt(1);
        writeTagBody(node, dataStream, 1);
    }

    public void setInteger(String attrName, Integer attrVal) {
        if (attrVal != null) {
            this.setInt(attrName, attrVal);
        }
    }

    /**
     * A missing or empty attribute gives defaultVal, but text that is not a number makes
     * BigDecimal throw NumberFormatException, which is not caught here.
     */
    public Percentage getDecimal(String name, Percentage defaultVal) {
        String stringVal = this.getAttributeValue(name);
        if(stringVal == null) {
            return defaultVal;
        } else if(StringUtils.isEmpty(stringVal)) {
            return defaultVal;
        } else {
            BigDecimal decimalVal = new BigDecimal(stringVal);
            return Percentage.fromDecimal(decimalVal);
        }
    }

    public void setRatio(String name, JsonObject ratio) {
        if(ratio != null) {
            this.setAttribute(name, ratio.toFormattedString(false));
        }
    }

    @Deprecated
    public short getShort(String name) {
        // Returns Short.MIN_VALUE when the attribute is missing or does not parse.
        return this.getShortOrDefault(name, Short.MIN_VALUE);
    }

    public void setLong(String attrName, long attrVal) {
        this.setAttribute(attrName, String.valueOf(attrVal));
    }

    public short getShortOrDefault(String name, short defaultVal) {
        // A missing attribute becomes "", which fails to parse and so returns defaultVal;
        // out-of-range text such as "40000" does the same.
        String attrVal = this.getAttributeOrEmpty(name);

        try {
            return Short.valueOf(attrVal).shortValue();
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * value2 is used as the "old" value, so the attribute is written only when the two strings
     * differ: (5L, 5) writes nothing, while a null value1 writes "".
     */
    public void setLongOffset(String name, Long value1, int value2) {
        this.setLongPair(name, value1, new Long((long)value2));
    }

    /**
     * getAttribute turns an empty value into the default as well, so both missing and empty give
     * defaultVal. Parsing uses type 2, and meta attributes are not applied.
     */
    public DateTime getDateTimeOrFallback(String name, DateTime defaultVal) {
        String attrVal = this.getAttribute(name, (String)null);
        return attrVal == null?defaultVal:ClinicalDateFormat.parse(attrVal, (byte)2);
    }

    public void setLongPair(String name, Long valueA, Long valueB) {
        String valueAS = valueA != null ? String.valueOf(valueA):"";
        // valueB goes through String.valueOf, so a null valueB becomes the text "null", and it is
        // compared as the old value.
        this.setAttributeIfChanged(name, valueAS, String.valueOf(valueB));
    }

    @Deprecated
    public DateTime getDateTime(String name) {
        // Reads with type 0 and then converts the result with DateTime.fromLegacy; null passes
        // through unchanged.
        DateTime dateTime = this.getDateTimeAttrLegacy(name);
        if(dateTime == null) {
            return null;
        } else {
            dateTime = DateTime.fromLegacy(dateTime);
            return dateTime;
        }
    }

    public void setLongIfPresent(String attrName, Long attrVal) {
        if (attrVal != null) {
            this.setLong(attrName, attrVal.longValue());
        }
    }

    @Override
    public HashMap<String, String> getAttributes() {
        // Returns the live map, so changes made by callers change this tag and what is serialized.
        return this.attributes;
    }

    public void setNumeric(String name, Money numericData) {
        this.setAttribute(name, numericData.toPlainString());
    }

    @Deprecated
    public String getStringOrEmpty(String name) {
        // Reads the text of the single child tag with this name, not an attribute, and gives ""
        // when there is no such child or there are several.
        return this.getAttributeOr(name, "");
    }

    public String getString(String name) {
        // Reads an attribute and gives "" only when it is missing; a stored empty string is
        // returned as it is.
        return this.getAttributeOrEmpty(name);
    }

    public String getAttribute(String name) {
        return this.getAttributeValue(name);
    }

    public boolean getBoolean(String name) {
        // True only for the exact attribute text "y"; "Y", "yes" and "true" all give false.
        return this.getBooleanAttr(name);
    }

    public String getStringOrDefault(String name, String defaultValue) {
        return this.getAttribute(name, defaultValue);
    }

    public String getAttributeOrDefault(String name, String defaultValue) {
        return this.getAttribute(name, defaultValue);
    }

    public void putString(String name, String value) {
        this.setAttribute(name, value);
    }

    public void putLong(String name, long value) {
        this.setLong(name, value);
    }

    public DateTime getDate(String name) {
        return this.getDateTime(name);
    }

    public void setChildValue(String name, String value) {
        // Appends a new child on every call. Setting the same name twice leaves two children, and
        // then the single-child readers return their default.
        this.addChildNamed(name, value);
    }

    public void setDecimal(String name, Percentage decimal) {
        this.setAttribute(name, decimal.toPlainString());
    }

    public String getAttributeOr(String tagName, String defaultValue) {
        // Looks up a child tag, not an attribute, and returns its text. The default comes back
        // when there is no such child or there are several.
        XmlTag child = this.getSingleChildNamed(tagName);
        return child == null ? defaultValue:child.getValue();
    }

    public void setShort(String name, short shortVal) {
        this.setAttribute(name, String.valueOf(shortVal));
    }

    public SmartList<String> getValues(String tagName) {
        SmartList<String> values = new SmartList();
        // Matches names exactly and case-sensitively, including any colon prefix, and keeps child
        // order.
        ArrayList children = this.getChildrenNamed(tagName);

        for(int i = 0; i < children.size(); ++i) {
            XmlTag tag = (XmlTag)children.get(i);
            values.add(tag.getValue());
        }

        return values;
    }

    /**
     * The j2objc AutoreleasePool annotation only wraps the method body in an autorelease pool in
     * translated code. The attribute is written only when the two values differ as strings.
     */
    @AutoreleasePool
    public void setShortPair(String name, short valueA, short valueB) {
        this.setAttributeIfChanged(name, String.valueOf(valueA), String.valueOf(valueB));
    }

    @Override
    public SmartList<XmlTag> getChildren() {
        // Returns the live list. Adding to it directly skips the parent link that addChildTag
        // sets.
        return this.children;
    }

    public void setDateTime(String name, DateTime dateTime) {
        this.setDateTimeAttr(name, dateTime);
    }

    /**
     * Unlike findChild, this match is exact, case-sensitive and keeps the namespace prefix: a
     * child "ns:Dose" is found by findChild("dose") but not by getChildrenNamed("Dose").
     */
    public SmartList<XmlTag> getChildrenNamed(String tagName) {
        SmartList<XmlTag> tags = new SmartList<>();

        for(int i = 0; i < this.children.size(); ++i) {
            XmlTag child = this.children.get(i);
            if(child.getName().equals(tagName)) {
                tags.add(child);
            }
        }

        return tags;
    }

    public void setDateTimeIfNotNull(String attrName, DateTime attrVal) {
        if (attrVal != null) {
            this.setDateTimeAttr(attrName, DateTime.copyOf(attrVal));
        }

    }

    /**
     * Groups the direct children by name through nameExtractor.
     */
    public MultiValueMap<String, SmartList<XmlTag>> mapChildren() {
        return MultiValueMap.groupBy(this.getChildren(), nameExtractor);
    }

    /**
     * The child is appended before its parent is set. A child taken from another tag is not
     * removed from that tag's list; setParentTag only logs a warning when checkParents is on.
     */
    public void addChildTag(XmlTag child) {
        this.children.add(child);
        child.setParentTag(this);
    }

    public XmlTag findChild(String tagName) {
        // The search ignores case and colon prefixes and does not recurse. Because it is non-deep,
        // a tag whose own name matches returns itself: a tag named "Dose" answers
        // findChild("dose") with itself.
        return this.findChildIn(tagName, false);
    }

    public XmlTag findChildIn(String tagName, boolean recursive) {
        return findTag(this, tagName, recursive, false);
    }

    public void addChildNamed(String name, String value) {
        this.addChildTag(new XmlTag(name, value));
    }

    public void addChildValues(String tagName, SmartList<String> values) {
        if(values != null) {
            int count = values.size();

            for(int i = 0; i < count; ++i) {
                this.addChildNamed(tagName, values.get(i));
            }

        }
    }

    /**
     * Adds one wrapper child and, under it, one grandchild per key, in keyList order, with the
     * value from getOrFallback. A null map adds nothing.
     */
    public void addChildMap(String tagName, MultiValueMap<String, String> map) {
        if(map != null) {
            XmlTag tag = this.addEmptyChild(tagName);
            ArrayList keys = map.keyList();

            for(int i = 0; i < keys.size(); ++i) {
                String keyName = (String)keys.get(i);
                tag.addChildNamed(keyName, map.getOrFallback(keyName, ""));
            }

        }
    }

    public XmlTag addEmptyChild(String tagName) {
        return this.addChildWithValue(tagName, "");
    }

    public XmlTag addChildWithValue(String tagName, String value) {
        XmlTag child = new XmlTag(tagName, value);
        this.addChildTag(child);
        return child;
    }

    /**
     * The inverse of addChildMap: gathers the single named child's children into a map. Returns
     * null when that child is missing or appears more than once.
     */
    public MultiValueMap<String, String> getChildMap(String name) {
        XmlTag child = this.getSingleChildNamed(name);
        return child == null?null:child.getChildValues();
    }

    public void appendTree(StringBuilder builder) {
        this.appendChain(builder, true);
    }

    public XmlTag getSingleChild() {
        // More than one child is treated like none, apart from the warning, so callers cannot tell
        // the two cases apart from the result.
        if(this.children.size() > 1) {
            Logger.logWarning("More than one child tag");
            return null;
        } else if(this.children.size() > 0) {
            return this.children.first();
        } else {
            return null;
        }
    }

    public void appendHeader(StringBuilder builder) {
        builder.append("Tag '");
        builder.append(this.getName());
        builder.append("'");
    }

    public XmlTag getSingleChildNamed(String tagName) {
        SmartList<XmlTag> children = this.getChildrenNamed(tagName);
        if(children.size() > 1) {
            Logger.logWarning("More than one child for tagName \'" + tagName + " \'");
            return null;
        } else if(children.size() > 0) {
            return children.first();
        } else {
            return null;
        }
    }

    /**
     * Returns true when a non-empty value or any attribute was appended.
     */
    public boolean appendAttributes(StringBuilder builder) {
        boolean hasValue = false;
        String value = this.getValue();
        if(!StringUtils.isEmpty(value)) {
            builder.append(" : Value = \'");
            builder.append(value);
            builder.append("\'");
            hasValue = true;
        }

        Object[] keys = this.attributes.keySet().toArray();

        for(int i = 0; i < keys.length; ++i) {
            String key = (String)keys[i];
            String atrValue = this.attributes.get(key);
            builder.append(" Attribute \'");
            builder.append(key);
            builder.append("\' = \'");
            builder.append(atrValue);
            builder.append("\'");
            hasValue = true;
        }

        return hasValue;
    }

    public XmlTag getParentTag() {
        return this.parent;
    }

    /**
     * Set by setValueFlagged and setCdataFlag; cleared by setValueUnflagged.
     */
    public boolean isFlagged() {
        return this.hasCdata;
    }

    public XmlTag resolve() {
        // Converts this tag to a path through the shared factory and returns whatever the factory
        // yields for that path, so the result can be a different instance.
        RecordConverter converter = FactoryProvider.getFactory();
        String path = converter.toXml(this);
        return converter.fromXml(path);
    }

    public boolean getBoolean() {
        // Boolean.parseBoolean is true only for "true" in any case. This reads the tag text,
        // whereas the attribute readers use "y".
        return Boolean.parseBoolean(this.getValue());
    }

    public String getChildValue(String name) {
        XmlTag child = this.getSingleChildNamed(name);
        return child == null?"":child.getValue();
    }

    /**
     * Uses the direct children's names as keys and their text as values, in child order.
     */
    public MultiValueMap<String, String> getChildValues() {
        MultiValueMap map = new MultiValueMap();
        ArrayList list = this.getChildren();

        for(int i = 0; i < list.size(); ++i) {
            XmlTag tag = (XmlTag)list.get(i);
            map.put(tag.getName(), tag.getValue());
        }

        return map;
    }

    public boolean hasAttribute(String name) {
        // True for any stored value, including an empty string.
        return this.getAttributeValue(name) != null;
    }

    @Override
    public String getAttribute(String name, String defaultValue) {
        String stringValue = this.getAttributeValue(name);
        // Missing and empty attributes both give defaultValue.
        return !StringUtils.isEmpty(stringValue)?stringValue:defaultValue;
    }

    @Deprecated
    public String getAttributeValue(String key) {
        return this.attributes.get(key);
    }

    @Deprecated
    public boolean getBooleanAttr(String name) {
        return this.getAttributeOrEmpty(name).equals("y");
    }

    public boolean getBooleanOr(String name, boolean defaultValue) {
        // The default applies only when the attribute is missing; any stored text other than "y",
        // including "", gives false.
        String attrVal = this.attributes.get(name);
        return attrVal == null?defaultValue:attrVal.equals("y");
    }

    @Override
    public void addChild(XmlNode tree) {
        // A node that is not an XmlTag is not added; only a warning is logged.
        if(tree instanceof XmlTag) {
            this.addChildTag((XmlTag)tree);
        } else {
            Logger.logWarning("Trying to add child, but it isn\'t a PxXmlTag. Class: " + ReflectionUtils.classOf(tree));
        }

    }

    public byte getByteOr(String name, byte defaultVal) {
        String attrValue = this.getAttributeOrEmpty(name);
        // A missing or empty attribute, or text outside the byte range such as "200", gives
        // defaultVal.
        if(StringUtils.isEmpty(attrValue)) {
            return defaultVal;
        } else {
            try {
                return Byte.valueOf(attrValue).byteValue();
            } catch (NumberFormatException e) {
                return defaultVal;
            }
        }
    }

    @Override
    public void setName(String name) {
        this.tagName = name;
    }

    @Deprecated
    public DateTime getDateTimeLegacy(String name) {
        return this.getDateTimeOrNow(name);
    }

    @Override
    public void setAttribute(String name, String object) {
        // With a null old value, setAttributeIfChanged always writes, so this always overwrites.
        this.setAttributeIfChanged(name, object, (String)null);
    }

    public DateTime getDateTimeOrDefault(String attrName, DateTime defaultVal) {
        // Reads with type 1, while the Legacy readers use type 0.
        DateTime found = this.getDateTimeAttr(attrName, (byte) 1);
        return found == null ? defaultVal : found;
    }

    public void setValueFlagged(String value) {
        this.value = value;
        this.hasCdata = true;
    }

    @Override
    public void setValueUnflagged(String value) {
        this.value = value;
        this.hasCdata = false;
    }

    public DateTime getDateTimeOrNow(String name) {
        DateTime dateTime = this.getDateTimeOrDefault(name, null);
        // A missing, blank or unparsable attribute gives the current time instead of null.
        return dateTime == null ? DateTime.now() : dateTime;
    }

    public void setParentTag(XmlTag parent) {
        // Passing null clears the parent without a warning, and setting the same parent again is
        // silent.
        if(checkParents && this.parent != null && parent != null && this.parent != parent) {
            String newParentID = parent.identityString();
            String oldParentID = this.parent.identityString();
            Logger.logWarning("Setting parent on tag " + this.identityString() + " - existing parent: " + oldParentID + ", new parent: " + newParentID);
        }

        this.parent = parent;
    }

    @Override
    public String getName() {
        return this.tagName;
    }

    @Override
    public String getValue() {
        // The warning is only logged; the stored value is still returned.
        if(this.multiValued) {
            Logger.logWarning("This UDK PxXmlTag has been converted from a PDK PxXmlTag that has multiple values in its values vector. getValue() will only return the first value in the vector so will be missing information.");
        }

        return this.value;
    }

    /**
     * The tag from getParentTag.
     */
    @Override
    public XmlNode getParent() {
        return this.parent;
    }

    @Deprecated
    public DateTime getDateTimeAttrLegacy(String name) {
        return this.getDateTimeAttr(name, (byte)0);
    }

    public void setNormalizeTime(boolean normalizeTime) {
        this.normalizeTime = normalizeTime;
    }

    /**
     * Writes when oldValue is null or differs from newValue and reports whether it wrote: ("a",
     * "x", "x") returns false and leaves any stored value alone. A null newValue is still stored
     * after a warning, and getAttributeOrEmpty later reads it as "".
     */
    public boolean setAttributeIfChanged(String name, String newValue, String oldValue) {
        if(oldValue == null || !oldValue.equals(newValue)) {
            if(newValue == null) {
                Logger.logWarning("Trying to add null for attribute: " + name);
            }

            this.attributes.put(name, newValue);
            return true;
        } else {
            return false;
        }
    }

    public void setCdataFlag(boolean containsPxXmlTag) {
        this.hasCdata = containsPxXmlTag;
    }

    /**
     * A false condition writes nothing, so getBooleanOr then returns its default rather than
     * false; setYesNo writes "n" instead.
     */
    @Deprecated
    public void setYesFlag(String tagName, boolean condition) {
        if(condition) {
            this.setAttribute(tagName, "y");
        }

    }

    public DateTime getDateTimeOrAttr(String name, DateTime defaultVal) {
        DateTime value = this.getDateTimeAttrLegacy(name);
        return value == null?defaultVal:value;
    }

    public void setBooleanValue(boolean value) {
        this.setValueUnflagged(Boolean.toString(value));
    }

    public void setYesNo(String attrName, boolean condition) {
        this.setAttribute(attrName, condition?"y":"n");
    }

    public void setWriteDateMeta(boolean writeDateMeta) {
        this.writeDateMeta = writeDateMeta;
    }

    public void setByte(String name, byte byteVal) {
        this.setInt(name, byteVal);
    }

    public DateTime getDateTimeNow(String attrName) {
        // Reads with type 0 through getDateTimeAttrLegacy, whereas getDateTimeOrNow reads with
        // type 1.
        DateTime result = this.getDateTimeOrAttr(attrName, null);
        return result == null ? DateTime.now() : result;
    }

    /**
     * minVal is written unless it equals maxVal as a string; writeDateTimeMeta uses this with 0 so
     * that a type of 0 is skipped.
     */
    public void setByteRange(String name, byte minVal, byte maxVal) {
        this.setIntPair(name, minVal, maxVal);
    }

    @Deprecated
    public double getDouble(String name) {
        // A missing or unparsable attribute gives Double.MIN_VALUE, the smallest positive double,
        // not a negative number.
        return this.getDoubleOr(name, Double.MIN_VALUE);
    }

    public void appendTreeTo(StringBuilder builder) {
        this.appendTreeWith(builder, true);
    }

    public void setDateTimeAttr(String propName, DateTime dateTime) {
        // Stores raw millis when isDateTimeWritable allows it and formatted text otherwise;
        // getDateTimeAttr accepts both forms. The meta step runs after either form.
        if (isDateTimeWritable(dateTime)) {
            this.setLong(propName, dateTime.getMillis());
        } else {
            this.setAttribute(propName, ClinicalDateFormat.format(dateTime));
        }

        this.writeDateTimeMeta(propName, dateTime);
    }

    public double getDoubleOr(String name, double defaultVal) {
        // Double.valueOf also accepts text such as "NaN", "Infinity" and "1.5d"; a missing
        // attribute becomes "" and gives defaultVal.
        String attrVal = this.getAttributeOrEmpty(name);

        try {
            return Double.valueOf(attrVal).doubleValue();
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Without children only the header is written. With children, every descendant is written in
     * full through appendTreeTo, one line per tag.
     */
    public void appendTreeWith(StringBuilder builder, boolean includeChildren) {
        this.appendHeader(builder);
        if(includeChildren) {
            this.appendAttributes(builder);
            builder.append("\n");
            ArrayList children = this.getChildren();
            int len = children.size();

            for(int i = 0; i < len; ++i) {
                XmlTag child = (XmlTag)children.get(i);
                child.appendTreeTo(builder);
            }
        }

    }

    public void setDateTimeIfChanged(String propName, DateTime newDateTime, DateTime oldDateTime) {
        if(!StringUtils.areEqual(newDateTime, oldDateTime)) {
            this.setDateTimeAttr(propName, newDateTime);
        }

    }

    @Deprecated
    public float getFloat(String name) {
        return this.getFloatOr(name, Float.MIN_VALUE);
    }

    /**
     * Each nesting level adds two spaces of indent, and the value is shown only when it is
     * non-empty.
     */
    public String toIndentedString(int level) {
        StringBuilder builder = new StringBuilder();
        String indentBlock = StringUtils.repeat(" ", level);
        builder.append(indentBlock + this.getName());
        if(!StringUtils.isEmpty(this.getValue())) {
            builder.append(" val: " + this.getValue());
        }

        builder.append("\n");
        ArrayList list = this.getChildren();
        if(list != null) {
            for(int i = 0; i < list.size(); ++i) {
                XmlTag child = (XmlTag)list.get(i);
                builder.append(child.toIndentedString(level + 2));
            }
        }

        return builder.toString();
    }

    public void setDateTimeIfPresent(String name, DateTime dateTime) {
        if (dateTime != null) {
            this.setDateTimeAttr(name, dateTime);
        }
    }

    public float getFloatOr(String name, float defaultValue) {
        String valueStr = this.getAttributeOrEmpty(name);
        // Text rejected by StringUtils.isNumeric gives the default before Float.valueOf is tried.
        if (!StringUtils.isNumeric(valueStr)) {
            return defaultValue;
        } else {
            try {
                return Float.valueOf(valueStr).floatValue();
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    public void setDouble(String attrName, double attrValue) {
        this.setAttribute(attrName, String.valueOf(attrValue));
    }

    @Deprecated
    public Float getFloatObject(String name) {
        // Gives null for a missing attribute; unparsable text is logged as an error and also gives
        // null.
        String valueStr = this.getAttributeValue(name);
        if (valueStr == null) {
            return null;
        } else {
            try {
                return Float.valueOf(valueStr);
            } catch (NumberFormatException e) {
                Logger.logError(e);
                return null;
            }
        }
    }

    public void writeToStream(OutputStream os) throws IOException {
        writeTag(this, os);
    }

    @AutoreleasePool
    public void setDoublePair(String name, double valueA, double valueB) {
        this.setAttributeIfChanged(name, String.valueOf(valueA), String.valueOf(valueB));
    }

    @Deprecated
    public int getInt(String name) {
        // A missing or unparsable attribute gives Integer.MIN_VALUE.
        return this.getIntOr(name, Integer.MIN_VALUE);
    }

    public void setFloat(String name, float object) {
        this.setAttribute(name, String.valueOf(object));
    }

    public int getIntOr(String name, int defaultVal) {
        String attrVal = this.getAttributeOrEmpty(name);
        if (StringUtils.isEmpty(attrVal)) {
            return defaultVal;
        } else {
            try {
                return Integer.valueOf(attrVal).intValue();
            } catch (NumberFormatException e) {
                return defaultVal;
            }
        }
    }

    public String getPathOf() {
        RecordConverter converter = FactoryProvider.getFactory();
        return converter.toXml(this);
    }

    @AutoreleasePool
    public void setFloatPair(String name, float valueA, float valueB) {
        this.setAttributeIfChanged(name, String.valueOf(valueA), String.valueOf(valueB));
    }

    @Deprecated
    public Integer getIntegerObject(String name) {
        String valueStr = this.getAttributeValue(name);
        if (valueStr == null) {
            return null;
        } else {
            try {
                return Integer.valueOf(valueStr);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return this.toIndentedString(0);
    }

    public void setFloatObject(String name, Float value) {
        if (value != null) {
            this.setFloat(name, value.floatValue());
        }
    }

    public JsonObject getFraction(String name) {
        // getAttribute gives null for both missing and empty text, so both return null; a parse
        // failure is logged and also returns null.
        String value = this.getAttribute(name, (String)null);
        if(value != null) {
            try {
                return JsonObject.parseString(value);
            } catch (OperationException e) {
                Logger.logError(e);
            }
        }

        return null;
    }

    public void setString(String name, String value) {
        this.setAttribute(name, value);
    }

    public void setStringIfNotEmpty(String name, String value) {
        // Skips values that StringUtils.isBlank rejects, so an existing attribute keeps its old
        // value.
        if (!StringUtils.isBlank(value)) {
            this.setAttribute(name, value);
        }
    }

    @Deprecated
    public long getLong(String name) {
        return this.getLongOr(name, Long.MIN_VALUE);
    }

    public void setStringIfNotNull(String name, String object) {
        if (object != null) {
            this.setAttribute(name, object);
        }
    }

    public long getLongOr(String name, long defaultVal) {
        // Blank text, as well as missing text, gives defaultVal; applyDateTimeMeta relies on this
        // with Long.MIN_VALUE as its marker for absence.
        String attrVal = this.getAttributeValue(name);
        if (StringUtils.isBlank(attrVal)) {
            return defaultVal;
        } else {
            try {
                return Long.valueOf(attrVal).longValue();
            } catch (NumberFormatException e) {
                return defaultVal;
            }
        }
    }

    public void setDateTimeIfSet(String name, DateTime dateTime) {
        if (dateTime != null) {
            this.setDateTimeAttr(name, dateTime);
        }
    }

    @Deprecated
    public Long getLongObject(String name) {
        String valueStr = this.getAttributeValue(name);
        if (valueStr == null) {
            return null;
        } else {
            try {
                return Long.valueOf(valueStr);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public void setInt(String name, int object) {
        this.setAttribute(name, String.valueOf(object));
    }

    public Money getNumericOr(String name, Money defaultValue) {
        // A missing or empty attribute gives defaultValue, but non-numeric text makes BigDecimal
        // throw NumberFormatException, which propagates.
        String stringValue = this.getAttributeValue(name);
        if(stringValue == null) {
            return defaultValue;
        } else if(StringUtils.isEmpty(stringValue)) {
            return defaultValue;
        } else {
            BigDecimal val = new BigDecimal(stringValue);
            return Money.fromBigDecimal(val);
        }
    }

    @AutoreleasePool
    public void setIntPair(String name, int valueA, int valueB) {
        this.setAttributeIfChanged(name, String.valueOf(valueA), String.valueOf(valueB));
    }

    @Deprecated
    public String getAttributeOrEmpty(String name) {
        // Turns a missing attribute into "", so the typed parsers that call this see the same text
        // for missing and empty attributes.
        String attrVal = this.attributes.get(name);
        return attrVal == null?"":attrVal;
    }

    // The element text, as the parsers hand it over.
    @Override
    public void setValue(String value) {
        // Unlike setValueFlagged and setValueUnflagged, this leaves the flag reported by isFlagged
        // as it was.
        this.value = value;
    }
}
