/*
 * CheckKeyPressesReply variant that differs only in reporting its own XML tag name.
 */
package app.clinical;

public final class SaveAuditKeyPressesReply extends CheckKeyPressesReply {
    @Override
    public String getTagName() {
        return "SaveAuditKeyPressesReply";
    }
}
