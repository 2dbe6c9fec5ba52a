package app.clinical;

/**
 * Reads only the unique ids of the listed records; no records are returned.
 */
public class ListReply extends RecordListReplyParser<PrunitChoice>
{
  private SmartList<String> uniqueIds = new SmartList<>();

  public ListReply(String tagName)
  {
    super(tagName);
  }

  @Override
  public SmartList<? extends PrunitChoice> parseChildren(XmlTag tag, int sliceNumber)
  {
    uniqueIds = readUniqueIds(tag);
    return new SmartList<>();
  }

  public SmartList<String> getUniqueIds()
  {
    return uniqueIds;
  }
}
