/*
 * Builds a card widget with an image on the start side, a stack of overline, title and caption
 * text beside it, and an expandable summary below. The five-argument constructor stores the layout
 * flags and then calls initLayout. createLayout reads those flags, creates every child widget,
 * keeps each in a field and hides them all, so a new card shows nothing. The setters then fill in
 * one part each, and the image setters also make the image column visible.
 */
package app.clinical;

public final class CardPanel extends AbstractCompoundWidget implements ImageTarget {
  
  /**
   * Layout flags read by createLayout; both constructors assign all four before initLayout, so the
   * false defaults never reach the layout code.
   */
  private boolean wrapInScroll=false, withHeaderRow=false, squareImage=false, spaced=false;

  private LayoutContainer imageContainer=null;
  private IconWidget image=null;
  private StyledText overlineLabel=null, titleLabel=null, captionLabel=null;
  private ExpandableTextWidget summaryLabel=null;
  
  /**
   * Convenience constructor that turns spacing on by passing spaced=true to the full constructor.
   */
  public CardPanel(Screen screen, boolean wrapInScroll, boolean withHeaderRow, boolean squareImage) {
    this(screen,wrapInScroll,withHeaderRow,squareImage,true);
  }
  
  /**
   * Puts the given item in column 1 of a horizontal row, which stretches, and follows it with a
   * centred, medium, accent-coloured change-screens image button. createLayout uses this to wrap
   * the top row when withHeaderRow is set.
   */
  public static LayoutContainer buildHeaderRow(Screen screen, ViewItem button) {
    LayoutContainer headerRow=screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    headerRow.setStretchColumn(1);
    headerRow.setItemGap(Spacing.TINY);
    headerRow.addChild(button);
    IconWidget changeButton=screen.createImageButton("phoenix_change_screens", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.ACCENT);
    headerRow.addAligned(changeButton, LayoutContainer.Alignment.CENTRED);
    return headerRow;
  }

  /**
   * Needs createLayout to have run, because image is null until then.
   */
  public void applyStyle(IconWidget.IconSize size) {
    int width=size.getWidth();
    int height=size.getHeight();
    image.setIconSize(width,height);
  }

  public void setIconTint(Colour c) {
    this.image.setTint(c);
  }

  @Override
  protected ActionContainer createLayout(Screen screen) {
    LayoutContainer topRow=screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    topRow.setStretchColumn(2); // Centre takes up as much space as possible.
    
    // With spacing on, the top row gets medium-small start, top and bottom gaps, but no end gap.
    if (spaced) {
      topRow.setStartGap(Spacing.MEDIUM_SMALL);
      topRow.setTopGap(Spacing.MEDIUM_SMALL);
      topRow.setBottomGap(Spacing.MEDIUM_SMALL);
    }
    topRow.setItemGap(Spacing.NONE);
    // Start left holds the image.
    LayoutContainer left=screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    // A square card asks for a single size of 50; otherwise the image is created at 50 by 50.
    if (squareImage) {
      image=screen.createImageWidgetSized(50);
    } else {
      image=screen.createImageWidget(50,50);
    }
    // The vertical left panel is kept as imageContainer so the image setters can show or hide the
    // whole image column, not just the icon.
    imageContainer=left;
    topRow.addAligned(imageContainer, LayoutContainer.Alignment.START);
    imageContainer.setEndGap(Spacing.MEDIUM_SMALL);

    imageContainer.addChild(image);
    // Centre
    LayoutContainer centre=screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    centre.setItemGap(Spacing.NONE);
    // Title row and caption.
    topRow.addAligned(centre,LayoutContainer.Alignment.CENTRED);
    // The overline is a small line of text above the title.
    overlineLabel=screen.createTextWithLines(0);
    overlineLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
    centre.addChild(overlineLabel);
    titleLabel=screen.createTextWithLines(0);
    titleLabel.setStyle(StyledText.TextStyle.TITLE);
    centre.addChild(titleLabel);
    captionLabel=screen.createTextWithLines(0);
    captionLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
    centre.addChild(captionLabel);
    if (withHeaderRow) {
      // With a header row, topRow is replaced by a row that holds the original top row plus the
      // change button, and that outer row goes into the summary column.
      topRow=buildHeaderRow(screen,topRow);
    }

    LayoutContainer summaryRow=screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    // Spaced cards drop the gap between the top row and the summary, because the summary gets its
    // own margins further down.
    if (spaced) {
      summaryRow.setItemGap(Spacing.NONE);
    } else {
      summaryRow.setItemGap(Spacing.TINY);
    }
    // result starts as the summary column and is replaced by a RowWrapper holding it when
    // wrapInScroll is set.
    ActionContainer result=summaryRow;
    summaryRow.addChild(topRow);
    // Summary text via expandable content label
    summaryLabel=summaryRow.addChild(new ExpandableTextWidget(screen,false));
    if (spaced) {
      summaryLabel.setMargins(Spacing.MEDIUM_SMALL,Spacing.NONE,Spacing.MEDIUM_SMALL,Spacing.SMALL);
    }
    if (this.wrapInScroll) {
      RowWrapper wrapper=screen.createPanel(LayoutContainer.Orientation.VERTICAL);
      if (spaced) {
        wrapper.setPadding(Spacing.SMALL, Spacing.SMALL, Spacing.NONE, Spacing.SMALL);
      }
      wrapper.setContent(result);
      result=wrapper;
    }
    // Every part starts hidden, so an unfilled card shows nothing until the setters below supply
    // content.
    imageContainer.setVisible(false);
    overlineLabel.setVisible(false);
    titleLabel.setVisible(false);
    captionLabel.setVisible(false);
    summaryLabel.setVisible(false);

    return result;
  }

  /**
   * Only a RoundedCardView layout can take a background colour; any other layout type logs a
   * warning with its class name and keeps its colour.
   */
  public void setCardColour(Colour colour) {
    final ActionContainer view=getLayout();
    if (view instanceof RoundedCardView) {
      ((RoundedCardView)view).setBackgroundColour(colour);
    } else {
      Logger.logWarning("Trying to set card colour, but I'm not using a card layout. Layout type: "+ClassUtils.getName(view));
    }
  }

  // Passthrough to the image.
  @Override
  public void setImage(String imageKey) {
    // The container has to be shown here because createLayout hid it; the cached-data variant
    // below does the same.
    image.setImage(imageKey);
    imageContainer.setVisible(true);
  }

  @Override
  public void setImageFromCachedDataAndRefresh(ByteReader data) {
    image.setImageFromCachedDataAndRefresh(data);
    imageContainer.setVisible(true);
  }

  public void setImagePadding(Spacing margins) {
    image.setImagePadding(margins);
  }

  public void setCaptionText(String caption) {
    captionLabel.setTextOrHide(caption);
  }

  public void setCaptionLines(SmartList<String> captionLines) {
    // Lines are joined with newline characters into one caption, so ["a","b"] is shown as two
    // lines.
    setCaptionText(SmartList.join(captionLines,"\n"));
  }

  public void setSummaryText(String summary) {
    summaryLabel.setTextAndToggleVisibility(summary);
  }

  public void setOverlineText(String overline) {
    overlineLabel.setTextOrHide(overline);
  }

  public void setTitleText(String title) {
    titleLabel.setTextOrHide(title);
  }

  public void setImageBackground(Colour c) {
    image.setBackgroundColour(c);
  }

  public void setImageTint(Colour c) {
    image.setTint(c);
  }

  /**
   * Set an image if you have one, or hide the image section if you don't.
   * @param imageKey The image or blank string.
   */
  public void setImageOrHide(String imageKey) {
    // A blank key hides the whole image column but leaves the previously set image on the widget.
    if (!StringUtils.isBlank(imageKey)) {
      image.setImage(imageKey);
      this.imageContainer.setVisible(true);
    } else {
      this.imageContainer.setVisible(false);
    }
  }

  /**
   * The flags are assigned before initLayout because createLayout reads them while the layout is
   * built.
   */
  public CardPanel(Screen screen, boolean wrapInScroll, boolean withHeaderRow, boolean squareImage, boolean spaced) {
    super(screen);
    this.wrapInScroll=wrapInScroll;
    this.withHeaderRow=withHeaderRow;
    this.squareImage=squareImage;
    this.spaced=spaced;
    initLayout();
  }
}
