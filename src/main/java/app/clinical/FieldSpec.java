/*
 * Bundles a schema node, a required flag, a list of options and a listener sink. All four are set
 * only by the constructor; there are no setters.
 */
package app.clinical;

public final class FieldSpec {

  private TreeNode5 schema = null;
  private boolean required = false;
  private SmartList<Object> options = null;
  private RecordSink listener = null;

  public FieldSpec(TreeNode5 schema, boolean required, SmartList<Object> options,
    RecordSink listener) {
    this.schema = schema;
    this.required = required;
    this.options = options;
    this.listener = listener;
  }

  public RecordSink getListener() {
    return listener;
  }

  public boolean isRequired() {
    return required;
  }

  public SmartList<? extends Object> getOptions() {
    return options;
  }

  public TreeNode5 getSchema() {
    return schema;
  }
}
