/*
 * Static helpers for payments. They hold the provider list, check a payment's provider id against
 * the chosen provider, send the payment through ApiClient asynchronously and handle the reply, and
 * turn provider response codes into user messages. sendPayment sends nothing when the check fails.
 * With no provider, a reply marked available completes the payment.
 */
package app.clinical;

public final class PaymentHelper
{

	/**
	 * Shared by all callers; setProviders replaces the whole list, and findProvider returns the
	 * first entry with a matching id, or null when none matches.
	 */
	private static SmartList<PaymentProvider> providers = new SmartList<PaymentProvider>();

	public static SmartList<PaymentProvider> getProviders()
	{
		return providers;
	}

	/** Try to find the payment provider with the specified ID in the list, else return null */
	public static PaymentProvider findProvider(final long providerId)
	{
		for (int i = 0; i < providers.size(); i++)
		{
			PaymentProvider provider = providers.get(i);
			if (provider.getPaymentProviderId() == providerId)
			{
				return provider;
			}
		}
		return null;
	}

	public static void sendPayment(PaymentRecord payment, final PaymentProvider provider, /*NULL (no provider)*/
								   final Consumer<PaymentRecord> callback)
	{
		if (!checkProviderMatches(payment, provider))
		{
			// The check has already shown the error, so the callback is never called in this case.
			return;
		}
		ApiClient.sendAsync(payment, new Consumer<ServerResponse>()
		{
			@Override
			public void accept(ServerResponse response)
			{
				PaymentRecord message = (PaymentRecord) response.getPayload();
				// The callback gets the payload first, even when it is null or unavailable, and
				// only then is the outcome shown.
				if (callback != null) callback.accept(message);
				if ((message == null) || !message.isAvailable())
				{
					showPaymentError();
				}
				else
				{
					if (provider == null)
					{
						ScreenRouter.popScreen();
						Dialogs.showLegacyMessage("Purchase successful");
						Logger.log("No payment provider so payment is complete.");
					}
					else
					{
						XmlTag details = message.getPaymentDetails();
						// With a provider, success is decided from the payment details, and only a
						// successful result is passed to handleResponse.
						if (provider.getSuccess(details))
						{
							provider.handleResponse(details);
						}
						else
						{
							showPaymentError();
						}
					}
				}
			}
		}, "Sending payment message");
	}

	public static void setProviders(SmartList<PaymentProvider> newValue)
	{
		providers = newValue;
	}

	public static void showPaymentError()
	{
		Dialogs.showLegacyLocalizedKeyed("An error ocurred. Your purchase has not been completed and you have not been charged. Please try again later.");
	}

	public static void logAndShowError(final String message)
	{
		showPaymentError();
		Logger.logWarning(message);
	}

	public static void showPaymentResponse(final int responseCode, final String extraMessageInfo)
	{
		if (Session.getBackgroundPatientRaw() == null)
		{
			Logger.log("Won't show payment response because the app has been restarted during payment");
		}
		else
		{
			ScreenRouter.popScreen();
			String message;
			// 0 means success and -2 cancelled; -1 is logged and then falls through to the failure
			// message. Any other code, e.g. 5, is logged as unexpected and also gets the failure
			// message.
			switch (responseCode)
			{
			case 0:
				message = Localizer.translateSimple("Payment successful. The purchase may not show for a short time until we receive payment confirmation.");
				break;
			case -2:
				message = Localizer.translateSimple("Payment was cancelled. Your purchase has not been completed and you have not been charged.");
				break;
			case -1:
				Logger.logWarning("Payment error - responseCode = " + responseCode + ", extraMessageInfo = " + extraMessageInfo);
				//$FALL-THROUGH$
			default:
				if (responseCode != -1)
				{ // Don't log for -1 as we've already logged the message above - this just means that if we get an unexpected response code it will be logged
					Logger.logWarning("Unexpected response code " + responseCode + ", extraMessageInfo = " + extraMessageInfo);
				}
				message = Localizer.translateSimple("Payment failed. Your purchase has not been completed and you have not been charged. Please try again later.");
				break;
			}
			if (!StringUtils.isNullOrBlank(extraMessageInfo)) // If we have a more helpful message please add it
			{
				message += StringUtils.SEPARATOR + extraMessageInfo;
			}
			Dialogs.showLegacyRunnableDialog(message, "px.mw.core.message_util.generic_dialog", new Runnable()
			{
				@Override
				public void run()
				{
					// Only a successful payment starts a background refresh, and only when the
					// dialog's runnable runs.
					if (responseCode == 0) // Refresh the patient after a successful payment
					{
						BackgroundTasks.runAsync(new Runnable()
						{
							@Override
							public void run()
							{
								RecordMessages.getRefreshErrorMessage();
							}
						}, null, "Patient refresh after payment success");
					}
				}
			});
		}
	}

	public static void makePayment(Money price, String payFor, Organisation organisation, PaymentRecord details)
	{
		// A negative price is refused with a warning; zero and positive prices open the purchase
		// summary.
		if (price.isNegative())
		{
			Logger.logWarning("Attempting to make payment for a negative price of " + price.formatDefault() +
				". Aborting payment.");
		}
		else
		{
			PurchaseSummaryScreen.show(price, payFor, organisation, details);
		}
	}

	/**
	 * A null provider passes only when the payment's id is 0 or less; e.g. id 7 with no provider
	 * fails. Otherwise the ids must be equal, so provider 7 with payment 3 fails. Every failure
	 * logs and shows the payment error.
	 */
	private static boolean checkProviderMatches(PaymentRecord payment, final PaymentProvider provider)
	{
		long paymentProviderId = payment.getPaymentProviderId();
		if (provider == null)
		{
			if (paymentProviderId > 0)
			{
				logAndShowError("Payment provider was null, but message has a payment provider ID of " + paymentProviderId);
				return false;
			}
			return true;
		}
		long providerProviderId = provider.getPaymentProviderId();
		if (providerProviderId != paymentProviderId)
		{
			logAndShowError("Payment provider ID mismatch. ID in message was " + paymentProviderId +
				". Chosen payment provider was " + providerProviderId);
			return false;
		}
		return true;
	}
	
}
