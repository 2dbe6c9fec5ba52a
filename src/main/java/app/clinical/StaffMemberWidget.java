/*
 * Lets the user pick a StaffRole from a fixed, label-sorted list and binds the choice to a source
 * property. The field shows the name returned by getStaffMemberName, and tapping it opens the
 * platform list picker. A pick updates the chosen member, redraws the field, and saves the choice
 * through the binder.
 */
package app.clinical;

/**
 * A widget for choosing a staff member.
 *
 */
public final class StaffMemberWidget extends AbstractCompoundWidget implements Marker, DataConnectComponent {

    private final SourcePropertyBinder dataConnectAdapter = new SourcePropertyBinder(this);

    private String label = null;
    /**
     * Picker options built once in the constructor. When empty choices are allowed, the first
     * option has a null role and an empty label.
     */
    private SmartList<KeyValueItem<StaffRole, String>> staffOptions = null;

    private StaffRole staffMember = null;

    private TextInputField staffField = null;

    public StaffMemberWidget(Screen screen, String label, SmartList<StaffRole> staff, boolean allowEmpty) {
        super(screen);
        this.label = label;
        // The caller's list is sorted by label before the options are built, so the picker shows
        // the roles in label order.
        staff.sortBy(LabelledCode.BY_LABEL);
        staffOptions = KeyValueItem.fromItems(staff);
        if (allowEmpty) {
            // Choosing this option sets the member to null, and the field then shows an empty
            // name.
            staffOptions.add(0, new KeyValueItem<StaffRole, String>(null, ""));
        }
        initLayout();
    }

    private void showStaffSelector() {
        String title = Localizer.formatObjectInContext("Select {0}", "Parameter is the type of thing being selected (e.g. Staff Member)", label);
        // In the pick callback, the field is redrawn from the new choice before it is saved, so
        // the display updates even if the save has no listeners.
        AppFacade.getController().pickFromList(title, staffOptions, new Consumer<StaffRole>() {
            @Override
            public void accept(StaffRole response) {
                staffMember = response;
                staffField.loadChoiceFromSource();
                pushChoiceToSource();
            }
        });
    }

    @Override
    public void loadChoiceFromSource() {
        // Only the value is reloaded here; the field shows the new name the next time it reads
        // from this widget.
        staffMember = (StaffRole) dataConnectAdapter.loadData();
    }

    @Override
    public boolean onButtonPressed(String data) {
        if (data.equals("Select Staff Member")) {
            showStaffSelector();
            return true;
        }
        return super.onButtonPressed(data);
    }

    @Override
    public void removeDataListener(FilterChangeListener dataListener) {
        dataConnectAdapter.removeListener(dataListener);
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

    public StaffRole getStaffMember() {
        return staffMember;
    }

    /**
     * A null member gives an empty string, so the field never receives null.
     */
    public String getStaffMemberName() {
        if (staffMember == null) {
            return "";
        }
        return staffMember.getDisplayName();
    }

    @Override
    public void addDataListener(FilterChangeListener dataListener) {
        dataConnectAdapter.addListener(dataListener);
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        staffField = screen.createToggleWithHint(true, label);
        // The field reads the "StaffMemberName" property, which getStaffMemberName provides.
        staffField.setSourceProperty("StaffMemberName");
        staffField.setSourceObject(this);
        // This command must match the string checked in onButtonPressed, or a tap will not open
        // the picker.
        staffField.setActionCommand("Select Staff Member");
        panel.addChild(staffField);
        return panel;
    }

    @Override
    public void setSourceObject(Marker sourceObject) {
        dataConnectAdapter.setSourceObject(sourceObject);
    }

    @Override
    public void setSourceProperty(String property) {
        dataConnectAdapter.setSourceProperty(property);
    }

    public void setStaffMember(StaffRole staffMember) {
        this.staffMember = staffMember;
    }

    @Override
    public void pushChoiceToSource() {
        dataConnectAdapter.save(staffMember);
    }

    public void setStaffMemberName(String string) {

    }

    @Override
    public short getComponentType() {
        return 0;
    }

    @Override
    public boolean getDataSaved() {
        return true;
    }

}
