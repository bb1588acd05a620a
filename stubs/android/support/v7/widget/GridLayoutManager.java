/*
 * Stand-in for the support library's GridLayoutManager (not served by any registry reached
 * here): holds the span count, the number of columns its RecyclerView shows.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Counts below 1 are accepted here; the support library throws IllegalArgumentException.
     */
    public void setSpanCount(int spanCount) {
        if (spanCount != this.spanCount) {
            this.spanCount = spanCount;
            requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
