/*
 * A screen that shows sample text styles, images, tinted icons and a stretchable background for
 * visual checking. showImagesTestDialog begins a chain of dialogs: the image-shape answer leads,
 * after a one-second pause on a pool thread, to a layout question, and then DelayedRunnable,
 * TagSelectRunnable and TagSelectCallback ask for an alignment. openImagesPage then opens a page
 * with all three choices. createLayout assigns the vertical layout that every row helper appends
 * to, so the helpers only work after that assignment.
 */
package app.clinical;

public class ImagesTestPage extends Screen {
	private boolean useNewImages = false;
	private boolean horizontalLayout = false;
	private LayoutContainer.Alignment alignment = LayoutContainer.Alignment.START;
	private LayoutContainer layout = null;

	public ImagesTestPage() {
		setTitleFormatted("Images");
	}

	/**
	 * The image tag depends on whether the taller image set was chosen.
	 */
	private IconWidget addImageRow(String text, IconWidget widget) {
		if (useNewImages) {
			return addImageRowWithTag(text, widget, "patients_like_me_new");
		}

		return addImageRowWithTag(text, widget, "home_content_img");
	}

	/**
	 * A null tag keeps the widget's own image, as with the icon buttons; with the horizontal
	 * choice the widget is wrapped in a horizontal panel before it is aligned.
	 */
	private IconWidget addImageRowWithTag(String text, IconWidget widget, String tag) {
		StyledText styledText = createBodyLabelTx(text);

		layout.addChild(styledText);

		if (tag != null) {
			widget.setImage(tag);
		}

		if (horizontalLayout) {
			LayoutContainer container = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
			container.addChild(widget);
			layout.addAligned(container, alignment);
		} else {
			layout.addAligned(widget, alignment);
		}

		return widget;
	}

	private StyledText addStyledLabel(StyledText.TextStyle style) {
		StyledText text = createBodyLabel(Localizer.formatObject("This is a label with style {0}", style.name()));
		text.setStyle(style);

		layout.addChild(text);
		return text;
	}

	/**
	 * Six title-style labels stacked in a vertical panel set the height of the panel that carries
	 * the stretchable background, so more labels stretch it further.
	 */
	private void addStretchDemo() {
		layout.addChild(createTextWithLines("This image stretches it's centre patches, but not the corners. Add more labels to see it stretch further.", 0));
		LayoutContainer horiz = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		horiz.setStretchColumn(1);
		horiz.setBackgroundRect("stretchable_image_test", 0.34, 0.34, 0.66, 0.66);

		LayoutContainer vert = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		for (int i = 0; i < 6; ++i) {
			StyledText text = createBodyLabel("Label " + i);
			text.setStyle(StyledText.TextStyle.TITLE);
			vert.addChild(text);
		}

		horiz.addChild(vert);
		layout.addChild(horiz);
	}

	public static void showImagesTestDialog() {
		// onStart passes true and onStop passes false as the image-shape choice to the next step.
		Dialogs.showLegacyActionDialog(new Startable() {
			@Override
			public void onStart() {
				ImagesTestPage.askLayoutOptions(true);
			}

			@Override
			public void onStop() {
				ImagesTestPage.askLayoutOptions(false);
			}
		}, "Images test", "Use images that are taller than they are wide?", "Yes", "No", -1L);
	}

	private static void askLayoutOptions(final boolean useNewImages) {
		// The one-second pause runs on a pool thread, and the next dialog is posted back to the UI
		// thread.
		ThreadUtils.executeOnPool(new Runnable() {
			@Override
			public void run() {
				ThreadUtils.sleep(1000L);
				ThreadUtils.postToUiThread(new Runnable() {
					@Override
					public void run() {
						Dialogs.showLegacyActionDialog(new Startable() {
							@Override
							public void onStart() {
								applyLayoutAndAskAlignment(useNewImages, true);
							}

							@Override
							public void onStop() {
								applyLayoutAndAskAlignment(useNewImages, false);
							}
						}, "Images test", "Insert horizontal layouts?", "Yes", "No", -1L);
					}
				});
			}
		});
	}

	private static void applyLayoutAndAskAlignment(final boolean useNewImages, final boolean horizontalLayout) {
		ThreadUtils.executeOnPool(new DelayedRunnable(useNewImages, horizontalLayout));
	}

	/**
	 * The three choices are set before the screen is opened, so they are in place when the layout
	 * is built.
	 */
	static void openImagesPage(boolean useNewImages, boolean horizontalLayout, LayoutContainer.Alignment alignment) {
		ImagesTestPage page = new ImagesTestPage();
		page.useNewImages = useNewImages;
		page.horizontalLayout = horizontalLayout;
		page.alignment = alignment;

		ScreenRouter.openScreen(page);
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
	}

	@Override
	public void showFabButton() {
		super.showFabButton();
	}

	@Override
	public ViewItem createLayout() {
		// Must be assigned before any helper below runs, since they all append to this layout.
		layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		StyledText.TextStyle[] allStyles = StyledText.TextStyle.values();
		for (int styleIndex = 0; styleIndex < allStyles.length; ++styleIndex) {
			addStyledLabel(allStyles[styleIndex]);
		}

		addImageRow("This is a normal image:", createImageWidget(128, 86));

		IconWidget image = createImageWidget(128, 86);
		image.setImagePadding(Spacing.MEDIUM);
		image.setBackgroundColour(Colour.NHS_BLUE);
		addImageRow("This is a normal image with background and padding:", image);

		addImageRow("This is a circle image:", createImageWidgetSized(128));

		image = createImageWidgetSized(128);
		image.setImagePadding(Spacing.MEDIUM);
		image.setBackgroundColour(Colour.NHS_BLUE);
		addImageRow("This is a circle image with background and padding:", image);

		addImageRow("This is an image with full width and cropped height:", createFullWidthImage(128));
		addImageRow("This is an image with full width and adjusted height:", createEmptyIcon());

		// With no foreground patient, the deferred image is added but never bound, so it keeps its
		// initial content.
		Patient patient = Session.getForegroundPatient();

		IconWidget deferredPatientImage = createImageWidgetSized(128);

		addImageRow("This is an image that will update to the current patient image once we've downloaded it:", deferredPatientImage);

		if (patient != null) {
			patient.bindImage(deferredPatientImage);
		}

		image = createImageWidget(128, 128);
		// addImageRowWithTag returns the same widget it was given, so tinting after adding still
		// affects the shown image.
		IconWidget iconWidget = addImageRowWithTag("This image should be pink:", image, "appointments");
		iconWidget.setTint(Colour.PINK_RED);

		image = createImageWidgetSized(128);
		addImageRowWithTag("This circular image should be pink:", image, "appointments");
		image.setTint(Colour.PINK_RED);

		addImageRowWithTag("This is a small pink icon:", createImageButton("appointments", IconWidget.IconSize.SMALL, IconWidget.IconColour.ACCENT), null);
		addImageRowWithTag("This is a medium blue icon:", createImageButton("appointments", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY), null);

		addImageRowWithTag("This is a large pink icon:", createImageButton( "appointments", IconWidget.IconSize.LARGE, IconWidget.IconColour.ACCENT), null);

		addStretchDemo();
		return layout;
	}

	/**
	 * The page has no refresh data and is not refreshable, so these overrides return null, false
	 * or do nothing.
	 */
	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	@Override
	public boolean handleUnknownAction(String action) {
		return false;
	}

	@Override
	public void onRefreshResult(Object result) {

	}
}
