/*
 * Declares the dialogs, messages, choice lists, prompts and a date-range picker that a screen can
 * show. Results come back through Runnable or Consumer callbacks rather than return values. Many
 * older variants are marked deprecated next to newer ones that take HtmlText content or a
 * callback. isShowing lets a caller check whether anything is currently displayed before showing
 * more.
 */
package app.clinical;

public interface UiActions
	{
		void showDialog(String title, String message);

		/**
		 * showRecordDialog, showRecord and showRecordWithAction each end with a storable name and
		 * id, tying the shown text to a stored record.
		 */
		void showRecordDialog(String title, Startable startable, String buttonText, String description, String action, String destination, String storableName, long storableId);

		@Deprecated
		void showMessage(String title, String message);

		void showAction(HtmlText message, String buttonText, Runnable action);

		@Deprecated
		void showRecord(String title, Startable startable, String buttonText, String description, String action, String destination, String storableName, long storableId);

		@Deprecated
		void showTitle(String title);

		/**
		 * Returns whether there is currently anything showing.
		 */
		boolean isShowing();

		@Deprecated
		void showConfirm(String messageTitle, String message, Runnable action);

		@Deprecated
		void showToast(String message);

		void showFromSource(HtmlText message, String string);

		void showWithAction(String title, HtmlText content, String linkText, Runnable action);

		void showDetails(HtmlText content, String linkTitle);

		void dismiss();

		@Deprecated
		void showNotice(String title, String message);

		/**
		 * The choice is reported as an Integer to onChoiceMade, as with showSelection and
		 * showListChoices.
		 */
		void showChoices(String title, SmartList<String> choices, String destination, Consumer<Integer> onChoiceMade);

		@Deprecated
		void showWarning(String messageTitle);

		void showInfo(String message);

		@Deprecated
		void showSelection(String title, SmartList<String> choices, String prompt, Consumer<Integer> action);

		void showPrompt(String title, String message, String s, Runnable showRecords);

		@Deprecated
		void showOptions(String title, String message, Runnable action);

		void showDialogWithCallback(String title, String message, Runnable action);

		void showPair(String title, String message);

		@Deprecated
		void showLegacy(String question, String yesNoMessage, String yes, Runnable action);

		@Deprecated
		void showLegacyMessage(String message);

		void showDateRange(Consumer<DateTime> onSuccess, DateTime initialDate, DateTime minDate, DateTime maxDate);

		void showRecordWithAction(String title, Startable startable, String selection, HtmlText html, String prettyPrintDateInContext, String templateGuid, String storableName, long storableId);

		void showQuestion(String string, String question, Runnable yes);

		void showListChoices(HtmlText title, SmartList<String> choices, String searchHint, Consumer<Integer> onSuccess);
	}
