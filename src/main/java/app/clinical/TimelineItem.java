/*
 * Shows one milestone row: an image, a column of title, note, date and age texts, and a
 * change-screens icon button, with the image on the left or right. bind fills the row from a
 * milestone and an optional recorded event. With no event only the milestone title shows, and the
 * image, title, date and age are disabled.
 */
package app.clinical;

class TimelineItem extends AbstractCompoundWidget
{
  /**
   * Set before initLayout, because createLayout reads it to order the image and the text column.
   */
  private boolean imageOnLeft = true;

  private IconWidget image = null;
  private StyledText titleText = null;
  private StyledText ageText = null;
  private StyledText eventText = null;
  private StyledText noteText = null;

  public TimelineItem(Screen screen, boolean imageOnLeft)
  {
    super(screen);

    this.imageOnLeft = imageOnLeft;

    initLayout();
  }

  protected ActionContainer createLayout(Screen screen)
  {
    LayoutContainer itemHolder = screen.createPanel(LayoutContainer.Orientation.HORIZONTAL);
    itemHolder.setPadding(Spacing.SMALL, Spacing.TINY, Spacing.NONE, Spacing.TINY);

    image = screen.createImageWidgetSized(120);

    LayoutContainer textHolder = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    textHolder.setItemGap(Spacing.TINY);

    titleText = screen.createTextLines("", 0);
    textHolder.addChild(titleText);

    noteText = screen.createTextLines("", 0);
    noteText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
    textHolder.addChild(noteText);

    eventText = screen.createTextLines("", 0);
    eventText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
    textHolder.addChild(eventText);

    ageText = screen.createTextLines("", 0);
    ageText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
    textHolder.addChild(ageText);

    if (imageOnLeft)
    {
      // The stretched column follows the text holder: 2 when the image comes first, 1 when it
      // comes last.
      itemHolder.setStretchColumn(2);

      itemHolder.addAligned(image, LayoutContainer.Alignment.CENTRED);
      itemHolder.addAligned(textHolder, LayoutContainer.Alignment.CENTRED);
    }
    else
    {
      itemHolder.setStretchColumn(1);

      itemHolder.addAligned(textHolder, LayoutContainer.Alignment.CENTRED);
      itemHolder.addAligned(image, LayoutContainer.Alignment.CENTRED);
    }

    IconWidget changeImageButton = screen.createImageButton("phoenix_change_screens", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.ACCENT);
    itemHolder.addAligned(changeImageButton, LayoutContainer.Alignment.CENTRED);

    return itemHolder;
  }

  public void bind(Milestone milestone, ChildDevelopmentalFirst event)
  {
    // Runs for both branches below, so event may be null here.
    ChildDevelopmentalFirst.loadImage(event, milestone, image);

    if (event == null)
    {
      String title = milestone.getTitle();
      titleText.setText(title);

      // Clears the three detail texts so a reused row does not keep the previous event's date, age
      // or note.
      ageText.setTextOrHide("");
      eventText.setTextOrHide("");
      noteText.setTextOrHide("");
    }
    else
    {
      String title = event.getDisplayText();
      titleText.setText(title);

      DateTime dbEvent = event.getDEvent();
      String date = dbEvent.formatDate();
      eventText.setTextOrHide(date);

      Patient patient = event.getPatient();
      String age = patient.getAgeText(event.getDtEvent());

      // Age is taken at the event's date, and a blank result hides the line rather than showing
      // "Aged" alone. For example, an age of "4w" shows "Aged 4w".
      if (!StringUtils.isBlank(age))
      {
        String ageTitle = Localizer.formatObjectInContext("Aged {0}", "E.g. Aged 4w, or Aged 1y 5m", age);
        ageText.setTextOrHide(ageTitle);
      }
      else
      {
        ageText.setTextOrHide("");
      }

      String note = event.getNoteText();
      noteText.setTextOrHide(note);
    }

    // These widgets are enabled only when an event exists, so milestones not yet recorded appear
    // disabled.
    image.setPxEnabled(event != null);
    titleText.setPxEnabled(event != null);
    eventText.setPxEnabled(event != null);
    ageText.setPxEnabled(event != null);
  }
}
