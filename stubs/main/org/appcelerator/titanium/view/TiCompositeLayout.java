/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A view group that stacks its children vertically, side by side, or all at the top left. */
public class TiCompositeLayout extends ViewGroup {
	public enum LayoutArrangement { DEFAULT, VERTICAL, HORIZONTAL }

	/** Layout parameters with the host's auto-fill flags. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public boolean autoFillsWidth;
		public boolean autoFillsHeight;

		public LayoutParams() {
			super(WRAP_CONTENT, WRAP_CONTENT);
		}
	}

	private final LayoutArrangement arrangement;

	public TiCompositeLayout(Context context, LayoutArrangement arrangement) {
		super(context);
		this.arrangement = arrangement;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0, y = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			child.layout(x, y, x + w, y + h);
			if (arrangement == LayoutArrangement.VERTICAL) {
				y += h;
			} else if (arrangement == LayoutArrangement.HORIZONTAL) {
				x += w;
			}
		}
	}
}
