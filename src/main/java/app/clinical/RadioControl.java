/*
 * Shows each option of a PairList as a check box in a vertical panel, with a hidden caption line
 * below it, and keeps one bound source property in step with those boxes. Each option has an
 * OptionState and a LabelledView at the same index as the option, so options, states and views
 * must stay parallel. A check box change reaches onFilterChanged. With single selection it first
 * unchecks the other options, then pushChoiceToSource saves getValue through the
 * SourcePropertyBinder. loadChoiceFromSource goes the other way: it sets every state from the
 * saved value and refreshes each view.
 */
package app.clinical;

import java.util.Collection;

/**
 * A list of labelled options, each with its own check box, bound to one source property. With
 * single selection the property holds the key of the checked option and checking one clears the
 * others; otherwise it holds the list of the checked keys. A mandatory control needs at least one
 * option checked to be valid.
 */
public class RadioControl<T> extends AbstractCompoundWidget implements HelperTextView, FilterChangeListener, Lockable
{
    /**
     * Holds the source object and property for the whole control and loads or saves its combined
     * value; each check box is bound to its own OptionState instead.
     */
    private SourcePropertyBinder adapter = new SourcePropertyBinder(this);
    private PairList<T> options = new PairList<T>();
    private boolean singleSelection = false;
    private boolean mandatory = false;
    private LayoutContainer optionsPanel = null;
    private StyledText helperText = null;
    /**
     * states.get(i) and views.get(i) belong to options.get(i); setOptions rebuilds both lists
     * together to keep that pairing.
     */
    private SmartList<OptionState> states = new SmartList<OptionState>();
    private SmartList<LabelledView> views = new SmartList<LabelledView>();

    /**
     * The checked state of one option, which the option's check box is bound to.
     */
    public static final class OptionState implements Marker
    {
        private boolean checked = false;

        public boolean getChecked()
        {
            return checked;
        }

        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }
    }

    public RadioControl(Screen screen)
    {
        super(screen);
        initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen)
    {
        LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        optionsPanel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        panel.addChild(optionsPanel);
        helperText = screen.createTextWithLines(0);
        helperText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        helperText.setVisible(false);
        panel.addChild(helperText);
        return panel;
    }

    /**
     * One check box per option, labelled with the option's value.
     */
    public void setOptions(PairList<T> options)
    {
        this.options = options;
        optionsPanel.removeAllChildren();
        // Fresh lists drop the old options' states, so the new check boxes start unchecked until
        // loadChoiceFromSource reads the saved value.
        states = new SmartList<OptionState>();
        views = new SmartList<LabelledView>();
        for (int i = 0; i < options.size(); i++)
        {
            OptionState state = new OptionState();
            LabelledView view = getScreen().createLabel(options.get(i).getValue());
            view.setSourceObject(state);
            view.setSourceProperty("Checked");
            // Registering this control means that toggling any check box calls onFilterChanged
            // with that view as the sender.
            view.addDataListener(this);
            optionsPanel.addChild(view);
            states.add(state);
            views.add(view);
        }
    }

    public void setChoices(PairList<T> options)
    {
        setOptions(options);
    }

    public void setRadio(boolean singleSelection)
    {
        // Set this before loading or saving, since it decides whether the property holds one key
        // or a list; changing it does not reload the boxes.
        this.singleSelection = singleSelection;
    }

    public void setSingleSelection(boolean singleSelection)
    {
        this.singleSelection = singleSelection;
    }

    /**
     * Inline options sit side by side rather than one under another.
     */
    public void setInline(boolean inline)
    {
        optionsPanel.setPxOrientation(inline ? LayoutContainer.Orientation.HORIZONTAL : LayoutContainer.Orientation.VERTICAL);
    }

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    /**
     * Unchecks every option and saves the empty choice.
     */
    public void clearSelection()
    {
        for (int i = 0; i < states.size(); i++)
        {
            states.get(i).setChecked(false);
            views.get(i).loadChoiceFromSource();
        }
        // With single selection this saves null; otherwise it saves an empty list.
        pushChoiceToSource();
    }

    @Override
    public void onFilterChanged(DataConnectComponent sender)
    {
        // Example: options A, B and C with B checked; checking C gives index 2, so B is unchecked,
        // its view is reloaded and C's key is saved. Unchecking an option only saves, so single
        // selection can end with nothing checked.
        int index = views.indexOf(sender);
        if (singleSelection && index > -1 && states.get(index).getChecked())
        {
            for (int i = 0; i < states.size(); i++)
            {
                if (i != index && states.get(i).getChecked())
                {
                    states.get(i).setChecked(false);
                    views.get(i).loadChoiceFromSource();
                }
            }
        }
        pushChoiceToSource();
    }

    /**
     * The key of the checked option, or null, with single selection; otherwise the checked keys.
     */
    private Object getValue()
    {
        SmartList<T> checked = new SmartList<T>();
        for (int i = 0; i < states.size(); i++)
        {
            if (states.get(i).getChecked())
            {
                checked.add(options.get(i).getKey());
            }
        }
        if (singleSelection)
        {
            // If more than one option is checked, the earliest in option order is the one saved.
            return checked.isEmpty() ? null : checked.get(0);
        }
        return checked;
    }

    @Override
    public void loadChoiceFromSource()
    {
        Object value = adapter.loadData();
        for (int i = 0; i < states.size(); i++)
        {
            T key = options.get(i).getKey();
            boolean checked;
            if (singleSelection)
            {
                checked = StringUtils.equalsNullSafe(key, value);
            }
            else
            {
                // A value that is not a Collection, null included, leaves every option unchecked
                // when more than one may be selected.
                checked = (value instanceof Collection) && ((Collection) value).contains(key);
            }
            states.get(i).setChecked(checked);
            views.get(i).loadChoiceFromSource();
        }
    }

    @Override
    public void pushChoiceToSource()
    {
        adapter.save(getValue());
    }

    @Override
    public boolean isLocked()
    {
        // True means the control passes: an optional control always does, and a mandatory one only
        // while some option is checked.
        if (!mandatory)
        {
            return true;
        }
        for (int i = 0; i < states.size(); i++)
        {
            if (states.get(i).getChecked())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A blank text hides the helper line.
     */
    @Override
    public void setHelperText(CharSequence text)
    {
        helperText.setTextOrHide(text);
    }

    @Override
    public void addDataListener(FilterChangeListener listener)
    {
        adapter.addListener(listener);
    }

    @Override
    public void removeDataListener(FilterChangeListener listener)
    {
        adapter.removeListener(listener);
    }

    @Override
    public short getComponentType()
    {
        return 0;
    }

    @Override
    public SourcePropertyBinder getDataConnectAdapter()
    {
        return adapter;
    }

    @Override
    public boolean getDataSaved()
    {
        // Every change is saved at once.
        return true;
    }

    @Override
    public Marker getSourceObject()
    {
        return adapter.getSourceObject();
    }

    @Override
    public String getSourceProperty()
    {
        return adapter.getSourceProperty();
    }

    @Override
    public void setSourceObject(Marker object)
    {
        adapter.setSourceObject(object);
    }

    @Override
    public void setSourceProperty(String propertyName)
    {
        adapter.setSourceProperty(propertyName);
    }
}
