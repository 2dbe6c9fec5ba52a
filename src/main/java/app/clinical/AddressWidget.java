/*
 * Edits an AddressDetails value through a tappable field that shows the address's multi-line text.
 * Tapping the field opens AddressFieldScreen, whose AddressForm is bound to this widget's
 * "Address" property. Each time that screen's canRefresh is called, the edited address is saved
 * through the binder and the field is redrawn. Loading and saving against the widget's own source
 * object and property go through SourcePropertyBinder.
 */
package app.clinical;

/**
 * A class to contain an address field
 *
 */
public class AddressWidget extends AbstractCompoundWidget implements DataConnectComponent, Marker {

    /**
     * Binder that reads and writes the address on whatever source object and property this widget
     * is given.
     */
    private SourcePropertyBinder dataConnectAdapter = new SourcePropertyBinder(this);

    private String label = "";
    private AddressDetails address = new AddressDetails();

    /**
     * Assigned in createLayout. This initialiser runs before the constructor body calls
     * initLayout, so it does not overwrite the assigned field.
     */
    private TextInputField addressField = null;

    public AddressWidget(Screen screen, String label) {
        super(screen);
        // The label is translated once here and is reused both as the field hint and as the edit
        // screen's title.
        this.label = Localizer.translateSimple(label);
        initLayout();
    }

    @Override
    public void loadChoiceFromSource() {
        address = (AddressDetails) dataConnectAdapter.loadData();
        // The field is bound to "AddressDesc", so refreshing it after the load shows the newly
        // loaded address's multi-line text.
        addressField.loadChoiceFromSource();
    }

    @Override
    public boolean onButtonPressed(String data) {
        // Uses a prefix match because setSourceProperty changes the command to
        // "AddressFieldTapped[property]", and both forms must open the editor.
        if (data.startsWith("AddressFieldTapped")) {
            ScreenRouter.openScreen(new AddressFieldScreen(this));
            return true;
        }
        return super.onButtonPressed(data);
    }

    @Override
    public void removeDataListener(FilterChangeListener dataListener) {
        dataConnectAdapter.removeListener(dataListener);
    }

    public AddressDetails getAddress() {
        return address;
    }

    public String getAddressDesc() {
        return address.getMultiLine();
    }

    @Override
    public SourcePropertyBinder getDataConnectAdapter() {
        return dataConnectAdapter;
    }

    @Override
    public Marker getSourceObject() {
        return dataConnectAdapter.getSourceObject();
    }

    @Override
    public String getSourceProperty() {
        return dataConnectAdapter.getSourceProperty();
    }

    @Override
    public void addDataListener(FilterChangeListener dataListener) {
        dataConnectAdapter.addListener(dataListener);
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        addressField = panel.addChild(screen.createToggleWithHint(true, label));
        addressField.setActionCommand("AddressFieldTapped");
        addressField.setSourceObject(this);
        addressField.setSourceProperty("AddressDesc");
        return panel;
    }

    public void setAddress(AddressDetails address) {
        this.address = address;
    }

    public void setAddressDesc(String addressDesc) {

    }

    @Override
    public void setSourceObject(Marker sourceObject) {
        dataConnectAdapter.setSourceObject(sourceObject);
    }

    @Override
    public void setSourceProperty(String property) {
        dataConnectAdapter.setSourceProperty(property);
        // Appends the property to the tap command so each bound instance sends a distinct command
        // that still matches the prefix check in onButtonPressed.
        addressField.setActionCommand("AddressFieldTapped[" + property + "]");
    }

    @Override
    public void pushChoiceToSource() {
        dataConnectAdapter.save(address);
        // Redraws the field after saving so the description reflects the address that was just
        // stored.
        addressField.loadChoiceFromSource();
    }

    @Override
    public short getComponentType() {
        return 0;
    }

    @Override
    public boolean getDataSaved() {
        return true;
    }

    static class AddressFieldScreen extends Screen {

        private AddressWidget owner = null;

        public AddressFieldScreen(AddressWidget owner) {
            super();
            setTitle(owner.label);
            this.owner = owner;
        }

        @Override
        public boolean canRefresh() {
            // Pushes the current address back to the source every time a refresh is checked, and
            // always allows the refresh.
            owner.pushChoiceToSource();
            return true;
        }

        @Override
        protected ViewItem createLayout() {
            AddressForm layout = new AddressForm(this);
            layout.setSourceObject(owner);
            // Binds the form to the owner's "Address" property, so the form works directly on the
            // owner's AddressDetails through getAddress and setAddress.
            layout.setSourceProperty("Address");
            return layout;
        }
    }

}
