/*
 * Stand-in for the v7 support library's GridLayoutManager, which is not served here. Only what
 * this app calls: it keeps the span count, which its constructor sets through setSpanCount.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // No check here; the library throws below 1.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
