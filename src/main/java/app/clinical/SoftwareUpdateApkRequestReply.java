/*
 * File retrieval reply whose own code only names its XML tag.
 */
package app.clinical;

public class SoftwareUpdateApkRequestReply extends FileRetrieveReply {

    @Override
    public String getTagName() {
        return "SoftwareUpdateApkRequestReply";
    }
}
