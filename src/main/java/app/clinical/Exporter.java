/*
 * Declares begin and end hooks, a password-keyed byte transform, a reply hook and an organisations
 * setter.
 */
package app.clinical;

public interface Exporter {

    public void begin();

    public void end();

    public byte[] transform(char[] password, byte[] content);

    public void apply(AuthenticateUserReply reply);

    public void setItems(SmartList<Organisation> organisations);
}
