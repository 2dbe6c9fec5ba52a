/*
 * Reads a summary care record XML reply into a list of named sections, one per child tag of the
 * root. Each section holds CodedValues built from its Item children. The class only parses:
 * writeFields writes nothing, isValid accepts any input and isNew is false.
 */
package app.clinical;

import java.util.ArrayList;

public class SummaryCareRecordParser extends MessageRequestBase {

    /**
     * Never cleared, so each readXml call appends to the sections already read.
     */
    private SmartList<SummaryCareSection> sections = new SmartList();

    public SmartList<SummaryCareSection> getSections() {
        return sections;
    }

    @Override
    public void readXml(XmlTag root) {
        SmartList<XmlTag> sectionTags = root.getChildren();
        if (!SmartList.isNullOrEmpty(sectionTags)) {
            int count = sectionTags.size();
            for (int i = 0; i < count; i++) {
                SmartList<CodedValue> codedValues = new SmartList();
                XmlTag section = sectionTags.get(i);
                String tagName = section.getName();
                String sectionTitle = section.getAttribute("SummaryCareRecord", tagName);
                ArrayList items = section.getChildrenNamed("Item");
                int itemCount = items.size();
                for (int j = 0; j < itemCount; j++) {
                    XmlTag item = (XmlTag) items.get(j);
                    CodedValue cv = CodedValue.fromElement(item);
                    DateTime obsDate = cv.getDate();
                    // Items without a date are kept as they are; dated ones get their precision
                    // set before being stored.
                    if (obsDate != null) {
                        obsDate.setPrecision((byte) 1);
                    }
                    codedValues.add(cv);
                }
                // A section with no Item children gets one placeholder value dated now, so every
                // section shows at least one row.
                if (SmartList.isNullOrEmpty(codedValues)) {
                    CodedValue placeholder = new CodedValue();
                    placeholder.setValue("No information recorded for this section");
                    placeholder.setDate(DateTime.now());
                    codedValues.add(placeholder);
                }
                SummaryCareSection namedList2 = new SummaryCareSection(tagName, sectionTitle, codedValues);
                sections.add(namedList2);
            }
        }
    }

    @Override
    protected void writeFields(XmlTag output) {
    }

    @Override
    public String getTagName() {
        return "SummaryCareRecord";
    }

    @Override
    public boolean isValid(XmlTag input) {
        return true;
    }

    @Override
    public boolean isNew() {
        return false;
    }
}
