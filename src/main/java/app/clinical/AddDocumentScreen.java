/*
 * Always-available record action named "Add Documents" whose run opens the add-documents screen;
 * it reports action type 30.
 */
package app.clinical;

/**
 * Action used to launch a Document add
 *
 */
public class AddDocumentScreen extends RecordAction {

  public AddDocumentScreen() {
    setName("Add Documents");
  }

  @Override
  protected void performActionImpl() {
    AddDocumentsScreen.open();
  }

  @Override
  public int getActionType() {
    return 30;
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public String getIdentifier() {
    return "pat_add_document";
  }

}
