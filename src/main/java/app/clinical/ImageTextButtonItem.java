/*
 * A vertical button widget with a medium-large, slate-blue icon above small body text of up to
 * three lines. It works in two modes. When built from a RecordAction, the layout sends
 * "PerformAction" to the widget itself, which runs the action. When built through create, it shows
 * the given label and image and sends actionName to an external ButtonPressHandler. A long-press
 * listener set before init makes the layout send "LongPress", which calls that listener.
 */
package app.clinical;

import com.google.j2objc.annotations.Weak;

public final class ImageTextButtonItem extends AbstractCompoundWidget
{

    public static interface LongPressListener
    {
        void onLongPress(ImageTextButtonItem item);
    }

    private RecordAction item = null;
    private String actionName = null;
    private String label = null;
    private String imageUrl = null;
    @Weak
    private ButtonPressHandler actionTarget = null;
    @Weak
    LongPressListener longPressListener = null;

    private IconWidget imageView = null;
    private StyledText textView = null;

    /**
     * This constructor leaves item null, so init takes the label-and-image branch set up by
     * create.
     */
    private ImageTextButtonItem(Screen ownerScreen)
    {
        super(ownerScreen);
        initLayout();
    }

    public ImageTextButtonItem(Screen ownerScreen, RecordAction action)
    {
        super(ownerScreen);
        this.item = action;
        initLayout();
    }

    public static ImageTextButtonItem create(Screen ownerScreen, String label, String actionName, String imageUrl, ButtonPressHandler actionTarget)
    {
        ImageTextButtonItem item = new ImageTextButtonItem(ownerScreen);
        item.label = label;
        item.actionName = actionName;
        item.imageUrl = imageUrl;
        item.actionTarget = actionTarget;
        return item;
    }

    public static ImageTextButtonItem createLocalized(Screen ownerScreen, String actionName, String imageUrl, ButtonPressHandler actionTarget)
    {
        String label = Localizer.translateSimple(actionName);
        return create(ownerScreen, label, actionName, imageUrl, actionTarget);
    }

    @Override
    public boolean onButtonPressed(String action)
    {
        // "PerformAction" is wired only when item is non-null, so item is set whenever this branch
        // runs.
        if (action.equals("PerformAction"))
        {
            item.performAction();
            return true;
        }
        else if (action.equals("LongPress"))
        {
            LongPressListener listener = this.longPressListener;
            if (listener != null)
                listener.onLongPress(this);
            // "LongPress" counts as handled even when no listener is set.
            return true;
        }
        else
            return false;
    }

    @Override
    protected ActionContainer createLayout(Screen ownerScreen)
    {
        RowWrapper wrapper = new RowWrapper(ownerScreen, LayoutContainer.Orientation.VERTICAL);
        wrapper.fillWidth();
        wrapper.setMargins(Spacing.TINY, Spacing.TINY, Spacing.TINY, Spacing.TINY);
        wrapper.setPadding(Spacing.NONE, Spacing.NONE, Spacing.NONE, Spacing.NONE);

        imageView = ownerScreen.createIconButton(IconWidget.IconSize.MEDIUM_LARGE);
        imageView.setTint(Colour.SLATE_BLUE);

        wrapper.addAligned(imageView, LayoutContainer.Alignment.CENTRED);

        textView = ownerScreen.createTextWithLines(3);
        textView.setStyle(StyledText.TextStyle.BODY_SMALL);

        wrapper.addAligned(textView, LayoutContainer.Alignment.CENTRED);
        return wrapper;
    }

    @Override
    public void init()
    {
        super.init();
        ActionContainer layout = getLayout();

        if(item != null)
        {
            final String rawImage = item.getIconName();
            imageView.setImage(rawImage);

            textView.setText(item.getName());
            // In RecordAction mode, the widget receives its own press and handles it in
            // onButtonPressed.
            layout.setActionAndLabel(this, "PerformAction");
        }
        else
        {
            imageView.setImage(imageUrl);
            textView.setText(this.label);
            // In label mode, presses go straight to actionTarget under actionName and never reach
            // onButtonPressed.
            layout.setActionAndLabel(actionTarget, this.actionName);
        }

        // The long-press command is registered only if a listener is already set when init runs;
        // setLongPressListener does not change the layout.
        if (longPressListener != null)
        {
            layout.setLongPressActionCommand("LongPress");
        }
    }

    public RecordAction getItem()
    {
        return item;
    }

    public void setLongPressListener(LongPressListener longPressListener)
    {
        this.longPressListener = longPressListener;
    }
}
