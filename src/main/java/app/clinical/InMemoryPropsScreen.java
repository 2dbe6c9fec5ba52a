/*
 * A screen that lists every FeatureFlag as a text field bound to a PropertyEditor, which starts
 * with that flag's current client property value. createLayout rebuilds the editor list each time
 * it runs. The Save floating action gathers each editor's key and value into a MultiValueMap and
 * passes it to ClientProperties.saveProperties.
 */
package app.clinical;

class InMemoryPropsScreen extends Screen {
  private SmartList<PropertyEditor> propertyEditors = new SmartList<>();

  public InMemoryPropsScreen() {
    setTitle("In-memory props");
  }

  @Override
  public boolean handleUnknownAction(String action) {
    boolean handled = false;
    // Only "Save" is handled; every other action returns false.
    if (action.equals("Save")) {
      MultiValueMap<String, String> values = new MultiValueMap<>();

      for(int i=0; i < propertyEditors.size(); ++i) {
        PropertyEditor editor = propertyEditors.get(i);
        editor.saveTo(values);
      }
      ClientProperties.saveProperties(values);
      Dialogs.showLegacyShort("Saved.");
      handled = true;
    }
    return handled;
  }

  @Override
  protected ViewItem createLayout() {
    // Cleared first so that re-creating the layout does not leave editors from an earlier layout
    // in the save list.
    propertyEditors.clear();
    LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    panel.addChild(createTextLines("CAREFUL - this will save the new props value to this device (i.e., you'll overwrite the previous value and it will persist until we get an updated value from the server. Probably OK for testing on your box.", 0));
    FeatureFlag[] featureFlags = FeatureFlag.values();

    for(int i = 0; i < featureFlags.length; ++i) {
      FeatureFlag flag = featureFlags[i];
      TextInputField field = createToggleWithHint(true, flag.name());
      PropertyEditor editor = new PropertyEditor(flag);
      field.setSourceObject(editor);
      propertyEditors.add(editor);
      field.setSourceObject(editor);
      // The property name Value matches getValue and setValue on PropertyEditor.
      field.setSourceProperty("Value");
      panel.addChild(field);
    }
    setFloatingActionButtonTx("Save");
    return panel;
  }

  /**
   * Holds one flag as the key and its edited string value. saveTo stores it under the flag's enum
   * name.
   */
  static class PropertyEditor implements Marker {
    private FeatureFlag key = null;
    private String value = null;

    PropertyEditor(FeatureFlag flag) {
      key = flag;
      value = ClientProperties.getString(flag);
    }

    public void saveTo(MultiValueMap<String, String> values) {
      values.put(key.name(), value);
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }
}
