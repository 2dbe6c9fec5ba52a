/*
 * A form field that lets the user attach files from the camera, the image gallery or documents,
 * shows each attached file as a row, and mirrors the list into a bound source property.
 * createLayout builds three icon buttons, a container for the rows and a warning label.
 * onButtonPressed maps each button's command to a selection source and opens the controller's
 * selection dialog. Chosen files are appended to the list, the whole list is saved through the
 * SourcePropertyBinder, and the screen is asked to refresh. loadChoiceFromSource replaces the list
 * from the binder and redraws the rows. isLocked returns false and shows an error while no file is
 * attached.
 */
package app.clinical;

import app.clinical.IconWidget.IconColour;
import app.clinical.IconWidget.IconSize;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.StyledText.TextStyle;

public final class FileUploadPage extends AbstractCompoundWidget implements Marker, DataConnectComponent, Lockable, ErrorField {

    /**
     * Holds the bound source object and property, loads and saves the file list, and keeps the
     * data listeners. Several interface methods only forward to it.
     */
    private SourcePropertyBinder dataConnectAdapter = new SourcePropertyBinder(this);

    /**
     * Passed unchanged to the selection dialog. It stays -1 only until the constructor sets it.
     */
    private int holderId = -1;

    /**
     * The files attached to the form
     */
    private SmartList<SelectedFile> files = new SmartList<SelectedFile>();

    /**
     * The layout to add the attached file rows to
     */
    private LayoutContainer buttonRow = null;

    /**
     * Label for error messages
     */
    private StyledText errorLabel = null;

    public FileUploadPage(Screen screen, int holderId) {
        super(screen);

        this.holderId = holderId;

        initLayout();
    }

    private void addOption(Screen context, LayoutContainer panel, String icon, String actionCommand) {
        IconWidget button = context.createImageButton(icon, IconSize.MEDIUM_LARGE,
                IconColour.PRIMARY);
        button.setActionCommand(actionCommand);
        panel.addChild(button);
    }

    private void rebuildFileList() {

        // Clears every row first, so redrawing after a load does not duplicate files already
        // shown.
        this.buttonRow.removeAllChildren();

        for (int i = 0; i < SmartList.sizeOf(this.files); i++) {

            SelectedFile attachment = this.files.get(i);
            AttachedFileRow row = new AttachedFileRow(this.getScreen(), this, attachment);

            this.buttonRow.addChild(row);
        }
    }

    private void requestFile(SelectedFile.SelectSource source) {

        // Runs when the dialog returns files. It appends them to the current list, saves the whole
        // list to the source and then refreshes the screen.
        Consumer<SmartList<SelectedFile>> filesCallback = new Consumer<SmartList<SelectedFile>>() {

            @Override
            public void accept(SmartList<SelectedFile> selected) {

                FileUploadPage.this.files.addAllFrom(selected);
                FileUploadPage.this.pushChoiceToSource();
                FileUploadPage.this.getScreen().refreshPlatform();
            }
        };

        AppFacade.getController().showSelectionDialog(filesCallback, source, holderId, true);
    }

    @Override
    public void loadChoiceFromSource(){
        // Replaces the list with whatever the binder loads, using an unchecked cast to a file
        // list, then rebuilds every row from it.
        this.files = (SmartList<SelectedFile>) this.dataConnectAdapter.loadData();
        this.rebuildFileList();
    }

    @Override
    public boolean onButtonPressed(String action) {

        if (action.equals("TakePhoto")) {
            this.requestFile(SelectedFile.SelectSource.TAKE_PHOTO);
            return true;
        }

        if (action.equals("SelectImage")) {
            this.requestFile(SelectedFile.SelectSource.SELECT_IMAGE);
            return true;
        }

        if (action.equals("SelectDocument")) {
            this.requestFile(SelectedFile.SelectSource.SELECT_DOCUMENT);
            return true;
        }

        // Commands other than the three option buttons return false, leaving them for the caller.
        return false;
    }

    @Override
    public void addDataListener(FilterChangeListener listener) {
        this.dataConnectAdapter.addListener(listener);
    }

    @Override
    public SourcePropertyBinder getDataConnectAdapter() {
        return this.dataConnectAdapter;
    }

    @Override
    public CharSequence getError() {
        // Returns whatever setErrorText last put into the label.
        return this.errorLabel.getText();
    }

    @Override
    public Marker getSourceObject() {
        return this.dataConnectAdapter.getSourceObject();
    }

    @Override
    public String getSourceProperty() {
        return this.dataConnectAdapter.getSourceProperty();
    }

    @Override
    public void removeDataListener(FilterChangeListener listener) {
        this.dataConnectAdapter.removeListener(listener);
    }

    @Override
    protected ActionContainer createLayout(Screen context) {
        LayoutContainer container = context.createHorizontalPanel(Orientation.VERTICAL);
        LayoutContainer buttons = context.createHorizontalPanel(Orientation.HORIZONTAL);

        container.setPadding(Spacing.SMALL, Spacing.SMALL, Spacing.SMALL, Spacing.SMALL);

        this.addOption(context, buttons, "file_from_camera", "TakePhoto");
        this.addOption(context, buttons, "file_from_gallery", "SelectImage");
        this.addOption(context, buttons, "file_from_documents", "SelectDocument");

        container.addChild(buttons);

        this.buttonRow = context.createHorizontalPanel(Orientation.VERTICAL);
        container.addChild(this.buttonRow);

        this.errorLabel = context.createTextWithLines(0);
        this.errorLabel.setStyle(TextStyle.CAPTION_WARNING);
        container.addChild(this.errorLabel);

        return container;
    }

    @Override
    public void setErrorText(String text) {
        this.errorLabel.setTextOrHide(text);
    }

    @Override
    public void setSourceObject(Marker source) {
        this.dataConnectAdapter.setSourceObject(source);
    }

    @Override
    public void setSourceProperty(String source) {
        this.dataConnectAdapter.setSourceProperty(source);
    }

    @Override
    public void pushChoiceToSource() {
        // Saves the complete current list, not just the change, so the source receives the full
        // set after each add or remove.
        this.dataConnectAdapter.save(this.files);
    }

    /**
     * Removes the file by the list's own equality check, then saves and refreshes in the same way
     * as an add.
     */
    public void removeFile(SelectedFile attachment) {
        this.files.remove(attachment);
        this.pushChoiceToSource();
        this.getScreen().refreshPlatform();
    }

    @Override
    public short getComponentType() {
        return 0;
    }

    @Override
    public boolean getDataSaved() {
        return true;
    }

    @Override
    public boolean isLocked() {

        // A null or empty list fails the check and puts the translated message into the error
        // label. Only this failing branch changes the label.
        if (SmartList.isNullOrEmpty(this.files)) {

            this.setErrorText(Localizer.translateSimple("Select a file"));
            return false;
        }

        return true;
    }
}
