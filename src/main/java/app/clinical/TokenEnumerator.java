package app.clinical;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;

/**
 * A pooled tokenizer. An instance must not be used after recycle(), because its input is cleared
 * and the pool may hand it to another caller.
 */
public final class TokenEnumerator implements Enumeration
{
	private int position; // Current position under examination in the String
	private int length; // Length of the String
	private String input; // The String
	private String delimiters; // The delimiter characters
	private boolean returnDelims; // Whether to return delimiters
	/**
	 * Characters above maxDelim cannot be delimiters, so the indexOf search is skipped for them.
	 */
	private char maxDelim; // The largest delimiter
	
	private static SmartList pool = new SmartList();
	private static int maxPoolSize = 10;


	/**
	 * Creates an Tokenizer for the specified string, using the given delimiters.
	 * If the creation succeeds the caller should
    * {@link #recycle()} the Tokenizer, otherwise the Tokenizer will leak.
	 */
	public static TokenEnumerator create(String str, String delim)
	{
		return createWithReturnDelims(str, delim, false);
	}

	/**
	 * Creates a Tokenizer for the specified string.
	 * If the creation succeeds the caller must
    * {@link #recycle()} the Tokenizer, otherwise the Tokenizer will leak.
	 */
	public static TokenEnumerator createWithReturnDelims(String str, String delim, boolean returnDelims)
	{
		TokenEnumerator helper = obtain();
		helper.position = 0;
		helper.input = str;
		// str must be non-null. delim must also be non-null before tokens are read, because
		// skipDelimiters requires it.
		helper.length = str.length();
		helper.delimiters = delim;
		helper.returnDelims = returnDelims;
		helper.computeMaxDelim();
		return helper;
	}

	private static TokenEnumerator obtain()
	{
		// Takes the most recently recycled instance. The lock is released before a new instance is
		// built.
		synchronized (pool)
		{
			int poolSize = pool.size();
			if (poolSize > 0)
			{
				return (TokenEnumerator) pool.remove(poolSize - 1);
			}
		}
		return new TokenEnumerator();
	}

	/**
	 * Scans for the next token, starting at `start`.
	 *
	 * @return the end of the next token (exclusive)
	 */
	private int findTokenEnd(int start)
	{
		int end = start;
		while (end < length)
		{
			char c = input.charAt(end);
			if (c <= maxDelim && delimiters.indexOf(c) >= 0)
			{
				break;
			}
			end++;
		}
		// With returnDelims, a delimiter at start becomes a one-character token: "a,b" split on
		// "," gives "a", ",", "b".
		if (returnDelims && start == end)
		{
			char ch = input.charAt(end);
			if (ch <= maxDelim && delimiters.indexOf(ch) >= 0)
			{
				end++;
			}
		}
		return end;
	}

	private void computeMaxDelim()
	{
		if (delimiters == null)
		{
			maxDelim = 0;
			return;
		}
		char m = 0;		
		for (int i = 0; i < delimiters.length(); i++)
		{
			char c = delimiters.charAt(i);
			if (m < c)
			{
				m = c;
			}
		}
		maxDelim = m;
	}

	/**
	 * Skips the delimiters, starting from `start`.
	 * Only relevant when {@link #returnDelims} are false.
	 *
	 * @return the first position which is not a delimiter
	 */
	private int skipDelimiters(int start)
	{
		Objects.requireNonNull(delimiters);
		int position = start;
		while (!returnDelims && position < length)
		{
			char c = input.charAt(position);
			if (c <= maxDelim && delimiters.indexOf(c) >= 0)
			{
				position++;
			}
			else
			{
				break;
			}
		}
		return position;
	}

	/**
	 * Calculates the number of times this tokenizer's nextToken method
	 * can be called before it generates an exception. The current position
	 * is not advanced.
	 *
	 * @return the number of tokens remaining in the string using the current
	 * delimiter set.
	 */
	public int countTokens()
	{
		int count = 0;
		int currpos = position;
		while (currpos < length)
		{
			currpos = skipDelimiters(currpos);
			if (currpos >= length)
			{
				break;
			}
			currpos = findTokenEnd(currpos);
			count++;
		}
		return count;
	}

	/**
	 * Returns true if more tokens are available.
	 *
	 * @return true if more tokens are present in the string
	 */
	public boolean hasMoreTokens()
	{
		// As a side effect, this moves position past leading delimiters.
		position = skipDelimiters(position);
		return (position < length);
	}

	/**
	 * Returns the next token as a String.
	 *
	 * @return the next token as a String.
	 */
	public String nextToken()
	{
		int start = skipDelimiters(position);
		position = start;
		if (start >= length)
		{
			// Returns null when no tokens remain instead of throwing.
			return null;
		}
		int endPosition = position = findTokenEnd(start);
		return input.substring(start, endPosition);
	}
	

	public void recycle()
	{
		// Input is cleared so the pool does not keep the string. Once 10 instances are pooled,
		// further ones are simply dropped.
		input = null;
		synchronized (pool)
		{
			if (pool.size() < maxPoolSize)
			{
				pool.add(this);
			}
		}
	}
	
	@Override
	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	@Override
	public Object nextElement()
	{
		return nextToken();
	}
}
