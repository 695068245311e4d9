/*
 * Applies a rect to a view as AbsoluteLayout parameters, truncating coordinates to ints.
 */
package com.altero.pugpig.panemanagement;

import android.view.View;
import android.widget.AbsoluteLayout;

import com.altero.pugpig.ui.Rect;

class ViewUtils {
	static void setViewFrame(View view, Rect rect) {
		AbsoluteLayout.LayoutParams newLayout = new AbsoluteLayout.LayoutParams((int) rect.size.width,
				(int) rect.size.height, (int) rect.origin.x, (int) rect.origin.y);
		AbsoluteLayout.LayoutParams oldLayout = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		boolean changedLayout = oldLayout == null || newLayout.x != oldLayout.x || newLayout.y != oldLayout.y
				|| newLayout.width != oldLayout.width || newLayout.height != oldLayout.height;

		// Parameters are set only when missing or different, so an unchanged frame requests no new
		// layout.
		if (changedLayout)
			view.setLayoutParams(newLayout);
	}

}
