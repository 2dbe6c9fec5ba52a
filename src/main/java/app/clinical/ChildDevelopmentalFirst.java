/*
 * Keeps one patient entry made of a Milestone type code, an optional custom name and a photo blob
 * id, linked to an event. create marks a fresh instance as new, and createAndAdd also sets its
 * event and appends it to the patient's list, which is the same list getSiblingItems returns.
 * readFields and writeFields map the three fields to tag attributes, and substituteIds remaps the
 * photo id. Display text and images fall back from custom data to the Milestone found by the type
 * code. In the patient app a "View" action is posted, and isValidValue answers it by opening the
 * entry screen.
 */
package app.clinical;

import java.util.HashMap;

public class ChildDevelopmentalFirst extends AbstractEventLink implements NoteContent {

    public static final String TAG_NAME = "ChildDevelopmentalFirst";
    
    private static final String ATTRIBUTE_TYPE = "Type";
    private static final String ATTRIBUTE_CUSTOM_NAME = "CustomName";
    private static final String ATTRIBUTE_PHOTO_BLOB_ID = "PhotoBlobId";
    
    private int type = 0;
    private String customName = "";
    private String photoBlobId = "";
    
    public static ChildDevelopmentalFirst create() {
        ChildDevelopmentalFirst newOne = new ChildDevelopmentalFirst();
        newOne.markNew();
        return newOne;
    }
    
    public static ChildDevelopmentalFirst createAndAdd(Patient p, Event event) {
        ChildDevelopmentalFirst newOne = create();
        newOne.setEvent(event);
        p.getChildDevelopmentalFirst().add(newOne);
        return newOne;
    }
    
    /**
     * A null item has no photo, so the icon comes straight from the given Milestone. Otherwise the
     * item's own photo-or-icon logic decides.
     */
    public static void loadImage(ChildDevelopmentalFirst item, Milestone type, ImageTarget target) {
        if (item != null) {
            item.loadPhotoOrDefault(target);
        } else {
            target.setImage(type.getIconName());
        }
    }

    @Override
    public void acceptVisitor(PropertyNotifier visitor) {
        // The "View" action is offered only in the patient app. isValidValue handles it by
        // opening the entry screen.
        if (AppState.isPatientApp()) {
            visitor.post("View");
        }
    }

    @Override
    protected SmartList<? extends AbstractEventLink> getSiblingItems() {
        return getPatient().getChildDevelopmentalFirst();
    }

    @Override
    public boolean isNoteOnly() {
        return true;
    }

    @Override
    public boolean isValidValue(String id, Object params) {
        // "View" is the id posted by acceptVisitor. Any other id is left to the base class.
        if (id.equals("View")) {
            RecordEntryScreen.open(getTypeInfo(), this);
            return true;
        }
        return super.isValidValue(id, params);
    }

    @Override
    public void readFields(XmlTag tag) {
        // Missing attributes fall back to type 0 and empty strings, which matches the field
        // defaults. So a tag written by writeFields reads back the same.
        type = tag.getIntOr(ATTRIBUTE_TYPE, 0);
        customName = tag.getAttribute(ATTRIBUTE_CUSTOM_NAME, "");
        photoBlobId = tag.getAttribute(ATTRIBUTE_PHOTO_BLOB_ID, "");
    }
    
    @Override
    public void substituteIds(HashMap<String, String> substitutions) {
        super.substituteIds(substitutions);
        // The photo id is remapped as a "CachedData" id, so it keeps pointing at the same blob
        // when unique ids in the record are replaced.
        photoBlobId = ClinicalEntity.substituteUniqueId("CachedData", photoBlobId, substitutions);
    }

    @Override
    public short getIcon() {
        return 45;
    }
    
    @Override
    public /* @NotNull */ SmartList<String> getItems(Patient patient) {
        // Returns exactly one row: the display text wrapped in HTML tags.
        return SmartList.singleton(StringBuilders.toStringAndWipe(StringBuilders.newBuilder().append("<HTML>").append(getDisplayText()).append("</HTML>")));
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new ChildDevelopmentalFirst();
    }

    @Override
    public void writeFields(/* out */ XmlTag tag, boolean synchronizing) {
        tag.setInt(ATTRIBUTE_TYPE, type);
        tag.setAttribute(ATTRIBUTE_CUSTOM_NAME, customName);
        tag.setAttribute(ATTRIBUTE_PHOTO_BLOB_ID, photoBlobId);
    }
    
    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient patient) {
        SmartList<SmartList<String>> out = new SmartList<SmartList<String>>();
        // The note becomes one nested row only when it is not blank. Otherwise the list comes back
        // empty rather than null.
        String text = getNoteText();
        if (!StringUtils.isBlank(text)) {
            out.add(SmartList.singleton(text));
        }
        return out;
    }

    public int getType() {
        return type;
    }

    public Milestone getTypeInfo() {
        return Milestone.findByCode(type);
    }

    public String getCustomName() {
        return customName;
    }

    public String getPhotoBlobId() {
        return photoBlobId;
    }

    public String getDisplayText() {
        // The custom name is used only when the Milestone found for the stored type code reports
        // itself as custom. Every other type shows the Milestone title.
        if (usesCustomName()) {
            return customName;
        }
        return getTypeInfo().getTitle();
    }

    /**
     * Records in the log that an existing entry was opened for viewing.
     */
    public void markViewed() {
        Logger.log("Viewed developmental first " + getUniqueId());
    }

    public boolean usesCustomName() {
        return getTypeInfo().isCustom();
    }

    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setPhotoBlobId(String photoBlobId) {
        this.photoBlobId = photoBlobId;
    }
  
    public void setType(int type) {
        this.type = type;
    }
    
    @Override
    public /* @NotNull */ String getTagName() {
        return TAG_NAME;
    }
    
    public void loadPhotoOrDefault(ImageTarget target) {
        // A blank photo id, including the empty default, means no photo was stored. In that case
        // the Milestone icon for the type is set directly.
        if (!StringUtils.isBlank(photoBlobId)) {
            // The blob id goes to the log only in coder mode.
            if (AppState.isCoderMode()) {
                Logger.log("Getting blob " + photoBlobId + " for ChildDevelopmentFirst " + getUniqueId());
            }
            // UserImageLoadJob receives the blob id, the target and the "placeholder_image" name.
            UserImageLoadJob.loadImage(photoBlobId, target, "placeholder_image");
        } else {
            target.setImage(getTypeInfo().getIconName());
        }
    }
}
