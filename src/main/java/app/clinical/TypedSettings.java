/*
 * Entity request that sends a template Type and is answered by a new ListTemplatesReplyHandler on
 * each call; the constructor passes level and true to the base request.
 */
package app.clinical;

public class TypedSettings extends EntityRequest {

  private int type = -1;

  public TypedSettings(int type, int level) {
    super(level, true);
    this.type = type;
  }


  @Override
  public ReplyMessage getViewModel() {
    return new ListTemplatesReplyHandler();
  }


  @Override
  public void addExtraFields(XmlTag rdr) {
    rdr.setInt("Type", type);
    // ExcludeSystemWide is sent only in the patient app.
    if (AppState.isPatientApp()) {
      rdr.setYesFlag("ExcludeSystemWide", true);
    }
  }

}
