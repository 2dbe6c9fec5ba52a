/*
 * Shows a clinical task's updates as a chat-style list split into day sections. buildRows flattens
 * the updates into one row list of date caption strings, TaskUpdate rows and Pair(update,
 * attachment) rows. getItemViewType sorts each row into a view type, createLayout builds the
 * matching widget and bindItem fills it. Tapping a row either explains an unsent update or opens
 * or saves a downloaded attachment.
 */
package app.clinical;

import java.util.ArrayList;

class MessageListAdapter extends ListAdapter<AbstractCompoundWidget, Object>
{
  public MessageListAdapter(Screen parentScreen, SmartList<Object> data)
  {
    super(parentScreen, data);
  }

  /**
   * Adds a date caption followed by its entries, but only when the day produced at least one row,
   * so no caption ever appears alone.
   */
  private static void addSection(SmartList<Object> rows, DateTime date, SmartList<Object> entries)
  {
    if (!SmartList.isNullOrEmpty(entries))
    {
      rows.add(date.toDateString());
      rows.addAll(entries);
    }
  }

  /**
   * Walks the updates in list order and starts a new section whenever the recorded calendar date
   * changes. The first pass hands the still-null entries list to addSection, whose emptiness check
   * skips it. Example: a Monday text update, a Monday update with two attachments and no text, and
   * a Tuesday update without content give a Monday caption, update1, Pair(u2,a1) and Pair(u2,a2),
   * with no Tuesday caption.
   */
  private static SmartList<Object> buildRows(ClinicalTask task)
  {
    SmartList<Object> data = new SmartList<Object>();
    ArrayList updates = task.getUpdates();

    DateTime lastDate = DateTime.nullDate();
    SmartList<Object> entries = null;

    for (int ii = 0; ii < updates.size(); ii++)
    {
      TaskUpdate update = (TaskUpdate)updates.get(ii);
      DateTime d = DateTime.dateOf(update.getRecorded());
      if (!d.equals(lastDate))
      {
        addSection(data, lastDate, entries);
        entries = new SmartList<Object>();
        lastDate = d;
      }

      if (update.hasContent())
      {
        String text = update.getCleanedText();
        SmartList<TaskAttachment> attachments = update.getAttachments();
        // An update gets its own bubble when it has text or when it has no attachments; an
        // attachment-only update is shown only through its attachment rows.
        if (!StringUtils.isEmpty(text) || SmartList.isNullOrEmpty(attachments))
        {
          entries.add(update);
        }
        for (int jj = 0; jj < attachments.size(); jj++)
        {
          TaskAttachment attachment = attachments.get(jj);
          update.isCreatedByStaff();
          entries.add(new Pair(update, attachment));
        }
      }
    }
    addSection(data, lastDate, entries);
    return data;
  }

  public static MessageListAdapter create(Screen parentScreen, ClinicalTask task)
  {
    SmartList<Object> data = buildRows(task);

    return new MessageListAdapter(parentScreen, data);
  }

  /**
   * Reads the task from the parent screen on each call, so binding and reloadRows always use the
   * screen's current task.
   */
  private ClinicalTask getTask()
  {
    TaskUpdateScreen msgScreen = (TaskUpdateScreen)getScreen();
    return msgScreen.getTask();
  }

  /**
   * Attachments are looked up in the local storable cache by blob id; if nothing is cached yet,
   * the user is told to retry and nothing opens.
   */
  @Override
  public void onPrimaryAction(Object obj)
  {
    if (obj instanceof TaskUpdate)
    {
      TaskUpdate taskUpdate = (TaskUpdate)obj;
      if (taskUpdate.getInsertMode())
      {
        Dialogs.showLegacyMessage("This message will be sent when you are next online.");
      }
    }
    else if (obj instanceof Pair)
    {
      Pair pair = (Pair)obj;
      TaskAttachment attachment = (TaskAttachment)pair.getSecond();
      String blobId = attachment.getBlobId();
      if (attachment.isImage())
      {
        CachedData cachedImage = (CachedData)DatabaseService.getInstance().getStorable(50, blobId);
        if (cachedImage == null)
        {
          Dialogs.showLegacyDefaultKeyed("This file has not yet been downloaded. Please try again later.");
          return;
        }
        else if (cachedImage != null)
        {
          String title = Localizer.translateSimple("Attached Image");
          ImageListPanel.showImageUrls(title, SmartList.singleton(blobId));
        }
      }
      else
      {
        CachedData file = (CachedData)DatabaseService.getInstance().getStorable(50, blobId);
        if (file == null)
        {
          Dialogs.showLegacyDefaultKeyed("This file has not yet been downloaded. Please try again later.");
          return;
        }
        else
        {
          byte[] data = file.readBytes(0);
          String filename = attachment.getFileName();
          AppFacade.getController().saveBytes(filename, data);
        }
      }
    }
    else
    {
      super.onPrimaryAction(obj);
    }
  }

  @Override
  public int[] getItemTypes()
  {
    final int TEXT = 0;
    final int OUTGOING = 1;
    final int OUTGOING_NO_LOCATION = 2;
    final int INCOMING = 3;
    final int INCOMING_NO_LOCATION = 4;

    return new int[] {TEXT, OUTGOING, OUTGOING_NO_LOCATION, INCOMING, INCOMING_NO_LOCATION};
  }

  /**
   * Caption strings are type 0. TaskUpdate rows are 1 when created by staff and 2 otherwise, and
   * attachment pairs are 3 for staff and 4 otherwise. These numbers must match getItemTypes and
   * createLayout.
   */
  @Override
  public int getItemViewType(Object item)
  {
    if (item instanceof String)
    {
      return 0;
    }
    else if (item instanceof Pair)
    {
      Pair entry = (Pair)item;
      TaskUpdate update = (TaskUpdate)entry.getFirst();
      return update.isCreatedByStaff() ? 3 : 4;
    }
    else
    {
      TaskUpdate entry = (TaskUpdate)item;
      return entry.isCreatedByStaff() ? 1 : 2;
    }
  }

  /**
   * The first MessageBubbleView flag is true for staff-created rows (1 and 3), and the second is
   * true for attachment rows (3 and 4).
   */
  @Override
  public AbstractCompoundWidget createLayout(Screen parentScreen, int viewType)
  {
    if (viewType == 0)
    {
      return new CaptionPanel(parentScreen);
    }
    else if (viewType == 1)
    {
      return new MessageBubbleView(parentScreen, true, false);
    }
    else if (viewType == 2)
    {
      return new MessageBubbleView(parentScreen, false, false);
    }
    else if (viewType == 3)
    {
      return new MessageBubbleView(parentScreen, true, true);
    }
    else if (viewType == 4)
    {
      return new MessageBubbleView(parentScreen, false, true);
    }
    else
    {
      Logger.logWarning("Unexpected itemType [" + viewType + "}");
      return null;
    }
  }

  @Override
  public void bindItem(AbstractCompoundWidget layout, Object item)
  {
    if (layout instanceof CaptionPanel)
    {
      CaptionPanel noplp = (CaptionPanel)layout;
      String caption = (String)item;
      noplp.setCaption(caption);
    }
    else
    {
      MessageBubbleView cell = (MessageBubbleView)layout;
      if (item instanceof TaskUpdate)
      {
        cell.bindEntry(getTask(), (TaskUpdate)item);
      }
      else
      {
        Pair pair = (Pair)item;
        cell.bindMessage(getTask(), pair);
      }
    }
  }

  public void reloadRows()
  {
    // The parent screen must be a TaskUpdateScreen, because getTask casts to it.
    SmartList<Object> data = buildRows(getTask());
    setItems(data);
  }

  @Override
  public String getItemText(Object itemObj)
  {
    if (itemObj instanceof TaskUpdate)
    {
      return "Show Details";
    }
    else if (itemObj instanceof Pair)
    {
      return "View Attachment";
    }
    else
    {
      return null;
    }
  }

  @Override
  public String getGhostText()
  {
    return "";
  }

  @Override
  protected SmartList<String> getItemTags(Object entity)
  {
    return null;
  }
}
