/*
 * A horizontally scrolling container whose children come from the inherited Layout list.
 * createView builds each child's view and places it in an inner RelativeLayout by its Left and Top
 * margins. The reported size is the content size, not the visible area.
 */
package com.telbetix.components;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.telbetix.UIController;

import java.util.Map;

public class ScrollView extends UILayout implements SizeParams {
	public static final String TYPE = "ScrollView";

	public int ContentWidth;
	public int ContentHeight;

	public ScrollView() {
		super(TYPE);
	}
	


	@Override
	public void parse(Map<String, Object> data) {
		super.parse(data);
		
		// Both keys are unboxed, so a missing ContentWidth or ContentHeight throws a
		// NullPointerException.
		ContentWidth = (Integer)data.get("ContentWidth");
		ContentHeight = (Integer)data.get("ContentHeight");
	}



	/* (non-Javadoc)
	 * @see com.telbetix.components.ComponentUI#createView(com.telbetix.UIController)
	 */
	@Override
	public View createView(UIController _uiController) {
		HorizontalScrollView scrollView = new HorizontalScrollView(_uiController.getContext());
		
		RelativeLayout innerScrollContainer = new RelativeLayout(_uiController.getContext());
		innerScrollContainer.setGravity(Gravity.TOP | Gravity.LEFT);
		innerScrollContainer.setPadding(0, 0, 0, 0);

		for (ComponentUI c: Layout) {
			View v = c.createView(_uiController);

			// Every child is wrapped to its own content here; this layout does not apply a child's
			// Width or Height.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT);

			lp.leftMargin = c.Left;
			lp.topMargin = c.Top;			
			innerScrollContainer.addView(v, lp);
		}
		
		// HorizontalScrollView hosts only one direct child, which is why all children go into the
		// inner container.
		scrollView.addView(innerScrollContainer);
		
		return scrollView;
	}



	/* (non-Javadoc)
	 * @see com.telbetix.components.SizeParams#getWidth()
	 */
	@Override
	public int getWidth() {
		return ContentWidth;
	}

	/* (non-Javadoc)
	 * @see com.telbetix.components.SizeParams#getHeight()
	 */
	@Override
	public int getHeight() {
		return ContentHeight;
	}
}
