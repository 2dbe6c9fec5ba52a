/*
 * Holds a JSON object as an insertion-ordered map from key to value. The put methods or
 * readFields, reading from a JsonTokener, fill the map, and appendTo writes it back out. Parsing
 * reads '{', then key, ':' and value pairs until the reader peeks '}', and drops null values
 * unless keepNulls is set. The typed getters cast the stored value, so a key holding another type
 * throws ClassCastException, while missing keys give null or the supplied default. Writing walks
 * the entries in insertion order and recurses into nested objects and arrays one indent level
 * deeper.
 */
package app.clinical;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides methods to manipulate the data contained in a JSON member.
 */

public final class JsonObject
{
    /**
     * When true, whitespace before the opening '{' is skipped; when false, the very next character
     * must be '{'.
     */
    public static boolean strictMode = true;
    private static SimpleDateFormat dateFormatJSON
            = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss");

    /**
     * LinkedHashMap keeps keys in first-insertion order, so output follows parse or put order.
     * Putting an existing key again replaces its value but keeps its position.
     */
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /**
     * Whether readFields stores keys whose value parsed as null. It is off by default, so such
     * keys are simply absent.
     */
    private boolean keepNulls = false;

    public static JsonObject parseString(String source) throws OperationException
    {
        JsonTokener reader = new JsonTokener(source);
        JsonObject obj = parseReader(reader);
        return(obj);
    }

    public static JsonObject parseReader(JsonTokener reader) throws OperationException
    {
        // Plain parsing drops null values.
        JsonObject obj = parseWithOptions(reader, false);
        return(obj);
    }

    public static JsonObject parseWithOptions(JsonTokener reader, boolean keepNulls) throws OperationException
    {
        JsonObject obj = new JsonObject();

        obj.setKeepNulls(keepNulls);
        obj.readFields(reader);

        return(obj);
    }

    /**
     * Null is ignored rather than stored, so an existing key keeps its old value when it is put
     * again with null.
     */
    private <E> void putNonNull(String key, E value)
    {
        if (value == null)
        {
            return;
        }

        values.put(key, value);
    }

    /**
     * Returns an empty DateTime instead of null when the key is missing or holds an empty string;
     * any other text is parsed with the given format.
     */
    public DateTime getDate(String key, SimpleDateFormat fmt)
    {
        DateTime date = DateTime.createEmpty();
        String source = getString(key);

        if (!StringUtils.isNullOrEmpty(source))
        {
            date = DateTime.parse(source, fmt);
        }

        return(date);
    }

    /**
     * A missing key returns null, and an empty string throws ValidationException naming the key.
     * Any other text goes to DateTimes.parse, whose errors propagate to the caller.
     */
    public DateTime getParsedDate(String key) throws ParseException, ValidationException
    {
        String source = getString(key);
        if (source == null)
        {
            return null;
        }

        if (source.length() == 0)
        {
            throw new ValidationException("Invalid Date value in field: " + key);
        }

        DateTime date = DateTimes.parse(source);
        return(date);
    }

    /**
     * The parsed date, or defValue when the key is missing, empty or not a valid date.
     */
    public DateTime getDateOr(String key, DateTime defValue)
    {
        String source = getString(key);
        if (StringUtils.isNullOrEmpty(source))
        {
            return defValue;
        }

        try
        {
            return DateTimes.parse(source);
        }
        catch (ParseException | ValidationException e)
        {
            // The parse failure is logged before the default is returned.
            Logger.logError(e);
            return defValue;
        }
    }

    /**
     * Narrows the stored Long to int, keeping only its low 32 bits, so 4294967297 comes back as 1.
     */
    public int getInt(String key, int defValue)
    {
        int value = (int) getLong(key, defValue);
        return(value);
    }

    public JsonArray getArrayOrEmpty(String key)
    {
        return getArray(key, true);
    }

    /**
     * A missing key yields null unless onNullCreateEmpty is true. The empty array created in that
     * case is not stored in this object.
     */
    public JsonArray getArray(String key, boolean onNullCreateEmpty)
    {
        JsonArray array = (JsonArray) getValue(key);

        if ((array == null) && onNullCreateEmpty)
        {
            array = new JsonArray<>();
        }

        return(array);
    }

    public JsonObject getObject(String key)
    {
        JsonObject obj = (JsonObject) getValue(key);
        return(obj);
    }

    /**
     * The stored value must be a Long. An Integer or Double under the key throws
     * ClassCastException instead of being converted.
     */
    public long getLong(String key, long defValue)
    {
        Long value = (Long) values.get(key);

        if (value != null)
        {
            return(value);
        }

        return(defValue);
    }

    public String getString(String key)
    {
        String str = (String) values.get(key);
        return(str);
    }

    public String getStringOrEmpty(String key)
    {
        String str = getString(key);

        if (str != null)
        {
            return(str);
        }

        return("");
    }

    public Object getValue(String key)
    {
        Object obj = values.get(key);
        return(obj);
    }

    public boolean isEmpty()
    {
        boolean result = MultiValueMap.isNullOrEmpty(values);
        return(result);
    }

    /**
     * Reads one object from the reader into this map and adds to any entries already present. A
     * missing '{', a key not followed by ':' or a final character other than '}' throws
     * OperationException.
     */
    public void readFields(JsonTokener reader) throws OperationException
    {
        char nextChar;

        if (strictMode)
        {
            nextChar = reader.nextNonWhitespace();
        }
        else
        {
            nextChar = reader.next();
        }

        if (nextChar != '{')
        {
            throw new OperationException("Json objects must start with {");
        }

        while (reader.peek() != '}')
        {
            String key = reader.nextStringSkippingComma();
            nextChar = reader.nextNonWhitespace();

            if (nextChar != ':')
            {
                throw new OperationException("Key-Value pair not delimited with ':'");
            }

            Object value = reader.nextValue();

            // With keepNulls a null value is stored by putNull; putNonNull then ignores it, so
            // each value is stored once at most.
            if (keepNulls && (value == null))
            {
                putNull(key, value);
            }
            putNonNull(key, value);
        }

        // The loop only peeks at the '}', so it is consumed here.
        nextChar = reader.next();
        if (nextChar != '}')
        {
            throw new OperationException("Json objects must end with }");
        }
    }

    public void putString(String key, String value)
    {
        // Null and empty strings are not stored, unlike in readFields, which keeps a parsed ""
        // value.
        if (StringUtils.isNullOrEmpty(value))
        {
            return;
        }
        putNonNull(key, value);
    }

    public void putArray(String key, JsonArray array)
    {
        putNonNull(key, array);
    }

    public void putObject(String key, JsonObject obj)
    {
        putNonNull(key, obj);
    }

    /**
     * Accepts only null. A non-null value is logged as a warning and not stored; a stored null is
     * written out as null by appendTo.
     */
    public <E> void putNull(String key, E value)
    {
        if (value != null)
        {
            Logger.logWarning("Trying to add non-null value [" + value + "] using putNull() method");
            return;
        }

        values.put(key, value);
    }

    @Override
    public String toString()
    {
        String str = toFormattedString(true);
        return(str);
    }

    public void setKeepNulls(boolean keepNulls)
    {
        this.keepNulls = keepNulls;
    }

    public String toFormattedString(boolean pretty)
    {
        StringBuilder sb = StringBuilders.newBuilder();
        appendTo(pretty, 0, sb);
        String str = StringBuilders.toStringAndWipe(sb);
        return(str);
    }

    /**
     * Writes this object at the given nesting level. With pretty set, the '{' is followed by a
     * newline and each entry sits on its own line one level deeper. Nested objects and arrays
     * start on a new line at that indent, and the closing '}' gets its own line at the outer
     * level. So {"a":1} prints as '{', an indented "a":1 line, and '}', while an empty object
     * prints '{', a blank line and '}'. Without pretty there is no whitespace.
     */
    public void appendTo(boolean pretty, int level, StringBuilder sb)
    {
        sb.append('{');
        if (pretty)
        {
            sb.append('\n');
        }

        Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object value = entry.getValue();

            if (pretty)
            {
                StringUtils.appendIndent(sb, level + 1);
            }

            // Key

            sb.append('"');
            sb.append(JsonTokener.escapeJson(key));
            sb.append('"');
            sb.append(':');

            if (value instanceof JsonObject)
            {
                if (pretty)
                {
                    sb.append('\n');
                    StringUtils.appendIndent(sb, level + 1);
                }

                JsonObject obj = (JsonObject) value;
                obj.appendTo(pretty, level + 1, sb);
            }
            else if (value instanceof JsonArray)
            {
                if (pretty)
                {
                    sb.append('\n');
                    StringUtils.appendIndent(sb, level + 1);
                }

                JsonArray<?> array = (JsonArray<?>) value;
                array.appendTo(pretty, level + 1, sb);
            }

            // String values are quoted.

            else if (value instanceof String)
            {
                sb.append('"');
                sb.append(JsonTokener.escapeJson((String) value));
                sb.append('"');
            }
            else if (value instanceof RawValue)
            {
                // Raw values are written as they are, without quotes or escaping.
                RawValue val = (RawValue) value;
                sb.append(val.value);
            }
            else
            {
                // Numbers, booleans and stored nulls use their string form, so a null value is
                // written as null.
                sb.append(value);
            }

            // A comma separates entries, and none follows the last one.
            if (it.hasNext())
            {
                sb.append(',');
                if (pretty)
                {
                    sb.append('\n');
                }
            }
        }

        if (pretty)
        {
            sb.append('\n');
            StringUtils.appendIndent(sb, level);
        }

        sb.append('}');
    }

    /**
     * Wraps text that appendTo copies into the output unchanged.
     */
    private static class RawValue
    {
        private String value = null;

        @Override
        public String toString()
        {
            return(value);
        }
    }
}
