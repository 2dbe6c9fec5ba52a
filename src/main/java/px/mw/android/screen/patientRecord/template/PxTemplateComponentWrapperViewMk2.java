package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxImageView;

import tpp.Analytics;
import tpp.AttrReader;
import tpp.DataSource;
import tpp.ItemList;
import tpp.NotesDialog;
import tpp.NotesDialogListener;
import tpp.StringUtils;
import tpp.UserAlerts;

/**
 * <p>
 * Wraps a template component, adding a label, a notes button and a panel of validation and information messages
 * shown beneath the component.
 * </p>
 */
public final class PxTemplateComponentWrapperViewMk2 extends ConstraintLayout implements DataSource, NotesDialogListener {

    /**
     * the child component, if one has been inflated
     */
    private PxTemplateComponent templateComponent = null;

    /**
     * a list of the error messages that have been encountered from the last validation
     */
    public ItemList<String> validationMessages = new ItemList<>();

    /**
     * a list of information messages shown beneath the validation messages.
     */
    public ItemList<String> informationMessages = new ItemList<>();

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes that were
     * specified in the XML file. This version uses a default style of 0,
     * so the only attribute values applied are those in the Context's Theme and the given AttributeSet.
     * The method onFinishInflate() will be called after all children have been added.
     *
     * @param context the Context the view is running in, through which it can access the current theme,
     *                resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public PxTemplateComponentWrapperViewMk2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Refresh the component label and the notes button
     */
    public void refreshViews(){
        //set the component label
        updateComponentLabel();

        //set the notes button
        enableNotesButton();
    }

    private void enableNotesButton() {
        updateNotesButton(true);
    }

    /**
     * Update the notes button to the one specified by the child component and set its enablement to the desired
     * state.
     * @param enable true if the notes button should be enabled; notes are cleared otherwise.
     */
    public void updateNotesButton(boolean enable) {
        // templateComponent is set only by inflateComponent, so that must run before any notes,
        // label or validation method is called.
        PxImageView componentNotesButton = templateComponent.getNotesButton();
        PxImageView notesButton = (PxImageView) findViewById(R.id.pxtemplatecomponentwrapperviewmk2_notesbutton);

        // If the child component supplies its own notes button, the wrapper's button is hidden and
        // the child's button is bound instead. Only one of the two is ever wired up.
        if (componentNotesButton == null) {
            bindNotesButton(notesButton, enable);
        } else {
            notesButton.setVisibility(GONE);
            bindNotesButton(componentNotesButton, enable);
        }
    }

    private void bindNotesButton(PxImageView notesButton, boolean enable) {
        // Visibility follows allowsNotes. The click listener is attached whether or not the button
        // is shown.
        AttrReader.applyVisibility(notesButton, templateComponent.allowsNotes());
        notesButton.setEnabled(enable);
        // Disabling the button throws away any notes already entered. They are not kept for when
        // the button is enabled again.
        if (!enable) {
            setNotes("");
        }

        notesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                showNotesDialog();
            }
        });
    }

    /**
     * Update the component label for this component
     */
    private void updateComponentLabel() {
        PxTextView componentDescriptionView = (PxTextView) findViewById(R.id.pxtemplatecomponentwrapperviewmk2_componentlabel);
        String componentDescription = "";

        // Only component type 2 gets a label. Every other type passes an empty description, e.g.
        // the display-only views, which return 0.
        if (templateComponent.getComponentType() == 2) {
            componentDescription = (templateComponent.getComponentDescription());
            if (templateComponent.isMandatory()) {
                // A trailing " *" marks mandatory components, e.g. "Weight" becomes "Weight *".
                componentDescription += " *";
            }
        }
        componentDescriptionView.setTextOrHide(componentDescription);
    }

    /**
     * Updates the validation error and validation information panels. If the {@link #validationMessages} collection and/or
     * {@link #informationMessages} collection has items in it, the panel will be set to VISIBLE and the messages will be shown to the user, else the
     * panel will be set to GONE.
     */
    private void updateValidationPanel() {
        Resources resources = getResources();
        int validatedColor = resources.getColor(R.color.white);
        int errorColor = resources.getColor(R.color.pxtemplatecomponentwrapperviewmk2_validation_error);
        // Only validation errors turn the background to the error colour. Information messages on
        // their own leave it white.
        boolean showErrorPanel = !ItemList.isNullOrEmpty(validationMessages);
        setBackgroundColor(showErrorPanel ? errorColor : validatedColor);

        // The panel is shown if either list has entries, even when the background stays white.
        showErrorPanel = !(ItemList.isNullOrEmpty(validationMessages) && ItemList.isNullOrEmpty(informationMessages));

        final View validationErrorPanel = findViewById(R.id.pxtemplatecomponentwrapperviewmk2_validationerrorpanel);
        if (showErrorPanel) {
            // The panel starts as a ViewStub, and a stub can be inflated only once. Later calls
            // find the inflated panel and use it directly.
            final View inflatedValidationErrorPanel = validationErrorPanel instanceof ViewStub ? ((ViewStub)validationErrorPanel).inflate() : validationErrorPanel;

            inflatedValidationErrorPanel.setVisibility(VISIBLE);

            final LinearLayout panelAsLinearLayout = (LinearLayout) inflatedValidationErrorPanel;
            // Old message views are removed first so that repeated validation does not stack
            // duplicate messages.
            panelAsLinearLayout.removeAllViewsInLayout();

            // Errors are added before information messages, so errors always appear at the top of
            // the panel.
            addMessageViews(panelAsLinearLayout, validationMessages, R.color.error_color);
            addMessageViews(panelAsLinearLayout, informationMessages, R.color.md_black_1000);
        } else if (!(validationErrorPanel instanceof ViewStub)) {
            validationErrorPanel.setVisibility(GONE);
        }
    }

    private void addMessageViews(final LinearLayout panel, final ItemList<String> messages, @ColorRes final int textColor) {
        Context context = getContext();
        int messagesSize = messages.size();
        for(int messageIdx = 0; messageIdx < messagesSize; messageIdx++){
            String message = messages.get(messageIdx);
            PxTextView messageView = new PxTextView(context);
            messageView.setText(message);
            TextViewCompat.setTextAppearance(messageView, R.style.TextAppearance_AppCompat_Caption);
            // textColor is a colour resource id, resolved to a colour here, not a colour value.
            messageView.setTextColor(ContextCompat.getColor(getContext(), textColor));
            panel.addView(messageView);
        }
    }

    /**
     * Show the notes dialog to the user
     */
    public void showNotesDialog() {
        final String initialText = getNotes();

        templateComponent.getComponentType();
        final String title = templateComponent.getComponentDescription();

        NotesDialog.show(DIALOG_TAG_NOTES, title, initialText, this, R.string.pxnotesdialog_notes);
    }

    @NonNull
    /** {@inheritDoc} */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle savedState = new Bundle();
        // These keys must match the ones read in onRestoreInstanceState. The component's state
        // travels inside this bundle because hierarchy dispatch stops at this view.
        savedState.putParcelable(BUNDLE_THIS, super.onSaveInstanceState());
        savedState.putParcelable(BUNDLE_COMPONENT, templateComponent.onSaveInstanceState());
        // The messages are saved so the panel can be rebuilt on restore without running validation
        // again.
        savedState.putStringArrayList(BUNDLE_VALIDATION_MESSAGES, validationMessages);
        savedState.putStringArrayList(BUNDLE_INFORMATION_MESSAGES, informationMessages);
        return savedState;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle savedState = (Bundle) state;
            super.onRestoreInstanceState(savedState.getParcelable(BUNDLE_THIS));
            // The component is restored from this bundle, because dispatchThawSelfOnly does not
            // reach child views.
            templateComponent.onRestoreInstanceState(savedState.getParcelable(BUNDLE_COMPONENT));

            //restore the validation and information messages
            validationMessages = new ItemList<>(savedState.getStringArrayList(BUNDLE_VALIDATION_MESSAGES));
            informationMessages = new ItemList<>(savedState.getStringArrayList(BUNDLE_INFORMATION_MESSAGES));
            // The panel is rebuilt from the restored lists, which re-inflates the stub if messages
            // were showing.
            updateValidationPanel();
            return;
        }

        // State that is not a Bundle was not produced by onSaveInstanceState here, so it goes
        // straight to the superclass.
        super.onRestoreInstanceState(state);
    }

    /**
     * Bundle keys.
     */
    private static final String BUNDLE_THIS = "px.mw.android.template_component_wrapper_mk2.bundle";
    private static final String BUNDLE_COMPONENT = "px.mw.android.template_component_wrapper_mk2.component";
    private static final String BUNDLE_VALIDATION_MESSAGES = "px.mw.android.template_component_wrapper_mk2.bundle_validation_messages";
    private static final String BUNDLE_INFORMATION_MESSAGES = "px.mw.android.template_component_wrapper_mk2.bundle_information_messages";

    /** Dialog tag for notes. */
    private static final String DIALOG_TAG_NOTES = "px.mw.android.template_component_wrapper_mk2.notes_dialog";

    @Override
    protected void dispatchSaveInstanceState(final SparseArray<Parcelable> container) {
        //only this view is frozen; the component's state is saved through this view's own bundle
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> container) {
        // This must mirror dispatchSaveInstanceState. Thawing the children as well would look for
        // state that was never frozen for them.
        super.dispatchThawSelfOnly(container);
    }

    /**
     * Inflate the desired component, returning the domain object.
     *
     * @param layout the layout resource of the component
     * @return the inflated component
     */
    public PxTemplateComponent inflateComponent(final int layout) {
        // A ViewStub inflates only once, so this is called once per wrapper. The layout's root
        // must be a PxTemplateComponent, or the cast fails.
        ViewStub stub = (ViewStub) findViewById(R.id.pxtemplatecomponentwrapperviewmk2_component);
        stub.setLayoutResource(layout);
        templateComponent = (PxTemplateComponent) stub.inflate();
        return templateComponent;
    }

    /**
     * Validate the component domain object.
     *
     * @return true if there are no validation errors
     */
    public boolean validate() {
        // Previous errors are discarded. Information messages are kept unless this run finds new
        // errors.
        validationMessages.clear();

        ItemList<String> errors = getValidationErrors();
        if (errors != null) {
            String componentDescription = templateComponent.getComponentDescription();
            for (int i = 0; i < errors.size(); i++) {
                String error = errors.get(i);

                // Each error is prefixed with the component description, e.g. "Weight: " followed
                // by the error text.
                validationMessages.add(componentDescription + ": " + error);
            }
        }

        // Errors replace any information messages that were showing.
        if (!ItemList.isNullOrEmpty(validationMessages)) {
            informationMessages.clear();
        }

        updateValidationPanel();

        return ItemList.isNullOrEmpty(validationMessages);
    }

    private ItemList<String> getValidationErrors() {
        ItemList<String> errors;
        Context context = getContext();

        // With a value present, the notes length is checked first. The component's own validation
        // runs only when the notes pass: 6000 characters is accepted, 6001 is rejected.
        if (templateComponent.hasValue()) {
            String notes = getNotes();
            // notes longer than 6000 characters are rejected
            if (!StringUtils.isNullOrEmpty(notes) && notes.length() > 6000) {
                errors = ItemList.of(context
                        .getString(R.string.pxspatientrecordtemplateentryfragment_notesrecordedtoolong));
            } else {
                errors = templateComponent.collectValidationErrors();
            }
        } else if (templateComponent.isMandatory()){
            if (!templateComponent.isEnabled()) {
                //it's not enabled so it won't be validated
                errors = null;
            } else {
                errors = ItemList.of(context
                        .getString(R.string.pxspatientrecordtemplateentryfragment_mandatory_error));
            }
        } else {
            //notes are allowed but the component has no value
            if (templateComponent.allowsNotes() && !StringUtils.isBlank(getNotes())) {
                //notes without a value won't be saved
                errors = ItemList.of(context
                        .getString(
                                R.string.pxspatientrecordtemplateentryfragment_notesrecordedwontbesaved));
            } else {
                errors = null;
            }
        }
        return errors;
    }

    /**
     * Deliver the dialog result back, storing the result appropriately
     *
     * @param tag            The tag of the dialog that was invoked to return the result.
     * @param resultCode     The result code of the dialog that was invoked to return the result.
     * @param enteredMessage The message entered into the dialog.
     */
    @Override
    public void onDialogResult(final String tag, int resultCode, final String enteredMessage) {
        if (tag.equals(DIALOG_TAG_NOTES)) {
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                setNotes(enteredMessage);
                // Re-binding the button after saving notes keeps it enabled with a fresh click
                // listener.
                enableNotesButton();
            }
        } else {
            // A result with an unknown tag is reported and dropped. No notes are stored for it.
            Analytics.reportError("Unknown dialog tag '" + tag + "', response " + resultCode
                    + ", notes '" + enteredMessage + "'");
        }
    }

    /**
     * Check that this view is still attached so that a dialog result can be stored
     *
     * @return true if it's probably ok to continue
     */
    @Override
    public boolean canAcceptDialogResult() {
        // When the view has been detached, the dialog result is refused and the user is told the
        // notes were not saved.
        if (!isAttachedToWindow()) {
            UserAlerts
                    .showError(getContext().getString(R.string.pxtemplatecomponentwrapperviewmk2_notes_havent_been_saved));
            return false;
        } else {
            return true;
        }
    }

    public String getNotes() {
        return templateComponent.getNotes();
    }

    public void setNotes(final String notes) {
        templateComponent.setNotes(notes);
    }

    public PxTemplateComponent getTemplateComponent() {
        return templateComponent;
    }

    public void setValidationMessages(final ItemList<String> validationMessages) {
        // The list reference itself is replaced. validate later clears and fills whichever list is
        // held at that time.
        this.validationMessages = validationMessages;
    }

    public ItemList<String> getValidationMessages() {
        return validationMessages;
    }

    public ItemList<String> getInformationMessages() {
        return informationMessages;
    }

    public void setInformationMessages(final ItemList<String> informationMessages) {
        this.informationMessages = informationMessages;
    }
}
