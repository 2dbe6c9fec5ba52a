/*
 * Coded entry holding a list of CTV3 code strings, read from and written to child tags named CTV3
 * in document order, resolved to ReadCode objects on request and edited through a
 * ReadCodeSelector.
 */
package app.clinical;

import java.util.ArrayList;

public class CTV3LimitedSelection extends CodedEntry
{
    private SmartList<String> ctv3Codes = null;

    public CTV3LimitedSelection()
    {
    }

    public SmartList<ReadCode> getSelection()
    {
        return ReadCode.resolveCodes(ctv3Codes);
    }

    @Override
    public void loadFields(XmlTag source)
    {
        super.loadFields(source);

        ArrayList<? extends XmlTag> codes = source.getChildrenNamed("CTV3");
        int size = codes.size();
        // A fresh list replaces any earlier one, so reloading keeps no old codes; loadFields must
        // run before saveFields, which reads this list's size.
        ctv3Codes = new SmartList<String>(size);
        for (int i = 0; i < size; i++)
        {
            XmlTag child = codes.get(i);
            String code = child.getValue();
            ctv3Codes.add(code);
        }
    }

    @Override
    public void saveFields(XmlTag target)
    {
        super.saveFields(target);

        int size = ctv3Codes.size();
        for (int i = 0; i < size; i++)
        {
            String code = ctv3Codes.get(i);
            target.addChildTag(new XmlTag("CTV3", code));
        }
    }


    @Override
    public String getTagName()
    {
        return "CTV3LimitedSelection";
    }

    @Override
    public EntityWidget createWrapper()
    {
        return new ReadCodeSelector(this);
    }
}
