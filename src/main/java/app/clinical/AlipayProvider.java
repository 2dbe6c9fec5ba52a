/*
 * Integrates Alipay as a payment provider. A server response tag with a non-blank
 * AlipayMobilePaymentContent attribute counts as success, and that content goes to the subclass's
 * doPayment. The Alipay app's result map then returns through handlePaymentResponseFromAlipayApp.
 * It turns the resultStatus into a result code for PaymentHelper: the success status first checks
 * the payment with the server, the cancel status gives -2, and any other status gives -1. Nothing
 * is handled unless a background patient is set.
 */
package app.clinical;

public abstract class AlipayProvider implements PaymentProvider {

  private static final String KEY_ALIPAY_TRADE_APP_PAY_RESPONSE = "alipay_trade_app_pay_response";
  private static final String KEY_MSG = "msg";
  private static final String KEY_RESPONSE_CODE = "code";
  private static final String RESULT = "result";
  private static final String RESULT_STATUS = "resultStatus";
  private static final String RESULT_STATUS_SUCCESS = "9000";
  private static final String RESULT_STATUS_USER_CANCELLED = "6001";

  /**
   * Builds the payment from the background patient id and the app's response map, then sends it
   * asynchronously. The callback shows 0 only when the reply is OK and payment.isAvailable()
   * holds, and -1 otherwise.
   */
  private static void handleAliPaySuccessResponse(final MultiValueMap<String, String> response) {
    final AliPayPaymentResponse payment = AliPayPaymentResponse.fromMap(Session.getBackgroundPatientId(), response);
    ApiClient.sendAsync(payment, (s) -> {
          int resultCode = 0;

          if (s.isOk() && payment.isAvailable()) {
            payment.processSuccess();
          } else {
            resultCode = -1;
          }

          PaymentHelper.showPaymentResponse(resultCode, "");
        }, "Checking response was from alipay"
    );
  }

  /**
   * Handles the result status returned by the Alipay app.
   * @param response
   */
  protected static void handlePaymentResponseFromAlipayApp(MultiValueMap<String, String> response) {

    // Without a background patient the response is dropped and no result is shown at all.
    if(Session.getBackgroundPatientId() == null) {
      return;
    }

    final String resultStatus = response.get(RESULT_STATUS);

    if (StringUtils.equalsIgnoreCaseOption(resultStatus, RESULT_STATUS_SUCCESS, true)) {
      handleAliPaySuccessResponse(response);
    } else {
      // Non-success statuses are reported straight away without contacting the server. Only the
      // cancel status gives -2; every other value is logged and gives -1.
      int resultCode;

      if (StringUtils.equalsIgnoreCaseOption(resultStatus, RESULT_STATUS_USER_CANCELLED, true)) {
        resultCode = -2;
      } else {
        Logger.logWarning("Unhandled result status " + resultStatus + " from Alipay, will be treated as a failure.");
        resultCode = -1;
      }

      PaymentHelper.showPaymentResponse(resultCode, "");
    }
  }

  @Override
  public boolean enabledForOrganisation(Organisation organisation) {
    return organisation.hasPreference("AlipayPaymentsEnabled");
  }

  @Override
  public String getLogo() {
    return "alipay_icon";
  }

  @Override
  public String getName() {
    return Localizer.translateSimple("Alipay");
  }

  @Override
  public long getPaymentProviderId() {
    return 2L;
  }

  @Override
  public boolean getSuccess(XmlTag responseTag) {
    // A null tag or a blank content attribute both count as failure.
    if (responseTag == null) {
      return false;
    }

    String alipayPaymentContent = responseTag.getAttribute("AlipayMobilePaymentContent", "");

    return !StringUtils.isBlank(alipayPaymentContent);
  }

  @Override
  public void handleResponse(XmlTag responseTag) {
    // Reads the same attribute as getSuccess with an empty default, but has no null check, so
    // responseTag must be non-null here.
    doPayment(responseTag.getAttribute("AlipayMobilePaymentContent", ""));
  }

  protected abstract void doPayment(String alipayPaymentContent);
}
