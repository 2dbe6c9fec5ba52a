/*
 * Vertical LinearLayout that turns a Template's protocol nodes into child views for a patient. A
 * Separator becomes a SeparatorView and a Ctv3ItemFilter adds one SummarizableView per resulting
 * diagnosis. ViewBody nodes add nothing, and other nodes become MissingElementView placeholders.
 * bindPatient only appends views and never clears existing ones, so binding twice duplicates the
 * rows.
 */
package app.clinical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import android.screen.arch.ViewUtils;

public class ComponentContainer extends LinearLayout implements PatientSection {

	/**
	 * Each shorter constructor delegates down the chain to the four-argument one, which sets the
	 * vertical orientation.
	 */
	public ComponentContainer(Context context) {
		this(context, null);
	}

	public ComponentContainer(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComponentContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public ComponentContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setOrientation(VERTICAL);
	}

	private void addComponent(ProtocolNode component, Patient c) {
		// ViewBody is tested first, so it is skipped before the isRequired check runs.
		if (component instanceof ViewBody) {
			// view bodies are not displayed
		} else if (!component.isRequired()) {
			String name = component.getTagName();
			Logger.log("Unsupported component with name " + name);
			MissingElementView mev = this.createEmptyView();
			this.addView(mev);
		} else {
			if (component instanceof Separator) {
				Separator s = (Separator) component;
				SeparatorView ssv = this.createSectionView(s);
				this.addView(ssv);
			} else if (component instanceof Ctv3ItemFilter) {
				Ctv3ItemFilter filter = (Ctv3ItemFilter) component;
				// Each diagnosis gets its own row, in list order; an empty result adds no rows.
				ArrayList<Diagnosis> cols = filter.createResultList(c);
				for (int j = 0; j < cols.size(); j++) {
					Diagnosis item = cols.get(j);
					SummarizableView dsv = this.createItemView(item, c);
					this.addView(dsv);
				}
			} else {
				// A required node of any other type gets a placeholder without a log entry.
				MissingElementView mev = this.createEmptyView();
				this.addView(mev);
			}
		}
	}

	private MissingElementView createEmptyView() {
		Context context = this.getContext();
		return new MissingElementView(context);
	}

	private SeparatorView createSectionView(Separator csg) {
		Context context = this.getContext();
		SeparatorView ssv = new SeparatorView(context);
		ssv.setSeparator(csg);
		return ssv;
	}

	private SummarizableView createItemView(Diagnosis item, Patient c) {
		Context context = this.getContext();
		SummarizableView dsv = new SummarizableView(context);
		dsv.bindSummary(item, c);
		return dsv;
	}

	@Override
	public void bindPatient(Template record, Patient c) {
		// A null template produces a single placeholder view.
		if (record == null) {
			MissingElementView empty = this.createEmptyView();
			this.addView(empty);
		} else {
			ArrayList<ProtocolNode> cs = record.getContents();
			for (int i = 0; i < cs.size(); i++) {
				ProtocolNode component = cs.get(i);
				this.addComponent(component, c);
			}
		}
	}

	@Override
	public boolean getPxEnabled() {
		return ViewUtils.isViewEnabled(this);
	}

	@Override
	public boolean getVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// On attach, width is forced to match the parent and height to wrap content, overriding
		// the size given by the layout; this assumes layout params already exist.
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		this.setLayoutParams(params);
	}

	@Override
	public void setPxEnabled(boolean enabled) {
		// Enabling or disabling is applied recursively to every child view.
		ViewUtils.setEnabledRecursive(this, enabled);
	}

	@Override
	public void setVisible(boolean v) {
		ViewUtils.applyVisibility(this, v);
	}
}
