/*
 * matches tests a ComponentInfo against either a stored comparison and value or a stored set of
 * read codes, chosen by the entity's dependency mode. readFrom and writeTo carry the fields
 * through XML, and any number missing from the XML defaults to -1.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * A dependency on a component's value or read codes, read from and written to XML.
 */
public class ReadCodeDependency implements LookupConstants
{
  private long sequenceNumber = -1;
  private int comparison = -1;
  private float value = -1;
  private SmartList<ReadCode> readCodes = new SmartList<>();

  /**
   * Returns true if the given component satisfies this dependency.
   */
  public boolean matches(ComponentInfo component)
  {
    if (component.isValid() == false)
    {
      return false;
    }

    // An unknown mode, such as 0 or 4, logs a warning and does not match.
    int type = component.getEntity().getDependencyMode();

    // Types 1 and 2 compare the component's value, type 3 its read codes.
    if ((type != 2) && (type != 1))
    {
      if (type == 3)
      {
        SmartList<ReadCode> componentReadCodes = component.getComponentReadCodes();
        return readCodes.containsAny(componentReadCodes);
      }

      Logger.logWarning("Unexpected dependency type " + type);
      return false;
    }

    float actual = component.getComponentValue();
    long comparator = component.getComparator();

    // The result is exactly what isOutOfRange returns for the stored comparison and value against
    // the component's value and comparator.
    return ComparisonUtils.isOutOfRange(comparison, value, -1.0F, actual, comparator);
  }

  public long getSequenceNumber()
  {
    return sequenceNumber;
  }

  /**
   * Expects the dependency element itself, whereas writeTo adds a new "dependency" child to the
   * tag it is given. Each readcode child is looked up by its code attribute, in document order.
   */
  public void readFrom(XmlTag definition)
  {
    sequenceNumber = definition.getLongOr("sequenceNumber", -1);
    comparison = definition.getIntOr("comparison", -1);
    value = definition.getFloatOr("value", -1);
    ArrayList<XmlTag> nodes = definition.getChildrenNamed("readcode");
    SmartList<ReadCode> codes = new SmartList<>();

    for (int i = 0; i < nodes.size(); i++)
    {
      XmlTag node = nodes.get(i);
      String codeName = node.getAttributeValue("code");
      ReadCode code = ReadCode.findByCode(codeName);
      codes.add(code);
    }

    // The list is replaced, not merged, so read codes from earlier calls are dropped.
    setReadCodes(codes);
  }

  public void setReadCodes(SmartList<ReadCode> codes)
  {
    readCodes = codes;
  }

  public void writeTo(XmlTag definition)
  {
    XmlTag dependency = definition.addEmptyChild("dependency");
    dependency.setLong("sequenceNumber", sequenceNumber);
    dependency.setInt("comparison", comparison);
    dependency.setFloat("value", value);

    for (int i = 0; i < readCodes.size(); i++)
    {
      ReadCode code = readCodes.get(i);
      String codeName = code.getCode();
      XmlTag node = dependency.addEmptyChild("readcode");
      node.setAttribute("code", codeName);
    }
  }
}
