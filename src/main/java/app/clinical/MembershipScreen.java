/*
 * Shows one MembershipTemplate as a purchasable membership, filling the header, footer and
 * pricing-note hooks of MembershipDetailsScreen from the template. The template starts null, so
 * setMembershipTemplate must run before any of these hooks. Pressing Next starts a payment through
 * PaymentHelper unless the background patient already holds a membership with the same unique id.
 */
package app.clinical;

import java.util.HashSet;

public class MembershipScreen extends MembershipDetailsScreen {

  private MembershipTemplate template = null;

  @Override
  public Object getBackingData() {
    return template;
  }

  @Override
  public String getHeadingTitle() {
    return template.getName();
  }

  @Override
  public SmartList<PricingScheme> getPricingSchemes() {
    return template.getPricingSchemes();
  }

  /**
   * The Next button is added only when the template can be paid for in the app; otherwise the
   * footer shows just the price.
   */
  @Override
  public void addFooterSection(LayoutContainer panel) {
    RowWrapper bar = createPanel(LayoutContainer.Orientation.HORIZONTAL);
    panel.addChild(bar);
    bar.setStretchColumn(2);
    IconWidget cartIcon = createImageButton("shopping_cart", IconWidget.IconSize.SMALL,
      IconWidget.IconColour.PRIMARY);
    LayoutContainer.Alignment centred = LayoutContainer.Alignment.CENTRED;
    bar.addAligned(cartIcon, centred);
    String cost = Localizer.formatObject("Price {0}", template.getChargeDescription());
    bar.addAligned(createBodyLabel(cost), centred);

    if (template.isPayableThroughApp()) {
      setFloatingActionButtonTx("Next");
    }
  }

  @Override
  public void addAccountSection(LayoutContainer panel) {
  }

  @Override
  public void addHeaderSection(LayoutContainer panel) {
    RowWrapper bar = createPanel(LayoutContainer.Orientation.VERTICAL);
    Patient patient = Session.getBackgroundPatient();
    Organisation org = patient.findOrganisationByUid(template.getOrganisationId());
    bar.addChild(createBodyLabel(org.getName()));

    String printedText = template.getDetailsText();
    if (!StringUtils.isEmpty(printedText)) {
      bar.addChild(createBodyLabel(printedText));
    }
    panel.addChild(bar);
  }

  @Override
  public boolean handleUnknownAction(String action) {
    // Next always reports handled, whether a payment starts or the duplicate message is shown;
    // other actions return false without reaching the base class.
    if (action.equals("Next")) {
      final Patient patient = Session.getBackgroundPatient();
      HashSet<String> ids = MembershipTemplate.getUniqueIdSet(patient);
      String uniqueId = template.getUniqueId();
      if (ids.contains(uniqueId)) {
        Dialogs.showLegacyMessage("You have already bought this membership.");
      } else {
        final NewAccount newAccount = NewAccount.create(patient.getUniqueId(), uniqueId);
        String title = template.getName();
        Money charge = template.getChargeDetails();
        Organisation org = patient.findOrganisationByUid(template.getOrganisationId());
        PaymentHelper.makePayment(charge,
          Localizer.formatObject("Membership: {0}", title), org, newAccount);
      }
      return true;
    }
    return false;
  }

  /**
   * Offset and duration are cut to whole days by integer division, so anything under one day
   * counts as zero. Example: an offset of 172800000 and a duration of 2592000000 give 2 and 30
   * days, so the note reads "Applies 2 days after purchase, for 30 days". When
   * PricingUtil.hasAnyValue rejects both values, the note comes from the scheme's start and end
   * dates instead.
   */
  @Override
  public String getSchemeNote(PricingScheme scheme) {
    long duration = scheme.getDuration();
    long offset = scheme.getStartOffset();
    // Both values are in milliseconds; 86400000 is one day.
    long durationInDays = duration / 86400000L;
    long offsetInDays = offset / 86400000L;

    DateTime start = scheme.getStart();
    DateTime end = scheme.getEnd();

    if (PricingUtil.hasAnyValue(duration, offset)) {
      if (offsetInDays > 0) {
        if (durationInDays > 0) {
          return Localizer.formatTwoLongs("Applies {0} days after purchase, for {1} days",
            offsetInDays, durationInDays);
        } else {
          return Localizer.formatTwoLongs("Applies {0} days after purchase", offsetInDays,
            durationInDays);
        }
      } else {
        if (durationInDays > 0) {
          return Localizer.formatLong("Applies for {0} days", durationInDays);
        } else {
          return "";
        }
      }
    } else {
      return describePeriod(start, end);
    }
  }

  public void setMembershipTemplate(MembershipTemplate template) {
    this.template = template;
  }
}
