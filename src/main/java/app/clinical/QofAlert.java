/*
 * XML-backed entity under the tag QofAlert holding a contract indicator id, an action description
 * header and an actioned flag. readFields and writeFields use the same three attribute names, so
 * renaming one means changing both.
 */
package app.clinical;

public final class QofAlert extends ClinicalEntity
{
    private String contractIndicatorUniqueId = "";
    private String actionDescHeader = "";
    private boolean actioned = false;

    @Override
    public String getTagName()
    {
        return "QofAlert";
    }


    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new QofAlert();
    }


    @Override
    public void readFields(XmlTag src)
    {
        actionDescHeader = src.getAttributeValue("ActionDescHeader");
        contractIndicatorUniqueId = src.getAttributeValue("ContractIndicatorUniqueId");
        actioned = src.getBooleanAttr("Actioned");
    }


    @Override
    public void writeFields(XmlTag dst, boolean def)
    {
        dst.setAttribute("ActionDescHeader", actionDescHeader);
        dst.setAttribute("ContractIndicatorUniqueId", contractIndicatorUniqueId);
        dst.setYesFlag("Actioned", actioned);
    }
}
