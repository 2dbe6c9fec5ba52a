/*
 * Wraps a parsed JSON Web Token that carries a verifiable credential, and reads its standard
 * claims and its "vc" object. parse builds an instance from a token string, the getters read the
 * payload, and verify chains the certificate, signature, type, expiry and issuer checks, returning
 * false at the first one that fails. Identifier claims are split by parseIdClaim into a local id
 * and an organisation id.
 */
package app.clinical;

import java.security.cert.X509Certificate;

public class JwtCredential
{
    /**
     * A new instance holds a token whose payload has no claims until parse replaces the token.
     */
    private JwtToken token = JwtToken.createFromPayload(new JsonObject());


    private JsonObject getPayload()
    {
        return token.getPayload();
    }
    /**
     * When the payload has no "vc" object, an empty one is created and stored in it, so later
     * reads share one object; calling a getter can therefore change the payload.
     */
    private JsonObject getVerifiableCredentialClaims()
    {
        JsonObject payload = token.getPayload();
        JsonObject vc = payload.getObject("vc");
        if (vc == null)
        {
            vc = new JsonObject();
            payload.putObject("vc", vc);
        }

        return vc;
    }

    /**
     * Returns null when the string does not parse, and logs the failure only when report is true.
     */
    public static JwtCredential parse(String str, boolean report)
    {
        JwtToken token = null;
        try { token = JwtToken.parse(str, report); } catch(OperationException oe) {
            if (report) {
                Logger.log("Failed to parse " + str);
                Logger.logError(oe);
            }
        }
        if (token == null)
            return null;

        JwtCredential credential = new JwtCredential();
        credential.token = token;
        return credential;
    }
    /**
     * Returns the local id, which is the first element from parseIdClaim, or null when the claim
     * is missing or lacks the prefix.
     */
    public static String getIdFromClaim(JsonObject claims, String claim)
    {
        Pair<String, String> ids = parseIdClaim(claims, claim);
        return ids != null ? ids.getFirst() : null;
    }
    /**
     * Only values that begin with the fixed identifier prefix are accepted, and the rest is split
     * at its first slash: "ORG/42" gives ("42", "ORG"), and "42" with no slash gives ("42", "").
     */
    public static Pair<String, String> parseIdClaim(JsonObject claims, String claimName)
    {
        String claimValue = claims.getString(claimName);
        if (claimValue == null)
            return null;
        if (!claimValue.startsWith("https://vendor.example/Id/"))
            return null;
        claimValue = claimValue.substring("https://vendor.example/Id/".length());
        int pos = StringUtils.indexOf(claimValue, "/");
        String organisationId = pos == -1 ? "" : claimValue.substring(0, pos);
        String localId = pos == -1 ? claimValue : claimValue.substring(pos+1, claimValue.length());
        return new Pair<>(localId, organisationId); // localId, organisationId
    }


    public JsonArray<JsonObject> getCredentialSubjects()
    {
        return getVerifiableCredentialClaims().getArrayOrEmpty("credentialSubject");
    }
    public DateTime getExpiry()
    {
        // A missing exp claim reads as -1 and becomes null, which verify treats as a failed check.
        long value = getPayload().getLong("exp", -1);
        return value == -1 ? null : DateTime.fromMillis(value);
    }
    public DateTime getNotBefore()
    {
        long value = getPayload().getLong("nbf", -1);
        return value == -1 ? null : DateTime.fromMillis(value);
    }
    public String getIssuer()
    {
        return getPayload().getString("iss");
    }
    public String getCertificateThumbprint()
    {
        return token.getClaimsSet().getX5t();
    }
    public Pair<String, String> getSubjectId()
    {
        return parseIdClaim(getPayload(), "sub");
    }
    public JsonArray<String> getTypes()
    {
        return getVerifiableCredentialClaims().getArrayOrEmpty("type");
    }
    public String getJwtId()
    {
        return getIdFromClaim(getPayload(), "jti");
    }



    public boolean verify(X509Certificate cert, SmartList<String> acceptedIssuers)
    {
        // Check thumbprint matches.
        String thumbprint = JwtToken2.thumbprint(cert);
        // The thumbprint of the given certificate must equal the token's x5t value before the
        // signature is checked with that certificate.
        if (!thumbprint.equals(getCertificateThumbprint()))
            return false;

        // Verify signature
        if (!token.verifyWithCertificate(cert))
            return false;

        // Verify that this is verifiable credential
        JsonArray<String> types = getTypes();
        if (!types.contains("VerifiableCredential"))
            return false;

        // Check the expiry.
        DateTime expiry = getExpiry();
        // A credential with no exp claim fails here, just like an expired one.
        if (expiry == null || expiry.isBefore(DateTime.now())) {
            return false;
        }

        // Verify the issuer
        return acceptedIssuers.contains(getIssuer());
    }
}
