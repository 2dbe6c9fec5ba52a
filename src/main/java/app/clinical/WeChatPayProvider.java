/*
 * Abstract payment provider whose subclasses launch the payment app and report whether it is
 * installed. handleResponse reads the payment fields from the server response's attributes and
 * passes them to launchPayment, or shows a message when the app is missing. It is enabled per
 * organisation by a preference.
 */
package app.clinical;

/**
 * WeChat Pay provider that uses the server response to trigger the payment.
 */
public abstract class WeChatPayProvider implements PaymentProvider
{
	/**
	 * Static and public, so it holds the last app id across all instances.
	 */
	public static String lastAppId = "";

	@Override
	public String getName()
	{
		return Localizer.translateSimple("WeChat Pay");
	}
	@Override
	public String getLogo()
	{
		return "wechatpay_icon";
	}
	@Override
	public boolean getSuccess(XmlTag content)
	{
		// A null response, or one without Success, counts as failure.
		if(content == null)
			return false;
		return content.getBooleanOr("Success", false);
	}
	@Override
	public long getPaymentProviderId() {	
		return 1;
	}
	@Override
	public void handleResponse(XmlTag response)
	{
		// Stored before the install check, so it updates even when no payment is launched.
		lastAppId = response.getAttributeOrEmpty("WeChatAppId");
		if(isInstalled() == false)
		{
			Dialogs.showLegacyLocalizedKeyed("Unable to find WeChat app on this device.");
			return;
		}
		// Missing attributes come back as empty strings, not null.
		String partnerId = response.getAttributeOrEmpty("WeChatPartnerId");
		String prepayId = response.getAttributeOrEmpty("WeChatPrepayId");
		String noncestr = response.getAttributeOrEmpty("WeChatNonceStr");
		String packageValue = "Sign=WXPay";
		String timestamp = response.getAttributeOrEmpty("Timestamp");
		String sign = response.getAttributeOrEmpty("Signature");
		launchPayment(lastAppId, partnerId, prepayId, packageValue, noncestr, timestamp, sign);
	}
	public abstract void launchPayment(String appId, String partnerId, String prepayId, String packageValue, String noncestr, String timestamp, String sign);
	public abstract boolean isInstalled();
	@Override
	public boolean enabledForOrganisation(Organisation organisation) {
		return organisation.hasPreference("WechatPaymentsEnabled");
	}
}
