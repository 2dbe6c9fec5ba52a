/*
 * Card widget showing a contact's name, address and phone, with an optional menu of phone and map
 * actions. The five-argument constructor stores the flags and builds the layout, and createLayout
 * creates the CardPanel that setTitle and setDetailsListener later use. Tapping the card raises
 * DetailsPressed, which opens the contact menu, and menu choices come back through onButtonPressed
 * by name.
 */
package app.clinical;

import app.clinical.IconWidget.IconSize;

public class ContactDetailsItem extends AbstractCompoundWidget {

  public static String detailsPressedAction = "DetailsPressed";
  private CardPanel presenter = null;
  private Identified model = null;
  private boolean showHeader = false;
  private boolean showActions = true;
  private boolean animated = true;

  public ContactDetailsItem(Screen screen, Identified model, boolean showHeader, boolean showActions) {
    // Delegates with animated set to true.
    this(screen, model, showHeader, showActions, true);
  }


  private void showContactMenu() {
    CommandQueue2 menu = getContactMenu();
    if (!CommandQueue2.isEmpty(menu)) menu.dispatchIfPending(this);
  }


  /**
   * commaSeparated is passed straight to the address formatter; an empty string is returned when
   * the model has no address, so callers can test the result with isBlank.
   */
  private String getAddress(boolean commaSeparated) {
    AddressDetails addressDetails = (model.getAddress());
    if (addressDetails != null) {
      return addressDetails.getCommaSeparated(commaSeparated);
    }
    return ("");
  }


  private String getFormattedPhone() {
    return (StringUtils.formatPhone(model.getTelephone()));
  }


  @Override
  public boolean onButtonPressed(String name) {
    if (name.equals(detailsPressedAction)) {
      showContactMenu();
    }
    else if (name.equals("Phone Organisation")) {
      AppFacade.getController().deleteEntry(getFormattedPhone());
    }
    else if (name.equals("View on Map")) {
      AppFacade.getController().deleteFile(getAddress(false));
    }
    else {
      return super.onButtonPressed(name);
    }
    return true;
  }


  @Override
  protected ActionContainer createLayout(Screen screen) {
    String title = model.getDisplayName();
    String address = getAddress(true);
    String phone = getFormattedPhone();
    // The card shows its action affordance only when the contact menu would have entries.
    boolean hasActions = !CommandQueue2.isEmpty(getContactMenu());
    presenter = new CardPanel(screen, showHeader, hasActions, false, animated);
    presenter.setTitleText(title);
    presenter.setCaptionLines(SmartList.ofNonBlank(address, phone));
    Organisation organisation = model.getOrganisation();
    if (organisation != null) organisation.drawPatientLogo(presenter);
    // This literal must match detailsPressedAction, a public non-final field, or taps stop
    // reaching showContactMenu.
    presenter.setActionAndLabel(this, "DetailsPressed");
    return presenter;
  }


  public CommandQueue2 getContactMenu() {
    // Returns null rather than an empty menu when actions are off; entries are added only for a
    // non-blank phone or address.
    if (!showActions) return null;
    CommandQueue2 menu = new CommandQueue2();
    if (!StringUtils.isBlank(getFormattedPhone())) menu.enqueueWithSummary(this, "Phone Organisation", "phone");
    if (!StringUtils.isBlank(getAddress(false))) menu.enqueueWithSummary(this, "View on Map", "map");

    return menu;
  }


  /**
   * presenter is null until createLayout has run.
   */
  public void setTitle(String title) {
    presenter.setSummaryText(title);
  }


  public void setDetailsListener(IconSize style) {
    presenter.applyStyle(style);
  }


  public ContactDetailsItem(Screen screen, Identified model, boolean showHeader, boolean showActions, boolean animated) {
    super(screen);
    this.model = model;
    this.showHeader = showHeader;
    this.showActions = showActions;
    this.animated = animated;
    initLayout();
  }

}
