package app.clinical;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A delegate class to manage the binding of an embedded widget to a source property of its containing object.
 */
public class SourcePropertyBinder {

    private DataConnectComponent dataConnect = null;
    private String sourceProperty = "";
    private SmartList<FilterChangeListener> listeners = new SmartList<>();
    /**
     * Accessors are resolved once and cached. Setting a new source object or property does not
     * clear them, so set both before the first load or save.
     */
    private java.lang.reflect.Method getter = null;
    private java.lang.reflect.Method setter = null;
    private Marker sourceObject = null;

    /**
     * Constructor.
     *
     * @param dataConnect the embedded widget we are binding against a source property of its containing object.
     */
    public SourcePropertyBinder(DataConnectComponent dataConnect) {
        this.dataConnect = dataConnect;
    }

    /**
     * If the source is an initialised {@link AbstractCompoundWidget}, puts the data into its source property shadow
     * map under the current source property.
     *
     * @param data object to insert as the value in the source property shadow map for the current source property.
     */
    private void applySourceShadow(Object data, Marker source) {
        // Only initialised compound widgets keep a shadow value; any other source is ignored.
        if (source instanceof AbstractCompoundWidget) {
            AbstractCompoundWidget compoundWidget = (AbstractCompoundWidget) source;
            if (compoundWidget.isInitialised()) {
                compoundWidget.getSourcePropertyShadowMap().put(sourceProperty, data);
            }
        }
    }

    /**
     * Resolve the getter and setter accessor methods for the source property on the source object.
     */
    private void resolveAccessors() {
        // Find the getter.
        if (getter == null) {
            getter = findAccessor("get", null);
        }

        // Find the setter
        if (setter == null && getter != null) {
            // The setter is looked up with the getter's return type as its exact parameter type.
            // Without a getter, no setter is ever resolved.
            setter = findAccessor("set", new Class[]{getter.getReturnType()});
        }
    }

    /**
     * Only ErrorField components are affected. The error is cleared only when the value really
     * changed and shouldClearError allows it.
     */
    private void onDataChanged(Object oldValue, Object newValue) {
        // A changed value makes the error text of the field obsolete.
        DataConnectComponent component = getDataConnect();
        if (!(component instanceof ErrorField)) {
            return;
        }

        boolean sameValue = StringUtils.valuesEqual(oldValue, newValue);
        if (!sameValue) {
            ErrorField errorField = ((ErrorField) component);
            if (shouldClearError(errorField)) {
                errorField.setErrorText(null);
            }
        }
    }

    /**
     * Find the method on the source object with the name <em>prefix</em> appended to the source property, and where the
     * parameters specified in the parameters fields match the parameter signature of the method.
     * For example if the source property is <em>Foo</em> and the method is <em>getFoo</em> with no parameters.
     *
     * @param methodPrefix the prefix of the method, e.g. <em>get</em> or <em>set</em>.
     * @param parameters   the parameters the method we are finding must have for its signature.
     * @return the corresponding method or null if there isn't one.
     */
    private java.lang.reflect.Method findAccessor(String methodPrefix, Class[] parameters) {
        return findMethod(methodPrefix, parameters, getSource(), getSourceProperty());
    }

    /**
     * The method name is the prefix plus the property as given, e.g. "get" + "Foo" is getFoo.
     * getMethod finds public methods only, and null parameters means no parameters. Returns null
     * after reporting when the method is not found.
     */
    private static java.lang.reflect.Method findMethod(String methodPrefix, Class[] parameters, Marker sourceObject,
                                                       String sourceProperty) {
        Class objClass = sourceObject.getClass();

        String methodName = methodPrefix + sourceProperty;

        java.lang.reflect.Method result = null;

        try {
            result = objClass.getMethod(methodName, parameters);
        } catch (NoSuchMethodException e) {
            AppLogger.logInfo("Source property is " + sourceProperty);
            String message = ("Could not find Method '" + methodName + "' on " + objClass);

            if (parameters != null) {
                message += " with parameters of ";
                for (int i = 0; i < parameters.length; i++) {
                    Class parameterClass = parameters[i];

                    if (i > 0) {
                        message += ", ";
                    }

                    message += parameterClass.toString();
                }
            }

            AppLogger.reportMessage(message);
        }

        return result;
    }

    private static java.lang.reflect.Method findSetter(Marker sourceObject, String sourceProperty) {

        // A missing getter makes getMethod null, and the call below then throws; repopulate
        // catches and logs that.
        java.lang.reflect.Method getMethod = findMethod("get", null, sourceObject, sourceProperty);
        Class[] parameters = new Class[]{getMethod.getReturnType()};

        return findMethod("set", parameters, sourceObject, sourceProperty);
    }

    /**
     * Internal helper to log that we're not setting/getting for an unrecognised DataConnectComponent.
     */
    public static void logUnrecognised(DataConnectComponent dataConnect) {
        String prop = dataConnect.getSourceProperty();

        String sourceProperty;
        if (StringUtils.isNullOrEmpty(prop)) {
            sourceProperty = "*** SourceProperty not set ***";
        } else {
            sourceProperty = prop;
        }

        AppLogger.reportMessage("Unrecognised dataConnect (" + dataConnect.getClass().getName()
                + ") - sourceProperty = " + sourceProperty);
    }

    /**
     * Attempts to restore the values in the shadow map to the source object. This will not work with data which is more
     * complex than simple properties.
     *
     * @param source      the source object where the properties should be restored.
     * @param propertyMap map properties to restore
     */
    public static void repopulate(AbstractCompoundWidget source, MultiValueMap<String, Object> propertyMap) {
        ArrayList<String> srcKeys = propertyMap.keyList();

        // Each property is restored independently; a failure is logged and the loop continues.
        for (int i = 0; i < srcKeys.size(); i++) {
            String sourceProperty = srcKeys.get(i);
            Object value = propertyMap.get(sourceProperty);
            try {

                Method setMethod = findSetter((Marker) source, sourceProperty);
                Object[] parameters = new Object[]{value};

                setMethod.invoke(source, parameters);
            } catch (Exception e) {
                // Catch everything that may have gone wrong here, e.g. a renamed method.
                Logger.logErrorWithMessage(e, "Failed to repopulate source property '"
                        + sourceProperty + "' on " + ObjectDescriber.describe(source));
            }
        }
    }

    /**
     * Test whether a change should be logged: always when dirty tracking is off, otherwise only when the value
     * effectively changes.
     *
     * @param oldValue the current value we change from.
     * @param newValue the value we're changing to.
     * @return true iff the change should be logged.
     */
    private boolean isUnchanged(Object oldValue, Object newValue) {
        // Despite the name, true means the change should be logged. isDirty is false in this
        // class, so every save is logged unless a subclass overrides it.
        return !isDirty() || !isEmptyValue(oldValue, newValue);
    }

    /**
     * Test whether the old and new values are effectively the same, either by being equal or by going from null to
     * an empty string.
     *
     * @return true iff the transition is from nothing to nothing or nothing to null.
     */
    private boolean isEmptyValue(Object oldValue, Object newValue) {
        boolean accept = false;
        // Equal values count as empty, and so does null to a blank string, e.g. null to "  ".
        // Other transitions, such as "" to null, are not empty.
        if (ArrayUtils.equalsNullable(oldValue, newValue)) {
            accept = true;
        } else if (oldValue == null && newValue instanceof String) {
            accept = StringUtils.isBlank((String) newValue);
        }

        return accept;
    }

    /**
     * Adds a {@link FilterChangeListener} to the data connect adapter. The listeners will be notified of all changes
     * through the <em>onFilterChanged</em> method on the connect component they are added to.
     */
    public void addListener(FilterChangeListener listener) {

        // Prevent duplicates.
        listeners.remove(listener);

        // Because of the removal above, a listener is held once and re-adding moves it to the end.
        listeners.add(listener);
    }

    /**
     * Force notification for all listeners.
     */
    public void notifyListeners() {
        // The listeners are copied first, so listeners added or removed during notification do not affect this round.
        int size = listeners.size();
        ArrayList<FilterChangeListener> snapshot = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            snapshot.add(listeners.get(i));
        }

        for (int i = 0; i < size; i++) {
            FilterChangeListener listener = snapshot.get(i);
            listener.onFilterChanged(dataConnect);
        }
    }

    /**
     * @return the dataConnect
     */
    public DataConnectComponent getDataConnect() {
        return dataConnect;
    }

    /**
     * Return the 'source' object for this component: the set source object, or else a default one.
     * <p>
     * See {@link #invokeGetter()} and {@link #invokeSetter(Object)}.
     *
     * @return the source object for the embedded data connect adapter to the containing object under which it is embedded.
     */
    public final Marker getSource() {
        Marker sourceObject = getSourceObject();
        if (sourceObject != null) {
            return sourceObject;
        }

        // The default source here is null; without a set source object, loads return null and
        // saves fail.
        return createDefaultSource();
    }

    /**
     * Creates a default source object. This generally should be instantiated at the platform level.
     */
    protected Marker createDefaultSource() {
        Logger.logWarning("Using a PxDataConnectAdapter (not a platform-specific variant) without setting source object.");

        return null;
    }

    /**
     * Loads data using the source property to construct a getter method on the source object and invoking the
     * constructed method.
     * <p>
     * Null is returned if the load fails for any reason (e.g. your objects doesn't have the relevant method).
     *
     * @return the data loaded from the source object, or null if the loading fails or there is just no data associated
     * with the source property.
     */
    public final Object loadData() {
        Object value = null;
        Marker source = getSource();

        // An empty property is only logged; the lookup then searches for a method named just the
        // prefix.
        if (StringUtils.isNullOrEmpty(sourceProperty)) {
            AppLogger.logInfo("Source property has not been set for [" + dataConnect.getClass().getName() + "]");
        }

        if (source != null) {
            value = invokeGetter();
        }

        // The shadow map is updated even when the load produced null.
        applySourceShadow(value, source);

        return value;
    }

    /**
     * Invokes the getter method on the source object (see {@link #getSource()}. This may be overridden by
     * platform specific implementations.
     *
     * @return the data loaded from the source property.
     */
    protected Object invokeGetter() {
        Object value = null;

        // When no getter resolves, getter stays null; the exception from the call below is caught
        // and null is returned.
        resolveAccessors();

        try {
            Marker source = getSource();
            Object[] parameters = null;

            // Null arguments invoke the getter with no parameters.
            value = getter.invoke(source, parameters);

        } catch (Throwable e) {
            if (getSourceProperty() == null) {
                Logger.log("*************Source property is NULL i.e. not set****************");
            } else {
                Logger.log("Error refreshing data from source " + getSource() + " for source propery ["
                        + getSourceProperty() + "]");
            }

            Logger.logError(e);
        }

        return value;
    }

    /**
     * @return the source
     */
    public Marker getSourceObject() {
        return sourceObject;
    }

    /**
     * @return the sourceProperty
     */
    public String getSourceProperty() {
        return sourceProperty;
    }

    /**
     * Remove {@link FilterChangeListener} from data connect adapter. The listener will no longer be notified of changes.
     */
    public void removeListener(FilterChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Saves the value and notifies of the change.
     *
     * @param newValue the value to save.
     */
    public final void save(Object newValue) {
        saveData(newValue, true);
    }

    /**
     * Save the value specified to the source object using the sourceProperty to construct a setter to invoke the
     * corresponding method on the source object.
     *
     * @param newValue      the value to save.
     * @param notifyChanged whether to log the change and notify the listeners.
     */
    public final void saveData(Object newValue, boolean notifyChanged) {
        // Get the old value before we save - so we can check if we're changing anything.
        Object oldValue = loadData();

        Marker source = getSource();

        boolean success = false;

        if (source != null) {
            // loadData above has already written the old value to the shadow map; on success it is
            // overwritten below.
            success = invokeSetter(newValue);
        }

        if (success) {
            applySourceShadow(newValue, source);

            onDataChanged(oldValue, newValue);
        }

        // On failure, listeners are not notified and nothing is logged as a key press.
        if (!success) {
            AppLogger.logInfo("Source data is " + newValue);
            if (newValue != null) {
                AppLogger.logInfo("Source data type is " + newValue.getClass());
            }

            AppLogger.reportMessage("failed to save data for screen " + source + " for sourceProperty ["
                    + sourceProperty + "]");
        } else if (notifyChanged) {
            if (isUnchanged(oldValue, newValue)) {
                InteractionLogger.getInstance().logKeyPress(getSourceProperty(), newValue, dataConnect);
            }

            notifyListeners();
        }
    }

    /**
     * Invokes the setter method on the source object (see {@link #getSource()}. Can be overridden by platform specific
     * implementations.
     *
     * @param sourceData the data to save to the source object.
     * @return true iff the data was set successfully, false otherwise.
     */
    protected boolean invokeSetter(Object sourceData) {
        boolean success = false;
        resolveAccessors();

        // Without a setter this returns false without throwing; exceptions from the setter are
        // caught and logged.
        if (setter != null) {
            Object[] parameters = {sourceData};

            try {
                setter.invoke(getSource(), parameters);
                success = true;
            } catch (Throwable e) {
                String message = getDataConnect().getClass().getName();
                String data = "" + sourceData;
                if (sourceData != null) {
                    data += " (" + sourceData.getClass().getName() + ")";
                }

                AppLogger.logInfo("Failed to call " + setter + " for " + message + " with data " + data);
                AppLogger.logThrowable(e);
            }
        }

        return success;
    }

    /**
     * @param sourceObject the sourceObject to set
     */
    public void setSourceObject(Marker sourceObject) {
        this.sourceObject = sourceObject;
    }

    /**
     * @param sourceProperty the sourceProperty to set
     */
    public void setSourceProperty(String sourceProperty) {
        this.sourceProperty = sourceProperty;
    }

    /**
     * Returns whether or not the data is dirty (i.e. has changed since the last load).
     *
     * @return true iff changes have been made that have not been reflected into the source object.
     */
    public boolean isDirty() {
        // Always false in this class; subclasses override to enable dirty tracking.
        return false;
    }

    /**
     * @return whether to clear the error on the field showing after set value.
     */
    protected boolean shouldClearError(ErrorField errorField) {
        // Clears by default; subclasses can keep the error text.
        return true;
    }
}
