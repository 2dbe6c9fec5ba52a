package app.clinical;

/**
 * The credentials of the signed-in user gathered in one object: user name, credential type,
 * secret characters, password and logon token.
 */
public final class CharEncoder {

    private final String username;
    private final int credentialType;
    private final char[] secret;
    private String password = null;
    private String logonToken = null;

    private CharEncoder(String username, int credentialType, char[] secret) {
        this.username = username;
        this.credentialType = credentialType;
        this.secret = secret;
    }

    /** The secret array is kept as given, not copied. */
    public static CharEncoder create(String username, int credentialType, char[] secret) {
        return new CharEncoder(username, credentialType, secret);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLogonToken(String logonToken) {
        this.logonToken = logonToken;
    }
}
