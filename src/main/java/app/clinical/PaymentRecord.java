/*
 * Base for payment messages: writeFields sends only the provider id, which stays -1 until set, and
 * readXml keeps the PaymentDetails child for getPaymentDetails.
 */
package app.clinical;

public abstract class PaymentRecord extends MessageRequestBase {

  private long paymentProviderId = -1L;
  private XmlTag paymentDetails = null;

  @Override
  protected void writeFields(XmlTag rdr) {
    rdr.setLong("PaymentProviderId", paymentProviderId);
  }


  /**
   * Null until readXml has run.
   */
  public XmlTag getPaymentDetails() {
    return paymentDetails;
  }


  public abstract boolean isAvailable();


  public void setPaymentProviderId(long paymentProviderId) {
    this.paymentProviderId = paymentProviderId;
  }


  public long getPaymentProviderId() {
    return paymentProviderId;
  }


  @Override
  public void readXml(XmlTag rdr) {
    paymentDetails = rdr.findChild("PaymentDetails");
  }

}
