package app.clinical;

/**
 * A JSONTokener takes a source string and extracts characters and tokens from
 * it. It is used by JsonObject and JsonArray to parse JSON source strings.
 *
 */
public final class JsonTokener {
	private String json = null;
	private int position = 0;
	/**
	 * Cached from the constructor. position is the index of the next character to read.
	 */
	private int length = 0;

	/**
	 * Construct a JSONTokener from a string.
	 * 
	 * @param json
	 *        A source string.
	 */
	public JsonTokener(final String json){
		this.json = json;

		// json must be non-null, otherwise length() throws NullPointerException.
		length = json.length();
	}

	/**
	 * Escapes a string for use in JSON.
	 * 
	 * @param pToUnescape
	 *        String to escape
	 * @return The escaped string
	 */
	public static String escapeJson(final CharSequence pToUnescape){
		// Only escape if we will need escaping
		if (!needsEscape(pToUnescape)){
			// needsEscape must flag every character that the loop below would change, or this
			// shortcut returns unescaped text.
			return pToUnescape.toString();
		}
		final StringBuilder ret = StringBuilders.newBuilder();
		final int length = pToUnescape.length();
		for (int loop = 0; loop < length; loop++){
			char ch = pToUnescape.charAt(loop);
			switch (ch){
				case '\"':
					ret.append('\\');
					ret.append('\"');
					break;
				case '\\':
					ret.append('\\');
					ret.append('\\');
					break;
				case '\f':
					ret.append('\\');
					ret.append('f');
					break;
				case '\n':
					ret.append('\\');
					ret.append('n');
					break;
				case '\r':
					ret.append('\\');
					ret.append('r');
					break;
				case '\b':
					ret.append('\\');
					ret.append('b');
					break;
				case '\t':
					ret.append('\\');
					ret.append('t');
					break;
				default:
					if (ch <= 127 && !Character.isISOControl(ch)){
						ret.append(ch);
					} else{
						// Non-ASCII and control characters are written as \\uXXXX
						ret.append('\\');
						ret.append('u');
						StringUtils.appendHexPadded(ret, ch, 4);
					}
				break;
			}
		}
		return StringBuilders.toStringAndWipe(ret);
	}

	/**
	 * Try to convert a string into a number, boolean, or null. If the string
	 * can't be converted, return the string. This is commonly used when parsing
	 * name/value pairs. If a number literal has a fraction part (contains a .
	 * or e) it is returned as a Double. Otherwise it is returned as a Long.
	 * 
	 * @param literal
	 *        A String.
	 * @return A simple JSON value.
	 */
	private Object parseLiteral(final String literal){
		// Input is trimmed first. Text that is not a keyword or numeric is returned as the trimmed
		// string.
		Object returnvalue = literal.trim();
		if (returnvalue.equals("true")){
			returnvalue = new Boolean(true);
		}
		else if (returnvalue.equals("false")){
			returnvalue = new Boolean(false);
		}
		else if (returnvalue.equals("null")){
			returnvalue = null;
		}
		else if (StringUtils.isNumeric((String)returnvalue)){
			// Any '.', 'e' or 'E' selects Double, so "2.5" becomes 2.5 and "42" becomes 42L. A
			// digit string beyond the long range makes Long.valueOf throw NumberFormatException.
			if (((String)returnvalue).indexOf('.') > -1 || ((String)returnvalue).indexOf('e') > -1
					|| ((String)returnvalue).indexOf('E') > -1){
				returnvalue = Double.valueOf((String)returnvalue);
			} else{
				returnvalue = Long.valueOf((String)returnvalue);
			}
		}
		return returnvalue;
	}

	private static boolean needsEscape(final CharSequence pString){
		boolean needsEscape = false;
		final int length = pString.length();
		for (int loop = 0; loop < length; loop++){
			final char ch = pString.charAt(loop);
			// Must match the escape loop: quote, backslash, anything above 127, or any ISO control
			// character.
			if (ch == '\"' || ch == '\\' || ch > 127 || Character.isISOControl(ch)){ // Is a character that needs escaping
				needsEscape = true;
				break;
			}
		}
		return needsEscape;
	}

	/**
	 * True if there is any backslash at all. unescapeJson uses this to return the input untouched.
	 */
	public static boolean hasEscape(final CharSequence s){
		final int length = s.length();
		for (int loop = 0; loop < length; loop++){
			if (s.charAt(loop) == '\\'){
				return true;
			}
		}
		return false;
	}

	/**
	 * Advances the position past any whitespace.
	 * 
	 * @throws OperationException
	 *         if the end of the string is reached.
	 */
	private void skipWhitespace() throws OperationException{

		try{
			// skip whitespace
			char c = json.charAt(position);
			// Only space, tab, newline and carriage return count as whitespace. Reaching the end
			// of the input becomes an OperationException.
			while (c == ' ' || c == '\t' || c == '\n' || c == '\r'){
				position++;
				c = json.charAt(position);
			}
		} catch (StringIndexOutOfBoundsException e){
			throw new OperationException(e);
		}
	}

	/**
	 * Unescape a string that contains escaped characters. Invalid escape sequences are logged and
	 * kept as they are.
	 * 
	 * @param pString
	 *        The string to unescape.
	 * @return The unescaped string.
	 */
	public static String unescapeJson(final CharSequence pString){
		if (!hasEscape(pString)){
			return pString.toString();
		}
		try{
			final StringBuilder ret = StringBuilders.newBuilder();
			final int length = pString.length();
			for (int loop = 0; loop < length; loop++){
				final char ch = pString.charAt(loop);
				if (ch != '\\'){
					ret.append(ch);
				}
				else{
					// A backslash consumes the next character. A trailing backslash throws
					// StringIndexOutOfBoundsException, which is logged and rethrown below.
					loop++;
					switch (pString.charAt(loop)){
						case '\\':
							ret.append('\\');
							break;
						case '\"':
							ret.append('\"');
							break;
						case 'f':
							ret.append('\f');
							break;
						case 'n':
							ret.append('\n');
							break;
						case 'r':
							ret.append('\r');
							break;
						case 'b':
							ret.append('\b');
							break;
						case 't':
							ret.append('\t');
							break;
						case '/':
							ret.append('/');
							break;
						case 'u':
							final CharSequence four = pString.subSequence(loop + 1, loop + 5);
							loop += 4;
							ret.appendCodePoint(Integer.parseInt(four.toString(), 16));
							break;
						default:
							Logger.logWarning("Invalid escaped character '"
									+ pString.charAt(loop)
									+ "', index "
									+ loop
									+ " in string '"
									+ pString
									+ "'");
							// An unknown escape such as \x is kept verbatim, with the backslash
							// and the character both appended.
							ret.append(ch);
							ret.append(pString.charAt(loop));
							break;
					}
				}
			}
			return StringBuilders.toStringAndWipe(ret);
		} catch (StringIndexOutOfBoundsException e){
			final String error = "Error trying to decode '" + pString + "'";
			Logger.log(error);
			throw e;
		}
	}

	/**
	 * Back up one character. This provides a sort of lookahead capability, so
	 * that you can test for a digit or letter before attempting to parse the
	 * next number or identifier.
	 */
	public void back(){
		// No bounds check. Only valid directly after a successful read.
		position--;
	}

	/**
	 * Get the next character in the source string.
	 * 
	 * @throws OperationException
	 *         if past the end of the source string.
	 * 
	 * @return The next character.
	 */
	public char next() throws OperationException{
		try{
			return json.charAt(position++);
		} catch (StringIndexOutOfBoundsException e){
			throw new OperationException(e);
		}
	}

	/**
	 * Get the next char in the string, skipping whitespace.
	 * 
	 * @throws OperationException
	 * @return A character.
	 */
	public char nextNonWhitespace() throws OperationException{

		this.skipWhitespace();

		char c = this.next();

		return c;
	}

	public String nextStringSkippingComma() throws OperationException{
		skipComma();
		return readString();
	}

	public String readString() throws OperationException{
		char c = this.nextNonWhitespace();
		if (c != '"'){
			throw new OperationException("String does not start with \" at position "
					+ (position - 1));
		}
		final StringBuilder sb = StringBuilders.newBuilder();
		c = this.next();
		// lastChar marks a pending backslash so that \" does not end the string. After an escaped
		// backslash pair, the next quote does end it. The loop also stops at the end of the input.
		for (boolean done = false, lastChar = false; !done && position < length;){
			if (c == '"' && !lastChar){
				done = true;
			} else{
				sb.append(c);
				// a backslash escapes the next character unless it is itself escaped
				lastChar = (c == '\\' && !lastChar);
				c = this.next();
			}
		}
		final String ret = unescapeJson(sb);
		StringBuilders.wipe(sb);
		return ret;
	}

	/**
	 * Get the next value. The value can be a Boolean, Double, JSONArray, JSONObject, Long,
	 * String or null.
	 * 
	 * @throws OperationException
	 * 
	 * @return An object.
	 */
	public Object nextValue() throws OperationException{
		char c = this.peek();
		switch (c){
			case '"':
				return this.readString();
			// A single-quoted value may hold any value. A missing closing quote is logged and
			// parsing continues.
			case '\'':
				this.next();
				Object value = nextValue();
				if (this.peek() == '\''){
					this.next();
				} else{
					Logger.logWarning("Expected single end quote, not found one but continuing. We may have incorrectly parsed this Json - "
							+ json);
				}
				return value;
			case '{':
				return JsonObject.parseReader(this);
			case '}':
				throw new OperationException("Expected next value but got object terminating character '}'");
			case '[':
				return JsonArray.parse(this);
		}

		/*
		 * Handle unquoted text. This could be the values true, false, or null,
		 * or it can be a number.
		 * Accumulate characters until we reach a formatting character.
		 */

		final StringBuilder sb = StringBuilders.newBuilder();
		c = this.next();
		// Reads until ',', '}', ']' or a single quote. The terminator is pushed back for the caller.
		// Reaching the end without a terminator throws OperationException.
		while (c != ',' && c != '}' && c != ']' && c != '\''){
			sb.append(c);
			c = this.next();
		}
		this.back();
		
		final String literal = StringBuilders.toStringAndWipe(sb);
		return parseLiteral(literal);
	}

	/**
	 * Determine the next non-whitespace character without consuming it.
	 * 
	 * @throws OperationException
	 */
	public char peek() throws OperationException{
		// Whitespace before the character is consumed permanently. Only the character itself is
		// unread.
		char c = this.nextNonWhitespace();
		this.back();
		return c;
	}

	public void skipComma() throws OperationException{
		// If next char should be a comma, advance the index
		if (this.peek() == ','){
			this.next();
		}
	}

}
