/*
 * A LinearLayout subclass that only supplies the (Context, AttributeSet) constructor, so it can be
 * inflated from XML; it adds no behaviour of its own.
 */
package px.mw.android.pat.screen.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class PxMessagesConversationMessageView extends LinearLayout {

  public PxMessagesConversationMessageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }
}
