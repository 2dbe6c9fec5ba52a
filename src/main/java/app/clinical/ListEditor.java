/*
 * Keeps a list of chosen keys in step with a bound source property and shows one deletable row per
 * key. loadChoiceFromSource replaces the list from the binder and redraws the rows. An ADD press
 * offers only the choices not yet chosen, sorted by label; the picked key is appended, pushed back
 * through the binder and the rows are redrawn. A Delete_ press removes by index and does the same
 * push and redraw.
 */
package app.clinical;

/***
 * Edits a list of items, chosen from a set of labelled choices, bound to a source property.
 *
 * Each chosen item is shown as a row which can be deleted; new items are added via the "ADD" button.
 *
 */
public class ListEditor<T> extends AbstractCompoundWidget implements ViewItem, DataConnectComponent {


    /**
     * Every source read, write and listener call goes through this binder, which is built for this
     * widget.
     */
    private SourcePropertyBinder adapter = new SourcePropertyBinder(this);
    private String label = null;
    private PairList<T> source = null;
    /**
     * Holds the keys of the chosen items. It is empty if the bound source yields null.
     */
    private SmartList<T> values = new SmartList<T>();
    private LayoutContainer topLayout = null;
    /**
     * Holds one row per chosen key. Only createLayout sets it, so refreshRows needs the layout
     * built first.
     */
    private LayoutContainer buttonLayout = null;


    public ListEditor(Screen parent, String label, PairList<T> choices) {
        super(parent);

        this.label = label;
        this.source = choices;

        initLayout();
    }


    /**
     * Filters the choices down to keys not yet in values, keeping source order; e.g. choices A, B,
     * C with values [B] give A, C. The filter runs on each ADD press, so the picker never offers a
     * key that is already chosen.
     */
    private PairList<T> getAvailableItems() {
        PairList<T> result = new PairList<T>();

        for (int i = 0; i < source.size(); i++) {
            KeyValueItem<T, String> item = source.get(i);
            T key = item.getKey();

            if (!values.contains(key)) {
                result.add(item);
            }
        }

        return result;
    }


    /**
     * Rebuilds every row from scratch, so each row's position always equals its index in values
     * after an add, delete or reload.
     */
    private void refreshRows() {
        buttonLayout.removeAllChildren();

        for (int i = 0; i < values.size(); i++) {
            T id = values.get(i);
            // The row shows the label the choices give for this key, not the key itself.
            String label = source.labelFor(id);

            TextControl control = getScreen().createInput();
            control.setText(label);
            // Row i carries Delete_i, the form onButtonPressed parses back to a list index.
            control.setValueText("Delete_" + i);
            buttonLayout.addChild(control);
        }
    }


    @Override
    public void loadChoiceFromSource() {
        // Unchecked cast. When the source returns null, an empty list is used and the rows are
        // cleared.
        SmartList<T> loaded = (SmartList<T>)adapter.loadData();
        values = loaded != null ? loaded : new SmartList<T>();

        refreshRows();
    }


    @Override
    public boolean onButtonPressed(String buttonId) {
        if (buttonId.equals("ADD")) {
            final PairList<T> items = getAvailableItems();
            items.sortBy(LabelledCode.BY_LABEL);

            // The callback reads the values field when it runs, so it appends to whatever list is
            // current then, which may be one reloaded after the picker opened.
            AppFacade.getController().pickFromList(label, items, new Consumer<T>() {
                @Override
                public void accept(T value) {
                    values.add(value);
                    pushChoiceToSource();
                    refreshRows();
                }
            });

            return true;

        } else if (buttonId.startsWith("Delete_")) {
            // Seven is the length of the Delete_ prefix; e.g. Delete_2 gives index 2 and removes
            // the third row. The index is valid only against the list as the last refreshRows drew
            // it.
            int index = Integer.parseInt(buttonId.substring(7));

            values.remove(index);
            pushChoiceToSource();
            refreshRows();

            return true;
        }

        // Any other button id is left unhandled for the caller.
        return false;
    }


    @Override
    public void removeDataListener(FilterChangeListener listener) {
        adapter.removeListener(listener);
    }


    @Override
    public SourcePropertyBinder getDataConnectAdapter() {
        return adapter;
    }


    @Override
    public Marker getSourceObject() {
        return adapter.getSourceObject();
    }


    @Override
    public String getSourceProperty() {
        return adapter.getSourceProperty();
    }


    @Override
    public void addDataListener(FilterChangeListener listener) {
        adapter.addListener(listener);
    }


    @Override
    protected ActionContainer createLayout(Screen parent) {
        LayoutContainer.Orientation orientation = LayoutContainer.Orientation.VERTICAL;
        topLayout = parent.createHorizontalPanel(orientation);

        StyledText label = parent.createBodyLabel(this.label);
        LayoutContainer header = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);

        header.addChild(label);

        IconWidget addButton = parent.createImageButton("plus_no_outline", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY);
        addButton.setOnAction("ADD", this);
        header.addChild(addButton);
        header.setEndGap(Spacing.TINY);
        topLayout.addAligned(header, LayoutContainer.Alignment.END);

        buttonLayout = parent.createHorizontalPanel(orientation);
        topLayout.addChild(buttonLayout);

        return topLayout;
    }


    @Override
    public void init() {
        super.init();
    }


    @Override
    public void uninit() {
        super.uninit();
    }


    @Override
    public void setSourceObject(Marker object) {
        adapter.setSourceObject(object);
    }


    @Override
    public void setSourceProperty(String propertyName) {
        adapter.setSourceProperty(propertyName);
    }


    @Override
    public void pushChoiceToSource() {
        SmartList<T> push = values;

        // Passes the live values list itself to the binder after every add or delete.
        adapter.save(push);
    }


    @Override
    public short getComponentType() {
        return 0;
    }


    @Override
    public boolean getDataSaved() {
        // Always saved when the value changes.
        return true;
    }


}
