package app.clinical;

/** Handles payment-related functionality for a specific payment provider */
public interface PaymentProvider extends LookupConstants
{
  /** Return whether this payment provider is enabled for the given organisation */
  boolean enabledForOrganisation(Organisation organisation);

  /** Return the id of this provider */
  long getPaymentProviderId();

  /** Return the name of this provider */
  String getName();

  /** Return whether the payment was successful */
  boolean getSuccess(XmlTag root);

  /** Respond (if necessary) to a response from the payment provider */
  void handleResponse(XmlTag root);

  /** Return the logo to use for this provider */
  String getLogo();
}
