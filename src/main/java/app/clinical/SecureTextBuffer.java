/*
 * Carries a text value with secret, key and token char arrays plus hint, tag, suffix and title
 * strings. Instances come only from the static factories, which trim the text; clear zero-fills
 * the arrays in place and resets every string except title, and copy makes a new buffer with
 * cloned secret and token.
 */
package app.clinical;

/**
 * Holds a text value together with secret char arrays and related fields,
 * so that they can be passed around as one object.
 */
public final class SecureTextBuffer {

	private String text = "";
	private char[] secret = new char[0];
	private String hint = "";
	private char[] key = new char[0];
	private char[] token = new char[0];
	private String tag = "";
	private String suffix = "";

	public String getHint() {
		return hint;
	}

	public String getTitle() {
		return title;
	}

	private String title = "";

	public static SecureTextBuffer createWithTitle(String nullable, String title) {
		SecureTextBuffer buffer = create(nullable, new char[0], null);
		buffer.setTitle(title);
		return buffer;
	}

	public static SecureTextBuffer create(String origin, char[] secret, char[] key) {return new SecureTextBuffer(origin, secret, key);}

	public static String normalise(String original) {
		return StringUtils.nullToEmpty(original).trim();
	}

	public void clear() {
		ArrayUtils.fillChars(secret, (char) 0x00);
		ArrayUtils.fillChars(key, (char) 0x00);
		ArrayUtils.fillChars(token, (char) 0x00);

		text = "";
		tag = "";
		suffix = "";
		hint = "";
	}

	public SecureTextBuffer copy() {
		// The key array is passed as is, so the copy shares it with the original and clearing
		// either one zeroes the key for both.
		SecureTextBuffer secureTextBuffer = new SecureTextBuffer(text, this.secret.clone(), key);
		secureTextBuffer.setHint(hint);
		secureTextBuffer.setTag(tag);
		secureTextBuffer.setSuffix(suffix);
		secureTextBuffer.setToken(token.clone());
		secureTextBuffer.setTitle(title);
		return secureTextBuffer;
	}

	public String getSuffix() {
		return suffix;
	}

	/**
	 * The getters return the internal arrays, so changes made by a caller show up in this buffer.
	 */
	public char[] getSecret() {
		return secret;
	}

	public char[] getToken() {
		return token;
	}

	public char[] getKey() {return key;	}

	public String getTag() {
		return tag;
	}

	public String getText() {
		return text;
	}

	/**
	 * True when the secret or the token has any length, which still holds after clear because
	 * clear keeps the array lengths.
	 */
	public boolean hasSecret() {return (secret.length > 0 || token.length > 0);}

	public boolean hasKey() {
		return !CollectionUtils.isNullOrEmptyChars(key);
	}

	public boolean hasDisplayText() {return StringUtils.isNotBlank(title) || StringUtils.isNotBlank(tag);}

	public void setHint(String hint) {this.hint = hint;}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setToken(char[] token) {
		this.token = token;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	private SecureTextBuffer(String nullable, char[] secret, char[] key) {
		this.text = normalise(nullable);
		this.secret = secret;
		this.key = key;
	}

	@Override
	public String toString() {
		return text;
	}
}
