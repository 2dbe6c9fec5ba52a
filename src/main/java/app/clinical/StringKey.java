/*
 * Wraps a string so that two keys are equal exactly when their values are equal, with two null
 * values counted as equal, and with a hash code that agrees with this.
 */
package app.clinical;

public final class StringKey
{
    private String value = null;

    public StringKey(String argValue)
    {
        value = argValue;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object a_o)
    {
        if (this == a_o)
        {
            return true;
        }
        if (a_o == null)
        {
            return false;
        }
        // Compares the exact class, so only another StringKey can ever be equal.
        if (getClass() != a_o.getClass())
        {
            return false;
        }

        StringKey that = (StringKey) a_o;

        if (this.value == null)
        {
            if (that.value != null)
            {
                return false;
            }
        }
        else if (!this.value.equals(that.value))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null value hashes to 31; otherwise the result is 31 plus the string's hash, so "a"
        // gives 31 + 97 = 128.
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }
}
