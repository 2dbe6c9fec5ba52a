/*
 * Shows an event group's flags and details as two rows in a vertical container built by
 * createLayout. The flags row holds a label with private and incorrect icons; the details row
 * holds a date icon, summary text, a logo and notes. bindEvent reads the event group and shows or
 * hides each row and icon, using the fields filled while the rows are built. The two flag icons
 * send action ids that onButtonPressed turns into message dialogs.
 */
package app.clinical;

/** A view showing the details / metadata relating to an event. */
public class EventDetailsView extends AbstractCompoundWidget
{
  private LayoutContainer flagsRow = null;
  private IconWidget privateIcon = null;
  private IconWidget incorrectIcon = null;
  private LayoutContainer detailsRow = null;
  private IconWidget dateIcon = null;
  private StyledText summaryLabel = null;
  private IconWidget logoImage = null;
  private StyledText notesLabel = null;

  /** Construct the view */
  public EventDetailsView(Screen parent)
  {
    super(parent);
    initLayout();
  }

  /**
   * Children are added in the order date icon, summary, logo, notes. The logo's image is set later
   * in bindEvent.
   */
  private LayoutContainer buildDetailsRow(Screen parent)
  {
    LayoutContainer row = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    row.setItemGap(Spacing.SMALL);
    row.setStretchColumn(2);

    IconWidget.IconSize iconSize = IconWidget.IconSize.SMALL;
    LayoutContainer.Alignment centred = LayoutContainer.Alignment.CENTRED;

    this.dateIcon = parent.createIconButton(iconSize);
    this.dateIcon.setImage("event_icon_date");
    row.addAligned(this.dateIcon, centred);

    this.summaryLabel = parent.createTextWithLines(0);
    summaryLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
    row.addAligned(this.summaryLabel, centred);

    this.logoImage = parent.createIconButton(iconSize);
    row.addAligned(this.logoImage, centred);

    this.notesLabel = parent.createTextWithLines(0);
    notesLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
    row.addAligned(this.notesLabel, centred);

    return row;
  }

  /**
   * The action ids set on the two icons here must match the strings tested in onButtonPressed.
   */
  private LayoutContainer buildFlagsRow(Screen parent)
  {
    LayoutContainer row = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    row.setItemGap(Spacing.SMALL);
    row.setEndGap(Spacing.TINY);
    row.setStretchColumn(1);

    StyledText label = parent.createBodyText();
    row.addChild(label);

    IconWidget.IconSize iconSize = IconWidget.IconSize.SMALL;
    final LayoutContainer.Alignment centred = LayoutContainer.Alignment.CENTRED;

    this.privateIcon = parent.createIconButton(iconSize);
    privateIcon.setImage("event_icon_private");
    privateIcon.setOnAction("IsPrivate", this);
    row.addAligned(this.privateIcon, centred);

    incorrectIcon = parent.createIconButton(iconSize);
    incorrectIcon.setImage("event_icon_flagged_as_incorrect");
    incorrectIcon.setOnAction("IsMarkedAsIncorrect", this);
    row.addAligned(incorrectIcon, centred);

    return row;
  }

  @Override
  public boolean onButtonPressed(String requestId)
  {
    // Returns true for the two flag ids after showing a message. Any other id is passed to the
    // superclass, and its result is returned.
    if (requestId.equals("IsPrivate"))
    {
      Dialogs.showLegacyMessage("This event has been marked as private.");
    }
    else if (requestId.equals("IsMarkedAsIncorrect"))
    {
      Dialogs.showLegacyMessage("This event has been flagged as incorrect.");
    }
    else
    {
      return super.onButtonPressed(requestId);
    }

    return true;
  }

  @Override
  protected ActionContainer createLayout(Screen parent)
  {
    final LayoutContainer container = parent
      .createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    container.setItemGap(Spacing.TINY);

    this.flagsRow = buildFlagsRow(parent);
    container.addChild(this.flagsRow);

    this.detailsRow = buildDetailsRow(parent);
    container.addChild(this.detailsRow);

    return container;
  }

  /** Update view with details of specified event */
  public void bindEvent(EventGroup eventGroup)
  {
    // The private flag follows isPersisted() and the incorrect flag follows hasPrimaryLink(). The
    // flags row is hidden only when both are false; otherwise each icon shows only its own flag.
    boolean isPrivate = eventGroup.isPersisted();
    boolean isLinkedToPrimary = eventGroup.hasPrimaryLink();
    if (!isPrivate && !isLinkedToPrimary)
    {
      flagsRow.setVisible(false);
    }
    else
    {
      flagsRow.setVisible(true);
      privateIcon.setVisible(isPrivate);
      incorrectIcon.setVisible(isLinkedToPrimary);
    }

    String summary = eventGroup.getDtEvent().toString();
    boolean hasSummary = !StringUtils.isBlank(summary);

    String notes = eventGroup.getDisplayName();
    boolean hasNotes = !StringUtils.isBlank(notes);

    // The details row is hidden when both the date text and the display name are blank. The date
    // icon follows the summary, and the notes label hides itself when its text is blank.
    if (!hasSummary && !hasNotes)
    {
      detailsRow.setVisible(false);
    }
    else
    {
      detailsRow.setVisible(true);
      summaryLabel.setText(summary);
      dateIcon.setVisible(hasSummary);
      notesLabel.setTextOrHide(notes);

      // With no event, or an event outside the user episode, the image is pat_login_logo. Inside
      // the user episode it is the online access icon only when the patient has online access and
      // the event is remote owned. An organisation is passed only for an event outside the user
      // episode that has no other location; it comes from the event's care episode.
      String image = "";
      Event event = eventGroup.getEvent();
      Organisation org = null;
      if (event != null)
      {
        if (event.isInUserEpisode())
        {
          Patient patient = event.getPatient();
          if (patient.isOnlineAccessEnabled() && event.isRemoteOwned())
          {
            image = ActionRegistry.ONLINE_ACCESS_ITEM.getIconName();
          }
          else
          {
            image = "pat_login_logo";
          }
        }
        else
        {
          image = "pat_login_logo";

          String otherLocation = event.getOtherLocationDoneAt();
          if (StringUtils.isBlank(otherLocation))
          {
            CareEpisode episode = event.getCareEpisode();
            org = episode.getOrganisation();
          }
        }
      }
      else
      {
        image = "pat_login_logo";
      }

      Organisation.renderLogo(org, logoImage, image);
      // The logo shows only when there are notes, even though its image was set above.
      this.logoImage.setVisible(hasNotes);
    }
  }
}
