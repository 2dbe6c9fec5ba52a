/*
 * Declares the builder of a view's content, handing out a typed builder object for each kind of
 * widget. It also adds views, finishes, flushes, resets, hides or clears the build, and exposes
 * the root LayoutContainer. Most getters take no input; a few pick a variant through a flag or a
 * picker mode, and one is generic over a chart's two value types.
 */
package app.clinical;

public interface ViewBuilder
	{
		void setTitles(String valueTitle, String note, String title);
		void setSubtitle(String description);
		LongEditApi getListBuilder();
		BrowserScreen getTableBuilder();
		TextInputField getFormBuilder(boolean betterDefault);
		DatePicker2 getSectionBuilder(DatePicker2.PickerMode mode);
		void setCollapsed(boolean b);
		void reset();
		PasswordField getGridBuilder();
		boolean isEmpty();
		Object getContext2();
		ZoomableCanvas getButtonBuilder();
		ItemListView getLabelBuilder();
		void clearContent();
		StyledText getTextBuilder();
		PlaceholderView getImageBuilder();
		BarcodeControl getInputBuilder();
		PatientSection getToggleBuilder();
		ScreenContainer withStyle(ScreenContainer.TabStyle keyValue);
		FormField getRowBuilder(boolean collapsable);
		IconWidget getCellBuilder(boolean dateOnly);
		void addView(ViewItem buildLayout);
		void finishBuild();
		ListView2 withListener(ListAdapter theListener);
		NumberField getHeaderBuilder();
		void flush();
		LabelledView getFooterBuilder();
		LabelledView getDividerBuilder();
		DateRangePicker getSpacerBuilder();
		AdapterWidget getRadioBuilder();
		void hideAll();
		ReadCodeFieldControl getBadgeBuilder();
		<X, Y> ChartView<X, Y> getPairBuilder(Class<X> xClass, Class<Y> yClass);
		RoundedCardView getDialogBuilder();
		Object getTag();
		void reflow();
		int indexOfView(ViewItem lookFor);
		LayoutContainer getRootLayout();
		TextDisplayable getButtonStyle(TextDisplayable.Emphasis primaryEmphasis);
		TextControl getMenuBuilder();
		IndexedComponent getProgressBuilder();
		MandatoryInputField getTooltipBuilder();
	}
