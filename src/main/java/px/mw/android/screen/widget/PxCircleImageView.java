/*
 * Image view drawn as an oval. It uses center-crop scaling, and the view is clipped to an outline
 * that the constructor's ViewOutlineProvider builds from the measured size. The image,
 * colour-filter, padding and size overrides each call the superclass and then updateOutline or
 * refreshOutline.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

@SuppressWarnings("unused")
public class PxCircleImageView extends PxImageView {
	public PxCircleImageView(Context context) {
		this(context, null);
	}

	public PxCircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private Paint paint = new Paint();
	private RectF rect = new RectF();
	private void updateOutline() {

	}

	private void refreshOutline() {

	}

	public PxCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Center crop fills the whole oval, with no letterboxing, by cutting off the overflow.
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Without clip-to-outline, the outline would only shape shadows and would not crop the
		// drawn image.
		setClipToOutline(true);
		// Clip the view to an oval matching its measured size
		setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				// Padding is ignored and the oval follows the view's aspect ratio; a 100 by 60
				// view is clipped to a flat ellipse, not a circle.
				outline.setOval(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			}
		});
		updateOutline();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateOutline();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		super.setColorFilter(cf);
		refreshOutline();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		refreshOutline();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		refreshOutline();
	}

	@Override
	public void setImageResource(@DrawableRes int resId) {
		super.setImageResource(resId);
		refreshOutline();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		refreshOutline();
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		updateOutline();
	}

	@Override
	public void setPaddingRelative(int start, int top, int end, int bottom) {
		super.setPaddingRelative(start, top, end, bottom);
		updateOutline();
	}
}
