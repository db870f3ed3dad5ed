package com.galronor.alwiansyah_offline;

import android.content.Context;

/**
 * Grid settings from the app's resources.
 */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * Whether a grid picks its column count to fit the preferred grid width.
	 */
	public static boolean shouldFitColumns(Context context) {
		return context.getResources().getBoolean(R.bool.fit_columns);
	}

	/**
	 * The width, in pixels, that the preferred number of columns is meant to fill.
	 */
	public static int getPreferredGridWidth(Context context) {
		// getDimensionPixelSize rounds to whole pixels, and a nonzero size never becomes 0.
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
	}
}
