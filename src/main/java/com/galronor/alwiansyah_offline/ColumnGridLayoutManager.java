package com.galronor.alwiansyah_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * With no attached view, or before the view has a width, the preferred count is returned
	 * unchanged.
	 */
	protected final int computeSpanCount(int preferredSpanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return preferredSpanCount;
		}
		if (recyclerView.getWidth() == 0) {
			// This item cannot be measured yet. Wait until it is measured.
			ViewTreeObserver.OnGlobalLayoutListener listener = new LayoutListener(recyclerView);
			// A new listener is added on each call while the width is 0. Each listener removes
			// itself after its first layout pass.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			return preferredSpanCount;
		}
		Context context = recyclerView.getContext();
		if (DisplayUtils.shouldFitColumns(context)) {
			// Picks the span count whose item size is closest to the reference item size.
			int width = recyclerView.getWidth();
			int minItemWidth = DisplayUtils.getPreferredGridWidth(context);
			// The preferred grid width divided by the preferred count gives the reference item
			// width. For example, 1200 / 3 gives 400.
			minItemWidth /= preferredSpanCount;
			int smallestSpanDiffSoFar = Integer.MAX_VALUE;
			int smallestSpanDiffSoFarColumnCount = preferredSpanCount;
			int spanDiffLastTime = Integer.MAX_VALUE;
			final int MAX_TEST_SPAN_COUNTS = 9;
			// Tests at most nine counts, from preferred up to preferred + 8. It stops early once
			// the difference starts growing again.
			for (int testSpanCountOffset = 0; testSpanCountOffset < MAX_TEST_SPAN_COUNTS; testSpanCountOffset++) {
				int testSpanCount = preferredSpanCount + testSpanCountOffset;
				// Integer division. For example, a width of 1080 with 4 spans gives 270.
				final int testItemWidth = width / testSpanCount;
				int spanDiff = Math.abs(testItemWidth - minItemWidth);
				if (spanDiff < smallestSpanDiffSoFar) {
					smallestSpanDiffSoFar = spanDiff;
					smallestSpanDiffSoFarColumnCount = testSpanCount;
				} else if (spanDiff > spanDiffLastTime) {
					// Since the difference from minItemWidth will get larger after this
					// point, no point in testing further.
					break;
				}
				spanDiffLastTime = spanDiff;
			}
			return smallestSpanDiffSoFarColumnCount;
		}
		return preferredSpanCount;

	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// Uses the count from the last setSpanCount call, which is 0 if none was made. A 0 count
		// reaches the division in the loop. The fitted count is not recorded, so each
		// recomputation starts from the preferred one.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Records the preferred count so that later recomputations start from it.
		this.spanCount = spanCount;
	}

	protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public LayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Before Jelly Bean only the deprecated removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(LayoutListener.this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(LayoutListener.this);
			}

			// Now that this item is measured, recompute the span count.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
