/*
 * A plain view that paints a single vector drawable, loaded once in the constructor and stretched
 * to fill the whole view on every draw.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import px.mw.android.aihealth.patient.chnlive.production.R;

public class PxPhoenixLogoView extends View {

    private Drawable drawable = null;

    public PxPhoenixLogoView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.drawable = AppCompatResources.getDrawable(context, R.drawable.brigid_vector);
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        final int width = this.getWidth();
        final int height = this.getHeight();

        // Bounds come from the current size on each draw, so the drawable follows resizes without
        // a size callback; it is stretched to fill the view, not fitted to its aspect ratio.
        this.drawable.setBounds(0, 0, width, height);
        this.drawable.draw(canvas);
    }
}
