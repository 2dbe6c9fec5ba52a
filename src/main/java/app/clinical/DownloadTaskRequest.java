/*
 * Requests one clinical task by unique ID. writeFields sends the ID as the TaskUniqueId attribute,
 * and readXml parses the reply's single child into a new ClinicalTask.
 */
package app.clinical;

public class DownloadTaskRequest extends MessageRequestBase
{
    private String taskUniqueId = null;
    private ClinicalTask downloadResult = null;

    public DownloadTaskRequest(String taskUniqueId)
    {
        this.taskUniqueId = taskUniqueId;
    }

    protected void writeFields(XmlTag root)
    {
        root.setAttribute("TaskUniqueId", taskUniqueId);
    }

    /**
     * Null until readXml has run on a reply.
     */
    public ClinicalTask getDownloadResult()
    {
        return downloadResult;
    }

    public void readXml(XmlTag root)
    {
        XmlTag downloadTask = root.getSingleChild();
        this.downloadResult = new ClinicalTask();
        this.downloadResult.processXml(downloadTask);
    }

    public String getTagName()
    {
        return "DownloadTask";
    }

    public boolean isValid(XmlTag v)
    {
        return true;
    }

    public boolean isNew()
    {
        return false;
    }
}
