/*
 * A download task that asks the server for templates of one type and caches them on the device.
 * The type number is mapped to a server template code by mapTemplateType and to a progress label
 * by TemplateDownloadTask. cacheTemplates returns 1 only when a failed response is judged done by
 * isDoneStatus, and 0 in every other case.
 */
package app.clinical;

public final class TemplateCacheTask extends DownloadTask
{
    private SmartList<Template> templates = null;
    private int templateType = -1;

    public TemplateCacheTask(SmartList<Template> templates, int templateType)
    {
        this.templates = templates;
        this.templateType = templateType;
    }

    /**
     * Maps types 0 to 5 to template codes, for example 3 gives 274. Any other type is reported and
     * gives -1.
     */
    public static int mapTemplateType(int templateType)
    {
        if (templateType == 0)
        {
            return 211;
        }
        if (templateType == 1)
        {
            return 227;
        }
        if (templateType == 2)
        {
            return 226;
        }
        if (templateType == 3)
        {
            return 274;
        }
        if (templateType == 4)
        {
            return 275;
        }
        if (templateType == 5)
        {
            return 287;
        }
        else
        {
            AppLogger.reportMessage("Unexpected templateType" + templateType);
            return -1;
        }
    }

    /**
     * Download the templates for a specific module from the server, and cache them on the local device.
     * @return 1 if the failed response was treated as fatal, otherwise 0.
     */
    @Override
    public int cacheTemplates()
    {
        // The final true argument is passed to GetTemplatesRequest along with the templates and
        // type.
        final XmlMessage xmlRequest = new GetTemplatesRequest(templates, templateType, true);
        xmlRequest.setName(getJobUniqueId());
        final ServerResponse response = ApiClient.sendRequest(xmlRequest);
        if (response.isOk() == false) {
            // A failed response counts as fatal only when isDoneStatus says so; otherwise the task
            // returns 0.
            boolean isFatalError = isDoneStatus(response);
            if (isFatalError) {
                return 1;
            } else {
                return 0;
            }
        }
        final TemplatesReplyHandler replyHandler = (TemplatesReplyHandler) response.getPayload();
        // A reply that is not a success is only logged with both status codes. The task still
        // returns 0.
        if (replyHandler.isSuccess() == false)
        {
            final int responseStatus = response.getStatus();
            final int handlerStatus = replyHandler.getStatus();
            AppLogger.reportMessage("Caching templates of type [" + templateType + "] failed with server response status code [" + responseStatus + "] and handler status code [" + handlerStatus + "]");
        }
        return 0;
    }


    @Override
    public int getTemplateCode() {
        return mapTemplateType(this.templateType);
    }

    @Override
    public String getProgressMessage() {
        return TemplateDownloadTask.getProgressLabel(this.templateType);
    }

    @Override
    public boolean isCacheable()
    {
        // Always true: this task type can be cached.
        return true;
    }
}
