/*
 * Routes message, confirmation, list, date-picker and toast requests to one UiActions service held
 * in a static field, so setDialogService must be called before any method that shows or dismisses
 * something. Most methods only fill in defaults before delegating: the generic dialog key, an
 * empty title, translated Yes/No labels, a do-nothing callback or a -1L delay. Text-taking
 * variants pass the text through Localizer first. Several methods pick the service call by text
 * length, treating anything over 500 characters as long. Deprecated methods reach their own
 * service entry points, such as showRecord, showDialog and showToast.
 */
package app.clinical;

public class Dialogs {

	/**
	 * Every show, dismiss and readiness method dereferences this field directly, and it starts
	 * null. Any such call made before setDialogService installs a service throws a
	 * NullPointerException.
	 */
	private static UiActions dialogService;

	/**
	 * Shared ErrorField that never shows an inline error. Text set on it is sent to showLegacyText
	 * and so reaches the service's showToast, while getError always reports null.
	 * wrapWithErrorSink pairs values with this sink through FieldValidator.create.
	 */
	public static final ErrorField errorTextSink = new ErrorField() {
		@Override
		public void setErrorText(String text) {
			showLegacyText(text);
		}

		@Override
		public CharSequence getError() {
			return null;
		}
	};

	public static void showGenericDialog(HtmlText text) {
		showDialogForKey(text, "px.mw.core.message_util.generic_dialog");
	}

	/**
	 * This is the HtmlText path with the fewest defaults: the text and key go straight to
	 * showDetails. showGenericDialog supplies the generic dialog key.
	 */
	public static void showDialogForKey(HtmlText text, String code) {
		dialogService.showDetails(text, code);
	}

	public static void showDialogWithTitleAction(String title, HtmlText text, String action, Runnable callback) {
		dialogService.showWithAction(title, text, action, callback);
	}

	public static void showDialogWithRunnable(HtmlText message, String action, Runnable callback) {
		dialogService.showAction(message, action, callback);
	}

	/**
	 * The generic key fills the action slot, and the callback is a Runnable that does nothing, so
	 * closing the dialog triggers no follow-up work.
	 */
	public static void showOkDialog(String title, HtmlText text) {
		showDialogWithTitleAction(title, text, "px.mw.core.message_util.generic_dialog", new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public static void showGenericMessage(String text) {
		showMessageForKey(text, "px.mw.core.message_util.generic_dialog");
	}

	public static void showMessageForKey(String text, String code) {
		dialogService.showMessage(text, code);
	}

	public static void showMessageWithRunnable(String text, String action, Runnable callback) {
		dialogService.showDialogWithCallback(text, action, callback);
	}

	public static void showMessageWithButtons(String title, String text, String action, Runnable callback) {
		dialogService.showPrompt(title, text, action, callback);
	}

	public static void showLocalizedGeneric(String text) {
		showLocalizedMessage(text, "px.mw.core.message_util.generic_dialog");
	}

	/**
	 * The text is translated with Localizer.translate and then takes the plain showMessageForKey
	 * path. showLocalizedGeneric only adds the generic key.
	 */
	public static void showLocalizedMessage(String text, String action) {
		showMessageForKey(Localizer.translate(text), action);
	}

	/**
	 * Same as showLocalizedMessage, except the text is a template that Localizer.translateFormat
	 * fills from items.
	 */
	public static void showFormattedLocalized(String text, Object[] items, String action) {
		showMessageForKey(Localizer.translateFormat(text, items), action);
	}

	/**
	 * Plain-string twin of showOkDialog. It goes through showPrompt with the generic key and a
	 * no-op callback.
	 */
	public static void showMessageOk(String title, String text) {
		showMessageWithButtons(title, text, "px.mw.core.message_util.generic_dialog", new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Deprecated
	public static void showLegacyMessage(String text) {
		showLegacyMessageForKey(text, "px.mw.core.message_util.generic_dialog");
	}

	@Deprecated
	public static void showLegacyMessageForKey(String text, String code) {
		// Translation happens before the text reaches the service's showDialog. The deprecated
		// keyed and formatted variants share this endpoint through showLegacyDialogKeyed.
		showLegacyDialogKeyed(Localizer.translate(text), code);
	}

	@Deprecated
	public static void showLegacyFormatted(String text, Object[] params, String action) {
		showLegacyDialogKeyed(Localizer.translateFormat(text, params), action);
	}

	@Deprecated
	public static void showLegacyOk(String title, String message) {
		showLegacyTitledDialog(title, message, "px.mw.core.message_util.generic_dialog", new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Deprecated
	public static void showLegacyDirectLocalized(String text) {
		showLegacyDirect(Localizer.translate(text));
	}

	@Deprecated
	public static void showLegacyScreenMessage(String text) {
		dialogService.showLegacyMessage(text);
	}

	@Deprecated
	public static void showLegacyEventDialog(ButtonHandler buttonHandler, String title, String description, String button1Text, String button2Text, String button3Text, long delayMillis) {
		// The service's first argument is an empty string here and in every other record-dialog
		// call in this class. The delay is forwarded unchanged.
		dialogService.showRecord("", buttonHandler, title, description, button1Text, button2Text, button3Text, delayMillis);
	}

	@Deprecated
	public static void showLegacyActionDialog(Startable actionCallback, String title, String message, String okText, String cancelText, long delayMillis) {
		// Two-button form of the record dialog: the third button text is an empty string.
		dialogService.showRecord("", actionCallback, title, message, okText, cancelText, "", delayMillis);
	}

	public static void showEventDialog(ButtonHandler buttonHandler, String title, HtmlText description, String button1Text, String button2Text, String button3Text) {
		// HtmlText record dialogs go to showRecordWithAction, plain-string ones to
		// showRecordDialog and deprecated ones to showRecord. -1L is passed as the delay when the
		// caller gives none.
		dialogService.showRecordWithAction("", buttonHandler, title, description, button1Text, button2Text, button3Text, -1L);
	}

	public static void showActionDialog(Startable actionCallback, String title, HtmlText description, String okText, String cancelText, long delayMillis) {
		dialogService.showRecordWithAction("", actionCallback, title, description, okText, cancelText, "", delayMillis);
	}

	public static void showEventWithDefaults(ButtonHandler buttonHandler, String title, String description, String button1Text, String button2Text, String button3Text) {
		dialogService.showRecordDialog("", buttonHandler, title, description, button1Text, button2Text, button3Text, -1L);
	}

	public static void showActionWithDefaults(Startable actionCallback, String title, String message, String okText, String cancelText, long delayMillis) {
		dialogService.showRecordDialog("", actionCallback, title, message, okText, cancelText, "", delayMillis);
	}

	public static void showEventFormatted(ButtonHandler buttonHandler, String title, String description, SmartList<String> messageParams, String button1Text, String button2Text, String button3Text) {
		// messageParams.toArray() throws if the list is null. The title and each button label go
		// through translateSimple, while the description template is filled from the array by
		// formatArray.
		Object[] params = messageParams.toArray();
		showEventWithDefaults(buttonHandler, Localizer.translateSimple(title), Localizer.formatArray(description, params), Localizer.translateSimple(button1Text), Localizer.translateSimple(button2Text), Localizer.translateSimple(button3Text));
	}

	public static boolean isDialogReady() {
		return dialogService.isShowing();
	}

	public static void showFormattedAction(Startable actionCallback, String title, String description, SmartList<?> messageParams, String okText, String cancelText, long delayMillis) {
		// The action variant converts the parameters with CollectionUtils.toObjectArray instead of
		// toArray. It translates only the title and the two button labels; the third button is
		// left empty.
		Object[] params = CollectionUtils.toObjectArray(messageParams);

		dialogService.showRecordDialog("",
			actionCallback,
			Localizer.translateSimple(title),
			Localizer.formatArray(description, params),
			Localizer.translateSimple(okText),
			Localizer.translateSimple(cancelText),
			"", delayMillis);
	}

	public static void dismissDialog() {
		dialogService.dismiss();
	}

	public static void showYesNoAction(Startable actionCallback, String message, SmartList<?> messageParams) {
		// Yes/No prompt with an empty title and a delay of -1L. The labels are translated inside
		// showFormattedAction.
		showFormattedAction(actionCallback, "", message, messageParams, "Yes", "No", -1L);
	}

	public static <T> FieldValidator<T> wrapWithErrorSink(T value) {
		return FieldValidator.create(value, errorTextSink);
	}

	@Deprecated
	public static void showLegacyFormattedEvent(ButtonHandler buttonHandler, String title, String description, SmartList<String> messageParams, String button1Text, String button2Text, String button3Text, long delayMillis) {
		Object[] params = messageParams.toArray();
		showLegacyEventDialog(buttonHandler, Localizer.translateSimple(title), Localizer.formatArray(description, params), Localizer.translateSimple(button1Text), Localizer.translateSimple(button2Text), Localizer.translateSimple(button3Text), delayMillis);
	}

	public static void setDialogService(UiActions dialogService) {
		Dialogs.dialogService = dialogService;
	}

	@Deprecated
	public static void showLegacyFormattedAction(Startable actionCallback, String title, String description, SmartList<?> messageParams, String okText, String cancelText, long delayMillis) {
		Object[] params = CollectionUtils.toObjectArray(messageParams);

		dialogService.showRecord("",
			actionCallback,
			Localizer.translateSimple(title),
			Localizer.formatArray(description, params),
			Localizer.translateSimple(okText),
			Localizer.translateSimple(cancelText),
			"", delayMillis);
	}

	public static void showConfirmAction(HtmlText message, final Runnable onConfirmed) {
		// Adapts the Runnable to a Startable: onStart runs onConfirmed and onStop does nothing, so
		// only the onStart path performs the confirmed work.
		Startable actionCallback = new Startable() {
			@Override
			public void onStart() {
				onConfirmed.run();
			}

			@Override
			public void onStop() {
			}
		};
		// The empty title and the Yes/No labels still pass through translateSimple, like every
		// other record-dialog label.
		String title = "";
		String okText = "Yes";
		String cancelText = "No";
		dialogService.showRecordWithAction("",
			actionCallback,
			Localizer.translateSimple(title),
			message,
			Localizer.translateSimple(okText),
			Localizer.translateSimple(cancelText),
			"",
			-1L);
	}

	@Deprecated
	public static void showLegacyYesNoAction(Startable actionCallback, String message, SmartList<?> messageParams) {
		showLegacyFormattedAction(actionCallback, "", message, messageParams, "Yes", "No", -1L);
	}

	public static void showConfirmMessage(String message, final Runnable onConfirmed) {
		// Plain-string counterpart of showConfirmAction, sent to showRecordDialog instead of
		// showRecordWithAction.
		Startable actionCallback = new Startable() {
			@Override
			public void onStart() {
				onConfirmed.run();
			}

			@Override
			public void onStop() {
			}
		};
		String title = "";
		String okText = "Yes";
		String cancelText = "No";
		dialogService.showRecordDialog("",
			actionCallback,
			Localizer.translateSimple(title),
			message,
			Localizer.translateSimple(okText),
			Localizer.translateSimple(cancelText),
			"",
			-1L);
	}

	@Deprecated
	public static void showLegacyListMessage(String title, SmartList<String> items, String selected, Consumer onSelect) {
		dialogService.showSelection(title, items, selected, onSelect);
	}

	@Deprecated
	public static void showLegacyConfirm(String message, final Runnable onConfirmed) {
		// Deprecated counterpart of showConfirmMessage, sent to showRecord.
		Startable actionCallback = new Startable() {
			@Override
			public void onStart() {
				onConfirmed.run();
			}

			@Override
			public void onStop() {
			}
		};
		String title = "";
		String okText = "Yes";
		String cancelText = "No";
		dialogService.showRecord("",
			actionCallback,
			Localizer.translateSimple(title),
			message,
			Localizer.translateSimple(okText),
			Localizer.translateSimple(cancelText),
			"",
			-1L);
	}

	public static void showListDialog(HtmlText title, SmartList<String> items, String selected, Consumer onSelect) {
		dialogService.showListChoices(title, items, selected, onSelect);
	}

	public static void showPickerDialog(Consumer<DateTime> onSelect, DateTime current, DateTime minDate, DateTime maxDate) {
		// A null current value falls back to DateTime.today(). minDate and maxDate are passed
		// through unchecked.
		DateTime dateTime = current == null ? DateTime.today() : current;
		dialogService.showDateRange(onSelect, dateTime, minDate, maxDate);
	}

	public static void showListMessage(String title, SmartList<String> items, String selected, Consumer onSelect) {
		dialogService.showChoices(title, items, selected, onSelect);
	}

	@Deprecated
	public static void showLegacyText(String text) {
		dialogService.showToast(text);
	}

	@Deprecated
	public static void showLongMessage(String text) {
		// Text over 500 characters goes to the keyed legacy dialog, and shorter text goes to
		// showWarning. For example, a 500-character text still gets the warning, while 501
		// characters get the dialog. A null text throws on length().
		if (text.length() > 500) {
			showLegacyDefaultKeyed(text);
		} else {
			dialogService.showWarning(text);
		}
	}

	@Deprecated
	public static void showLegacyDefault(String text) {
		showLegacyKeyed(text, "px.mw.core.message_util.generic_dialog");
	}

	@Deprecated
	public static void showLegacyLongAction(String text, String okText, final Runnable onAfterDismiss) {
		// Long text becomes a record dialog with a null title, a translated "Ok" in the first
		// button slot and the caller's okText in the second. Its Startable runs onAfterDismiss
		// from onStop. Short text goes to showConfirm, which receives the callback directly.
		if (text.length() > 500) {
			Startable actionCallback = new Startable() {
				@Override
				public void onStop() {
					onAfterDismiss.run();
				}

				@Override
				public void onStart() {

				}
			};
			showLegacyActionDialog(actionCallback,
				null, text, Localizer.translateSimple("Ok"), okText, -1L);
		} else {
			dialogService.showConfirm(text, okText, onAfterDismiss);
		}
	}

	@Deprecated
	private static void showLegacyKeyed(String text, String code) {
		dialogService.showNotice(text, code);
	}

	public static void showShortOrLong(String text) {
		// Same 500-character split as showLongMessage, but long text goes to the generic keyed
		// message and short text to showInfo.
		if (text.length() > 500) {
			showGenericMessage(text);
		} else {
			dialogService.showInfo(text);
		}
	}

	public static void showDefaultDialog(HtmlText text) {
		showDialogKeyed(text, "px.mw.core.message_util.generic_dialog");
	}

	public static void showLongAction(String text, String okText, final Runnable onAfterDismiss) {
		// Non-deprecated form of showLegacyLongAction: long text goes to showActionWithDefaults,
		// and short text goes to showQuestion.
		if (text.length() > 500) {
			Startable actionCallback = new Startable() {
				@Override
				public void onStop() {
					onAfterDismiss.run();
				}

				@Override
				public void onStart() {

				}
			};
			showActionWithDefaults(actionCallback,
				null, text, Localizer.translateSimple("Ok"), okText, -1L);
		} else {
			dialogService.showQuestion(text, okText, onAfterDismiss);
		}
	}

	private static void showDialogKeyed(HtmlText text, String okText) {
		// The only caller passes the generic dialog key, and showFromSource receives it as its
		// second argument.
		dialogService.showFromSource(text, okText);
	}

	public static void showLocalizedShort(String text) {
		showShortOrLong(Localizer.translate(text));
	}

	public static void showMessage(String text) {
		showMessageKeyed(text, "px.mw.core.message_util.generic_dialog");
	}

	public static void showMessageAction(String text, String okText, final Runnable onAfterDismiss) {
		// Both strings are translated before showLongAction measures the text, so the
		// 500-character limit applies to the translated length.
		showLongAction(Localizer.translateSimple(text), Localizer.translateSimple(okText), onAfterDismiss);
	}


	private static void showMessageKeyed(String text, String okText) {
		// Every caller in this class passes the generic dialog key as the second argument to
		// showPair.
		dialogService.showPair(text, okText);
	}

	public static void showError(String text) {
		// Shows the text exactly as showMessage does, through showPair with the generic key.
		showMessageKeyed(text, "px.mw.core.message_util.generic_dialog");
	}

	public static void showWarning(String text) {
		dialogService.showWarning(text);
	}

	public static void showInfo(String text) {
		dialogService.showInfo(text);
	}

	public static void showSuccess(String text) {
		// Reuses showInfo; no separate success call is made on the service.
		showInfo(text);
	}

	@Deprecated
	public static void showLegacyInfo(String text) {
		showInfo(text);
	}

	@Deprecated
	public static void showLegacyShort(String text) {
		// Translation happens before showLongMessage measures the text, so the 500-character check
		// sees the translated length.
		showLongMessage(Localizer.translate(text));
	}

	public static void showLocalized(String text) {
		showMessageKeyed(Localizer.translate(text), "px.mw.core.message_util.generic_dialog");
	}

	@Deprecated
	public static void showLegacyMessageAction(String text, String okText, final Runnable onAfterDismiss) {
		showLegacyLongAction(Localizer.translateSimple(text), Localizer.translateSimple(okText), onAfterDismiss);
	}

	public static void showFormatted(String text, Object[] messageParams) {
		String longText = Localizer.translateFormat(text, messageParams);
		showMessageKeyed(longText, "px.mw.core.message_util.generic_dialog");
	}

	public static void setErrorLocalized(ErrorField field, String text) {
		// With errorTextSink as the field, the translated text ends up in a toast rather than
		// beside an input.
		field.setErrorText(Localizer.translate(text));
	}

	@Deprecated
	public static void showLegacyLocalizedKeyed(String text) {
		String longText = Localizer.translate(text);
		showLegacyKeyed(longText, "px.mw.core.message_util.generic_dialog");
	}

	public static void setErrorFormatted(ErrorField field, String text, Object... params) {
		field.setErrorText(Localizer.translateFormat(text, params));
	}

	@Deprecated
	public static void showLegacyFormattedKeyed(String text, Object[] values) {
		String longText = Localizer.translateFormat(text, values);
		showLegacyKeyed(longText, "px.mw.core.message_util.generic_dialog");
	}

	@Deprecated
	public static void showLegacyTextOnly(String text) {
		showLegacyText(Localizer.translate(text));
	}

	@Deprecated
	public static void showLegacyObjectText(String text, Object text2) {
		// The single value is wrapped in a one-element array so translateFormat can fill the
		// template with it.
		showLegacyText(Localizer.translateFormat(text, new Object[]{text2}));
	}

	@Deprecated
	public static void showLegacyDirect(String text) {
		dialogService.showTitle(text);
	}

	@Deprecated
	public static void showLegacyDefaultKeyed(String text) {
		showLegacyDialogKeyed(text, "px.mw.core.message_util.generic_dialog");
	}

	@Deprecated
	public static void showLegacyDialogKeyed(String text, String action) {
		dialogService.showDialog(text, action);
	}

	@Deprecated
	public static void showLegacyRunnableDialog(String text, String action, Runnable callback) {

		dialogService.showOptions(text, action, callback);
	}

	@Deprecated
	public static void showLegacyTitledDialog(String title, String text, String action, Runnable callback) {
		dialogService.showLegacy(title, text, action, callback);
	}

}
