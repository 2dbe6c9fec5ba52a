/*
 * A SmartList that reads and writes itself as a JSON array. Input comes from a JsonTokener; output
 * recurses into nested JsonObject and JsonArray values.
 */
package app.clinical;

import java.util.Arrays;

public final class JsonArray<E> extends SmartList<E>
{
    public static JsonArray parse(JsonTokener tokener) throws OperationException
    {
        JsonArray ret = new JsonArray();
        ret.readFrom(tokener);
        return ret;
    }


    public static <E> JsonArray<E> of(String... values)
    {
        JsonArray ret = new JsonArray();
        ret.addAll(Arrays.asList(values));
        return ret;
    }


    public void readFrom(JsonTokener tokener) throws OperationException
    {
        // Values are read until the tokener peeks ']', with skipComma after each, so "[1,2]"
        // yields two elements. Results are appended to any elements the list already holds.
        if (tokener.next() != '[')
            throw new OperationException("Json arrays must start with [");

        while (tokener.peek() != ']')
        {
            E value = (E) tokener.nextValue();
            add(value);
            tokener.skipComma();
        }

        if (tokener.next() != ']')
            throw new OperationException("Json arrays must end with ]");
    }


    public String toJsonString(boolean pretty)
    {
        StringBuilder buildable = StringBuilders.newBuilder();
        appendTo(pretty, 0, buildable);
        return StringBuilders.toStringAndWipe(buildable);
    }


    /**
     * @param depth the level of tree indentation, used for pretty printing.
     */
    public void appendTo(boolean pretty, int depth, StringBuilder destination)
    {
        // Pretty output puts each element on its own line, indented one level deeper than depth,
        // and the closing bracket on a new line at depth. So ["a",1] at depth 0 becomes a bracket
        // line, indented "a", and 1 lines, then a bracket line. An empty pretty array still gets a
        // newline before ']'.
        destination.append('[');
        for (int i = 0; i < size(); ++i)
        {
            if (i > 0)
                destination.append(',');
            E value = get(i);
            if (pretty)
            {
                destination.append('\n');
                StringUtils.appendIndent(destination, depth + 1);
            }
            // Strings are quoted and escaped; any other non-container value goes through
            // StringBuilder.append, so a null element is written as null.
            if (value instanceof JsonObject)
                ((JsonObject) value).appendTo(pretty, depth + 1, destination);
            else if (value instanceof JsonArray)
                ((JsonArray) value).appendTo(pretty, depth + 1, destination);
            else if (value instanceof String)
            {
                destination.append('\"');
                destination.append(JsonTokener.escapeJson((String) value));
                destination.append('\"');
            }
            else
                destination.append(value);
        }
        if (pretty)
        {
            destination.append('\n');
            StringUtils.appendIndent(destination, depth);
        }

        destination.append(']');
    }


    @Override
    public String toString()
    {
        return toJsonString(true);
    }
}
