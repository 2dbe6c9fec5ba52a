package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.HashMap;

/**
 * Provides a base abstract implementation which the standard clinical entities extend.
 *
 */
public abstract class ClinicalEntity implements EntityNameProvider, LookupConstants
{
    /** Maps original unique IDs to their replacement unique IDs. */
    private static final MultiValueMap<String, String> originalIds = new MultiValueMap<String, String>();

    /** Extracts UniqueId from items. */
    public static final KeyExtractor<String, ClinicalEntity> uniqueIdExtractor = new KeyExtractor<String, ClinicalEntity>()
    {
        @Override
        public String keyOf (ClinicalEntity t)
        {
            return t.getUniqueId();
        }
    };

    /** Extracts InsertMode from items. */
    public static final KeyExtractor<Boolean, ClinicalEntity> insertModeExtractor = new KeyExtractor<Boolean, ClinicalEntity>()
    {
        @Override
        public Boolean keyOf (ClinicalEntity t)
        {
            return t.getInsertMode();
        }
    };

    /*************************************************/
    /** Persistent members                          **/
    /*************************************************/

    // This is either an integer formatted as a string, or "UNSAVED_..." or the Emis ID.
    private String uniqueId = null;

    /** Has this entity been modified or newly created in the app? */
    private boolean dirty = false;

    /** If set, indicates that this entity has been successfully saved to underlying system. */
    private boolean saved = true;

    /** If we are a local duplicate of a pre-existing local entity, this is the unique ID of the original entity. */
    private String originalUniqueId = null;


    /*************************************************/
    /** Class methods                               **/
    /*************************************************/

    /** Return map of entity rows by their UniqueIDs.
     *
     * @param entities Entities
     * @param <T> EntityRecord subclass
     * @return {@link app.clinical.MultiValueMap} keyed by UniqueID.
     */
    public static <T extends ClinicalEntity> MultiValueMap<String, T> keyByUniqueId (SmartList<T> entities)
    {
        // The map is multi-valued, so entities sharing an ID are all kept.
        return MultiValueMap.indexBy(entities, uniqueIdExtractor);
    }

    /*************************************************/
    /** Static 'declarative' methods                **/
    /*************************************************/

    /** Return the XML tag name of this entity.
     * @return read-only name of the entity */
    public abstract String getTagName ();

    /** Clear the original id cache. */
    public static void clearOriginalIds ()
    {
        // The map is static and shared by every entity type.
        originalIds.clear();
    }

    /** Create new empty instance of this entity class. We do not pre-set any mandatory values at this point.
     * @param <T> Subclass
     * @return a new empty instance */
    public abstract <T extends ClinicalEntity> T newEmptyInstance ();

    /*************************************************/
    /** Methods to override in subclasses           **/
    /*************************************************/

    /** Refresh the entity. Does nothing by default. */
    public void refresh ()
    {
    }

    /** Write the entity's own fields to XML.
     * @param xml XML tag to write to
     * @param forSave add attributes showing it is to be saved, add SaveType Attribute */
    public abstract void writeFields (XmlTag xml, boolean forSave);

    /**
     * Load the entity's own fields from XML.
     *
     * Do not call directly - call processXml rather
     * @param xml XML tag to load from
     */
    public abstract void readFields (XmlTag xml);

    /** Whether newly generated unique IDs are logged for this entity type.
     * @return true unless overridden
     */
    public boolean isCachedById ()
    {
        return true;
    }

    /*************************************************/
    /** Local methods                               **/
    /*************************************************/

    /** Write attributes common to an entity and delete record.
     * @param forSave whether to output in save (update) format, or in instruction-to-send format */
    @AutoreleasePool
    private void writeRecord (XmlTag xml, boolean forSave)
    {
        LogonState l = DateTime.getLogonState();
        if (forSave && (l != null) && (!l.isReadOnly()))
            Logger.logWarning("Trying to send an entity to the server but I haven't cached the server time. Won't be able to adjust incorrect dates");

        // Date metadata is written only in send format, not in save format.
        xml.setWriteDateMeta(!forSave);
        xml.setNormalizeTime(true);

        // An entity with a null ID writes neither UniqueId nor SaveType.
        if (uniqueId != null) {
            xml.setAttribute("UniqueId", getUniqueId());

            if (forSave)
                xml.setAttribute("SaveType", getInsertMode() ? "New" : "Modified");
        }

        // Dirty is written only in send format. That lets processXml, and so copyEntity, carry the
        // flag over.
        if (!forSave)
            xml.setYesFlag("Dirty", dirty);

        // Save fields, regardless:
        writeFields(xml, forSave);
    }

    /** Store any original ID we have in this entity for later substitution.
     * @param entity saved entity */
    public static void recordOriginalId (ClinicalEntity entity)
    {
        // Only ClinicalTask entities are recorded. The key is the original ID and the value is the
        // entity's current ID.
        if (entity instanceof ClinicalTask) {
            String originalId = entity.getOriginalUniqueId();
            String uniqueId = entity.getUniqueId();
            originalIds.put(originalId, uniqueId);
        }
    }

    /** Return a substituted uniqueId, if available.
     * @param xmlTag tag name of the entity
     * @param uniqueId key to check for substitution
     * @return the substituted unique ID */
    public static String substituteUniqueId (String xmlTag,
                                              String uniqueId,
                                              HashMap<String, String> changedIds)
    {
        return PxIdentifier.resolveMapped(xmlTag, uniqueId, changedIds);
    }

    /** Is this a case where ID has valid, new entity value unset?
     * @param uniqueId ID to check
     * @return whether the ID is unset and needs to be assigned by the server
     */
    public static boolean isUniqueIdUnset (String uniqueId)
    {
        // Null, empty, or the all-'f' marker string all count as unset.
        return (StringUtils.isNullOrEmpty(uniqueId)) || (uniqueId.equals("ffffffffffffffff"));
    }

    /** Print all our objects into log file.
     * @param actionName Name of operation
     * @param entities The entities */
    public static void dumpEntities (String actionName, SmartList<? extends ClinicalEntity> entities)
    {
        // A null list logs a count of 0 and dumps nothing.
        int count = SmartList.sizeOrZero(entities);
        Logger.log("Dumping " + count + " entities - " + actionName + ":");

        for (int index = 0; index < count; index++)
            Logger.logInfo(entities.get(index).toSendRecord().getPathOf());
    }

    /** Look up the ID recorded against this entity's unique ID.
     *
     * @param entity search key
     * @return the recorded ID, or null if none */
    public static String findOriginalUniqueId (ClinicalEntity entity)
    {
        String uniqueId = entity.getUniqueId();
        // Looks up the map by the entity's current ID, so it only finds something when that ID was
        // itself recorded as an original ID.
        return originalIds.get(uniqueId);
    }

    /** Return the entities whose unique IDs are in the given list.
     * @param uniqueIds  Unique IDs
     * @param entities The entities
     * @param <T> The <T> Type of items
     * @return items with the specified unique IDs
     */
    public static <T extends ClinicalEntity> SmartList<T> filterByUniqueIds (SmartList<String> uniqueIds,
                                                                             SmartList<T> entities)
    {
        SmartList<T> rc = new SmartList<T>();

        for (int index = 0, count = entities.size(); index < count; index++) {
            ClinicalEntity entity = entities.get(index);

            if (uniqueIds.contains(entity.getUniqueId()))
                rc.add((T) entity);
        }

        return rc;
    }

    /** Find an entity by a uniqueId which *might* point at its original <i>or</i> a destination-specific ID.
     * @param finder id to search for
     * @param entities The entities
     * @param <T> The <T> Type of items
     * @return the entity when found, null otherwise
     */
    public static <T extends ClinicalEntity> T findByUniqueId (String finder, SmartList<T> entities)
    {
        // If finder is a recorded original ID, the ID recorded against it is searched for instead;
        // otherwise finder is used as given.
        String originalId = originalIds.get(finder);
        if (originalId != null)
            finder = originalId;

        for (int index = 0, count = entities.size(); index < count; index++) {
            ClinicalEntity entity = entities.get(index);

            // Every entity in the list needs a non-null ID, or this throws.
            if (entity.getUniqueId().equals(finder))
                return (T) entity;
        }

        return null;
    }

    /** Get a list of unique IDs of the entities passed in.
     * @param entities The entities
     * @return the list of unique IDs for the array of entities
     */
    public static SmartList<String> uniqueIdsOf (SmartList<? extends ClinicalEntity> entities)
    {
        SmartList<String> rc = new SmartList<String>();

        for (int index = 0, count = entities.size(); index < count; index++)
            rc.add(entities.get(index).getUniqueId());

        return rc;
    }

    /** Return a filtered array of entities which have insertMode == true.
     * @param entities The entities
     * @param <T> The <T> Type of items
     * @return entities with insertMode == true
     */
    public static <T extends ClinicalEntity> SmartList<T> filterInsertMode (SmartList<T> entities)
    {
        return SmartList.filterEquals(entities, Boolean.TRUE, insertModeExtractor);
    }

    /** Return the body of the summary text for display.
     * @param patient Patient to resolve names from
     * @param entity the entity to get the text for
     * @return the entity's summary body text as a string
     */
    public static String buildSummaryBody (Patient patient, NoteContent entity)
    {
        SmartList<String> items = entity.getItems(patient);
        // Drops the first item, which is the title. Items [T, A, B] give "A\r\nB".
        SmartList<String> parts = items.tail(items.size() - 1);
        return SmartList.join(parts, "\r\n");
    }

    /** Return the title of the summary text for display.
     * @param patient Patient to get name for
     * @param entity the entity to get the text for
     * @return the entity's summary title text as a string
     */
    public static String buildSummaryTitle (Patient patient, NoteContent entity)
    {
        SmartList<String> items = entity.getItems(patient);
        return items.first();
    }

    /** Return the unique-id of an entity <em>if</em> one is available.
     * @param entity entity to query
     * @return the entity's unique ID, or null if entity is null
     */
    public static String uniqueIdOrNull (ClinicalEntity entity)
    {
        return (entity == null) ? null : entity.getUniqueId();
    }

    /*************************************************/
    /** Synchronisation methods                     **/
    /*************************************************/

    /** Return an array of entities that are not marked as saved.
     *
     * @param entities Entities
     * @param <T> The <T> Type of items
     * @return As described
     */
    public static <T extends ClinicalEntity> SmartList<T> filterSaved (SmartList<T> entities)
    {
        SmartList<T> rc = new SmartList<T>();
        // Keeps only entities whose isSaved() is false.
        for (int index = 0; index < entities.size(); index++) {
            ClinicalEntity entity = entities.get(index);
            if (!entity.isSaved())
                rc.add((T) entity);
        }

        return rc;
    }

    /** Extract numeric portion of ID from this entity.
     * @param uniqueId from entity.getUniqueId()
     * @return number, or -1 if it cannot be parsed
     */
    public static int parseIdNumber (String uniqueId)
    {
        // "UNSAVED_x42" gives 42 and "UNSAVED_17" gives 17. A non-integer remainder is logged and
        // gives -1; a null ID throws.
        int blankIdSkip = uniqueId.startsWith("UNSAVED_x") ? "UNSAVED_x".length() : "UNSAVED_".length();
        String numericBit = uniqueId.substring(blankIdSkip);

        try {
            return Integer.valueOf(numericBit);
        } catch (NumberFormatException e) {
        	Logger.logError(e);
            return -1;
        }
    }

    /** Extract numeric portion of ID from this entity.
     * @param entity entity to parse
     * @return parsed ID or -1 if it cannot be parsed
     */
    public static int idNumberOf (ClinicalEntity entity)
    {
        return parseIdNumber(entity.getUniqueId());
    }

	public boolean matchesId (String otherId)
    {
        // otherId must be non-null. It matches either the current ID or the original ID.
        if (otherId.equals(uniqueId))
            return true;

        return otherId.equals(originalUniqueId);
    }

    /** Do we need to send this entity to the server to be synchronized?
     * @return true if needs sending
     */
    public boolean needsSendingToServer ()
    {
        // An entity without an ID is reported and never sent. Otherwise it is sent when dirty or
        // when its ID still has the "UNSAVED_" prefix.
        if (StringUtils.isNullOrEmpty(uniqueId)) {
            // UniqueId not assigned
            AppLogger.reportMessage("UniqueId not assigned so not sending to server for entity " + this);
        } else if ((getDirty()) || (!getSavedToSystmOne()))
            return true;

        return false;
    }

    /** Substitute this entity's uniqueId using the map of changed IDs.
     * @param changedIds changed uniqueIds
     */
    public void substituteIds (HashMap<String, String> changedIds)
    {
        // Check the object's top-level Foreign Key:
        setUniqueId(substituteUniqueId(getTagName(), getUniqueId(), changedIds));
    }

    /**
     * Get the summary body text, if this entity is a NoteContent.
     *
     * @param patient where to look up code values
     * @return as described
     */
    public String getDisplayText (Patient patient)
    {
        if (this instanceof NoteContent)
        {
            return buildSummaryBody(patient, (NoteContent) this);
        }
        else
        {
            Logger.logWarning("Calling getShortSummaryBody() but I am not a PxSummarizableI");
            return "";
        }
    }

    /** Write the entity to a new XML tag named after its tag name.
     *
     * @param forSave true if we are saving, false if we are preparing our entity updates to send
     * @return the XmlTag
     */
    public final XmlTag toRecord (boolean forSave)
    {
        String xmlName = getTagName();
        XmlTag rc = new XmlTag(xmlName);

        // Write common fields and our custom ones
        writeRecord(rc, forSave);
        return rc;
    }

    /** Custom load of fields, by default loading common fields and then delegating to {@link #readFields(XmlTag)}.
     * @param tag XML tag to load from
     */
    public final void processXml (XmlTag tag)
    {
        // Common fields
        uniqueId = tag.getAttribute("UniqueId", "");

        // Once dirty, stay dirty:
        dirty = dirty || tag.getBooleanAttr("Dirty");

        // Subclass fields load after the common ones. A missing UniqueId becomes "" rather than
        // null, and Dirty is only ever OR-ed in, so loading never clears it.
        readFields(tag);
    }

    /** Write the entity in send format for diagnostics, otherwise in save format. */
    protected XmlTag buildElement (boolean isForDiagnostics)
    {
        return toRecord(!isForDiagnostics);
    }

    /** Write the entity in save format. */
    public final XmlTag toSaveRecord ()
    {
        return toRecord(true);
    }

    /**
     * Write the entity in non-save format.
     *
     * @return the XmlTag
     */
    public final XmlTag toSendRecord ()
    {
        return toRecord(false);
    }

    /**
     * Get the summary title, if this entity is a NoteContent.
     *
     * @param patient where to look up code values
     * @return as described
     */
    public String getNameFor (Patient patient)
    {
        if (this instanceof NoteContent)
        {
            return buildSummaryTitle(patient, (NoteContent) this);
        }
        else
        {
            Logger.logWarning("Calling getShortSummaryTitle() but I am not a PxSummarizableI");
            return "";
        }
    }

    /** If our ids are the same, then we're the same entity. Otherwise, if either of our original uniqueids
     * is set to the other entity's uniqueId, then they're the same (a second-order mapping check).
     * @param obj Other object
     * @return if the two entities are for the same item
     */
    @Override
    public boolean equals (Object obj)
    {
        // IDs match directly or through either side's originalUniqueId. A blank ID on either side
        // never matches, except against the same instance.
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        // Unsaved (insert mode) rows may have null uniqueIds for short periods
        if (StringUtils.isBlank(uniqueId))
            return false;

        final ClinicalEntity other = (ClinicalEntity) obj;
        String otherId = other.uniqueId;

        if (StringUtils.isBlank(otherId))
            return false;

        else if (uniqueId.equals(otherId))
            return true;

        // Check original ids against uniqueIds IDs:
        else if (uniqueId.equals(other.originalUniqueId))
            return true;

        else if (otherId.equals(originalUniqueId))
            return true;

        return false;
    }

    /** Write fields onto a string.
     * @param sb String builder
     * @param name Name of the field
     * @param value Value of the field
     */
    protected void appendField(StringBuilder sb, String name, Object value)
    {
        // The separator goes only between fields: "[a=1], [b=2]".
        if (sb.length() != 0)
            sb.append(", ");
        sb.append("[").append(name).append("=").append(value).append("]");
    }

    /*************************************************/
    /** Accessors                                   **/
    /*************************************************/

    /** Getter for dirty property.
     * @return the dirty
     */
    public boolean getDirty ()
    {
        return dirty;
    }

    // All ClinicalEntities are EntityNameProviders:
    @Override
    public String getEntityName ()
    {
        return getTagName();
    }

    /** Getter for insertMode property.
     * @return the insertMode
     */
    @Deprecated
    public boolean getInsertMode ()
    {
        // Throws on a null ID. Insert mode is judged only by the "UNSAVED_" prefix.
        return uniqueId.startsWith("UNSAVED_");
    }

    /** The uniqueId used for the key table - simply its uniqueId unless overridden.
     * @return the key table unique ID
     */
    public String getKeyTableUniqueId ()
    {
        return getUniqueId();
    }

    /** Getter for originalUniqueId property.
     * @return the originalUniqueId
     */
    public String getOriginalUniqueId ()
    {
        return originalUniqueId;
    }

    /** Getter for savedToSystmOne property.
     * @return the savedToSystmOne
     */
            public boolean getSavedToSystmOne ()
    {
        return !getInsertMode();
    }

    /** Getter for uniqueId property.
     * @return the uniqueId
     */
    public String getUniqueId ()
    {
        return uniqueId;
    }

    /** Getter for uniqueIdAndType property.
     * @return the uniqueIdAndType as combination of uniqueId+type
     */
    public PxIdentifier getUniqueIdAndTagName ()
    {
        return new PxIdentifier(getUniqueId(), getTagName());
    }

    /** Assign a new unsaved uniqueId. */
    public void generateUniqueId ()
    {
        String uniqueId = UnsavedKey.nextUnsavedId();
        setUniqueId(uniqueId);

        // Only entity types that return true from isCachedById log the new key.
        if (isCachedById())
            EventLogger.logAssignKeyEvent(getTagName(), uniqueId);
    }

    /**
     * Get the unique index (hash code) for this object.
     *
     * @return as described
     */
    @Override
    public int hashCode ()
    {
        // equals can match through originalUniqueId, so a non-blank ID hashes by class only. The hash
        // still changes when a blank ID is set, so an entity must not sit in a hash-based collection then.
        if (StringUtils.isBlank(uniqueId))
            return super.hashCode();
        else
            return getClass().getName().hashCode();
    }

    /**
     * Set us into insert mode.
     */
    public void markNew ()
    {
        // The new "UNSAVED_" ID is assigned first, so setDirty's third-party check sees the new ID
        // rather than the old one.
        generateUniqueId();
        setDirty(true);
    }

    public <T extends ClinicalEntity> T copyEntity ()
    {
        // Goes through send format so Dirty is copied along with UniqueId. The copy keeps the same
        // ID, and its saved flag stays at the default true.
        XmlTag tag = toSendRecord();
        ClinicalEntity entity = newEmptyInstance();
        entity.processXml(tag);
        return (T) entity;
    }

    /** Setter for dirty property.
     * @param dirty the dirty to set
     */
    public void setDirty(boolean dirty)
    {
        // saved is always the inverse of dirty. A third-party entity refuses to become dirty and
        // keeps both flags unchanged.
        if (dirty)
        {
            if (isFromThirdParty())
            {
                Logger.logWarning("Trying to make entity dirty, but it's from a 3rd-party integration - this shouldn't happen! Will leave as non-dirty.");
                return;
            }

            // The entity is dirty and not sent anywhere yet.
            saved = false;
        }
        else
            saved = true;

        this.dirty = dirty;
    }

    /** Setter for originalUniqueId property.
     * @param originalUniqueId the originalUniqueId to set
     */
    public void setOriginalUniqueId (String originalUniqueId)
    {
        this.originalUniqueId = originalUniqueId;
    }

    /** Setter for uniqueId property.
     * @param uniqueId Identifier of this row
     */
    public void setUniqueId (String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    /**
     * Print out the record type and UniqueId.
     *
     * @return as String
     */
    @Override
    public String toString ()
    {
        return super.toString() + "[UniqueId=" + getUniqueId() + "]";
    }

    /** Getter for isSaved property.
     * @return the isSaved */
    public boolean isSaved ()
    {
        return saved;
    }

    /** Whether this entity came from a third-party integration, judged by its uniqueId.
     * @return whether this entity originated from an integration.
     */
    public boolean isFromThirdParty ()
    {
        // Null or empty IDs return early, so isEmisEntity never sees null.
        if (StringUtils.isNullOrEmpty(uniqueId))
            return false;
        else
            return (isEmisEntity());
    }

    /** Does the entity have an Emis ID? */
    private boolean isEmisEntity ()
    {
        return (uniqueId.startsWith("Emis_"));
    }

    /** Sub-classes override this to indicate that the entity has some icon that represents it.
     * @return null unless overridden
     */
    public String getTitleIcon()
    {
        return null;
    }
}
