/*
 * Questionnaire section heading with an optional number attribute and a title held as the tag's
 * text value, both loaded from and saved to XML.
 */
package app.clinical;

public class QuestionnaireSection extends BaseFormItem
{
private String title = null;
private String number= null;

@Override
public void loadFields(XmlTag fields)
{
number = fields.getAttributeValue("Number");
title = fields.getValue();
}

@Override
public void saveFields(XmlTag fields)
{
fields.setAttribute("Number", number);
fields.setValueFlagged(title);
}

@Override
public String getTagName()
{
return "Section";
}

public String getSectionTitle()
    {
    return title;
    }

public String getNumber()
{
    return this.number;
}

public String getDisplayText()
    {
    String sectionTitle = HtmlRenderer.toPlainText(getSectionTitle());
    String number = getNumber();

    // A blank number shows only the plain-text title; otherwise both are joined by the localized
    // pattern, so "2" and "About you" give "2. About you".
    if (StringUtils.isBlank(number))
        return sectionTitle;
    else
        return Localizer.formatTwoObjectsInContext(
                "{0}. {1}",
                "Questionnaire section heading: 0 = section number, 1 = section title (i.e., \"1. Introduction\", \"2. About you\"",
                number, sectionTitle);
    }
}
