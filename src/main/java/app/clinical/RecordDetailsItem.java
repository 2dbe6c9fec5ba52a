/*
 * Shows an organisation card with a View Details action above a sharing summary for one care
 * episode, and opens a surveys screen for that pair when the action is pressed. The layout is
 * built during construction while organisation and details are still null, so bind must supply
 * them and push them to both the card and the summary.
 */
package app.clinical;

public class RecordDetailsItem extends AbstractCompoundWidget implements Marker
{
  private CardPanel detailsCard = null;
  private OrganisationSharingPage summaryView = null;

  private Organisation organisation = null;
  private CareEpisode details = null;

  public RecordDetailsItem(Screen screen)
  {
    super(screen);

    initLayout();
  }

  protected ActionContainer createLayout(Screen screen)
  {
    RowWrapper holder = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
    holder.setItemGap(Spacing.NONE);

    detailsCard = new CardPanel(screen, false, true, false);
    detailsCard.setActionAndLabel(this, "View Details");
    holder.addChild(detailsCard);

    IconWidget divider = screen.createDividerLine();
    holder.addChild(divider);

    // At construction this receives null organisation and details; bind later supplies them
    // through updateContext.
    summaryView = new OrganisationSharingPage(screen, organisation, details);
    holder.addChild(summaryView);
   
    return holder;
  }

  public void bind(Organisation org, CareEpisode episode)
  {
    organisation = org;
    details = episode;

    String organisationName = organisation.getName();

    organisation.drawPatientLogo(detailsCard);
    detailsCard.setTitleText(organisationName);
    detailsCard.setCaptionText("");

    summaryView.updateContext(organisation, details);
  }

  public boolean onButtonPressed(String label)
  {
    boolean result = false;

    // Matches the label given to the card's action above; any other label returns false.
    if (label.equals("View Details"))
    {
      SurveysScreen.open(organisation, details);
      result = true;
    }

    return result;
  }
}
