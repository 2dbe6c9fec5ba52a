package app.clinical;

import java.util.ArrayList;

/**
 * One drug of a hospital medication, read from and written to a MedComponent tag. The drug is held
 * as its packed MultiLex key, as Drug holds it.
 */
public final class MedicationComponent
{
    private String drugKey = "";

    /**
     * -1 means no mix dose recorded.
     */
    private double mixDose = -1;

    /**
     * -1 means the mix dose is a single value, not a range.
     */
    private double mixUpperDose = -1;

    private String mixUnitOfMeasure = "";

    /**
     * One component per MedComponent child, in document order. No children gives an empty list.
     */
    public static SmartList<MedicationComponent> loadAll(XmlTag xmlTag)
    {
        SmartList<MedicationComponent> list = new SmartList<>();
        ArrayList<XmlTag> childrenNamed = xmlTag.getChildrenNamed("MedComponent");
        for (int i = 0; i < childrenNamed.size(); i++)
        {
            MedicationComponent component = new MedicationComponent();
            component.readFields(childrenNamed.get(i));
            list.add(component);
        }
        return list;
    }

    public void readFields(XmlTag tag)
    {
        drugKey = tag.getAttributeOrEmpty("DrDescId");
        mixDose = tag.getDoubleOr("MixDose", -1);
        mixUpperDose = tag.getDoubleOr("MixUpperDose", -1);
        mixUnitOfMeasure = tag.getAttributeOrEmpty("MixUOM");
    }

    public void writeFields(XmlTag tag, boolean full)
    {
        tag.setAttribute("DrDescId", drugKey);
        tag.setDouble("MixDose", mixDose);
        tag.setDouble("MixUpperDose", mixUpperDose);
        tag.setAttribute("MixUOM", mixUnitOfMeasure);
    }

    public double getMixDose()
    {
        return mixDose;
    }

    public double getMixUpperDose()
    {
        return mixUpperDose;
    }

    public String getMixUnitOfMeasure()
    {
        return mixUnitOfMeasure;
    }

    /**
     * Null when the key names no cached MultiLex drug, or is free text.
     */
    public MultiLexDrug getDrug()
    {
        return MultiLexDrug.fromKey(drugKey);
    }

    /**
     * Looked up as Drug.getName does: the patient's note summary, then free text after the
     * "-1;-1;-1;" prefix, then the MultiLex drug. Empty when none is found.
     */
    public String getDrugName(Patient patient)
    {
        String name = patient.getNoteSummary(drugKey);
        if (name != null)
        {
            return name;
        }
        if (drugKey.startsWith("-1;-1;-1;"))
        {
            return drugKey.substring(9);
        }
        MultiLexDrug drug = getDrug();
        return drug == null ? "" : drug.getFullName();
    }
}
