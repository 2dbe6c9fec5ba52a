/*
 * readXml is final, so every reply goes through the same sequence. It reads the SaveSuccessful
 * attribute, calls exactly one of onSuccess or onFailure, then calls onFinished with the same
 * flag.
 */
package app.clinical;

public abstract class SaveResultHandler implements ResponseHandler {
  @Override
  public final void readXml(XmlTag tag) {
    final boolean saveSuccessful = tag.getBooleanAttr("SaveSuccessful");
    if (saveSuccessful) {
      onSuccess(tag);
    }
    else {
      onFailure(tag);
    }
    onFinished(tag, saveSuccessful);
  }

  public abstract void onFailure(XmlTag tag);

  public abstract void onSuccess(XmlTag tag);

  public abstract void onFinished(XmlTag tag, boolean saveSuccessful);
}
