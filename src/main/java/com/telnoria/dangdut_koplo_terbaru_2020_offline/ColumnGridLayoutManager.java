/*
 * Picks a RecyclerView grid's span count when the manager is attached, holding the view only
 * through a weak reference. If the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout. With auto-fit enabled in DisplayUtils, the count is the
 * one whose item width is nearest to screen width divided by the requested count; otherwise the
 * requested count stays. Overriding setSpanCount keeps columnCount equal to the last count
 * applied, which the next computation starts from.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int columnCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from Jelly Bean on, so older releases use
			// the older name; removing first makes the listener run once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
			glm.setSpanCount(computeSpanCount(columnCount));
		}
	}

	/**
	 * defaultSpanCount must be positive, as it divides the screen width.
	 */
	protected final int computeSpanCount(int defaultSpanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) return defaultSpanCount;

		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanUpdateListener(recyclerView));
			return defaultSpanCount;
		}

		final Context context = recyclerView.getContext();
		if (DisplayUtils.isAutoFitEnabled(context)) {
			int bestSpanCount = defaultSpanCount;
			int spanCountDelta = Integer.MAX_VALUE;
			int bestSpanCountDelta = spanCountDelta;

			int rowWidthPx = recyclerView.getWidth();

			int bestItemWidthPx = DisplayUtils.getScreenWidth(context) / defaultSpanCount;

			// Try a few different span-counts to find the best one
			for (int spanCount = defaultSpanCount; spanCount < defaultSpanCount + 9;
					spanCount++) {
				int itemWidthPx = rowWidthPx / spanCount;

				spanCountDelta = Math.abs(itemWidthPx - bestItemWidthPx);
				if (spanCountDelta < bestSpanCountDelta) {
					bestSpanCount = spanCount;
					bestSpanCountDelta = spanCountDelta;
				} else if (spanCountDelta > bestSpanCountDelta) {
					// Only improving as it approaches the best.
					break;
				}
			}

			return bestSpanCount;
		} else {
			return defaultSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Clearing the reference makes later computations fall back to the default count.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		columnCount = spanCount;
	}
}
