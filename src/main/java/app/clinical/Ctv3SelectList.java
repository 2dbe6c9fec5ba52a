package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

public class Ctv3SelectList extends CodedEntry
{
  private String type = null;
  private SmartList<Pair<String, String>> options = null;

  @Override
  public void loadFields(XmlTag tag)
  {
    // The base fields load first, then the options and the type.
    super.loadFields(tag);

    // Options are rebuilt on every load, replacing earlier ones, and keep the XML order.
    options = new SmartList<Pair<String, String>>();

    ArrayList list = tag.getChildrenNamed("CTV3");
    int size = list.size();
    for (int i = 0; i < size; i++)
    {
      XmlTag optTag = (XmlTag)list.get(i);
      String ctv3Code = optTag.getValue();
      // A missing description becomes empty. An empty description is omitted on save and replaced
      // by the Read code text in buildChoices.
      String desc = optTag.getAttribute("CTV3Desc", "");
      options.add(new Pair(ctv3Code, desc));
    }

    this.type = tag.getAttributeValue("Type");
  }

  @Override
  public void saveFields(XmlTag tag)
  {
    super.saveFields(tag);

    for (int i = 0; i < options.size(); i++)
    {
      Pair<String, String> opt = (Pair)options.get(i);
      String ctv3Code = opt.getFirst();
      String desc = opt.getSecond();
      XmlTag optTag = new XmlTag("CTV3", ctv3Code);
      optTag.setStringIfNotEmpty("CTV3Desc", desc);
      tag.addChildTag(optTag);
    }

    tag.setAttribute("Type", this.type);
  }

  /**
   * Keeps observations whose code, or failing that whose non-blank qualifier, is an option. The
   * matched value is appended to codes in the same order as the results.
   */
  public SmartList<VitalObservation> filterByCodes(SmartList<VitalObservation> items, SmartList<String> codes)
  {
    SmartList<VitalObservation> obs = new SmartList<VitalObservation>();
    HashSet set = new ExtendedHashSet();

    for (int i = 0; i < options.size(); i++)
    {
      Pair<String, String> opt = (Pair)options.get(i);
      set.add(opt.getFirst());
    }

    for (int i = 0; i < items.size(); i++)
    {
      VitalObservation obser = items.get(i);

      String ctv3Code = obser.getCodeObject().getCode();
      String qualifier = obser.getCodeQualifierString();

      if (set.contains(ctv3Code))
      {
        obs.add(obser);
        codes.add(ctv3Code);
      }
      else if ((!StringUtils.isBlank(qualifier)) && (set.contains(qualifier)))
      {
        obs.add(obser);
        codes.add(qualifier);
      }
    }

    return obs;
  }

  public SmartList<KeyValueItem<String, String>> buildChoices(boolean multiMode)
  {
    SmartList<KeyValueItem<String, String>> list = new SmartList<KeyValueItem<String, String>>();

    if (multiMode)
    {
      // Multi mode starts with a blank entry whose key is null.
      list.add(new KeyValueItem(null, ""));
    }

    for (int i = 0; i < getOptions().size(); i++)
    {
      Pair<String, String> opt = (Pair)getOptions().get(i);
      String code = opt.getFirst();
      String text = opt.getSecond();

      if (StringUtils.isEmpty(text)) {
        text = ReadCode.getDescription(code);
      }

      list.add(new KeyValueItem(code, text));
    }

    return list;
  }

  public SmartList<Pair<String, String>> getOptions()
  {
    return options;
  }

  public boolean isCombo()
  {
    // Requires type to be set by loadFields. The match is exact and case-sensitive.
    return type.equals("Combo");
  }

  @Override
  public EntityWidget createWrapper()
  {
    return new CodeSelectField(this);
  }

  public boolean isRadio()
  {
    return type.equals("Radio");
  }

  @Override
  public String getTagName()
  {
    return "CTV3SelectList";
  }

  @Override
  public int getPriority()
  {
    return 3;
  }
}
