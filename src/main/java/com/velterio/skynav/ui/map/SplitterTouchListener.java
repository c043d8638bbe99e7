/*
 * Drags the separator between the two map panes. On each move it resizes the left/top frame to
 * follow the finger and stores the new split ratio on the activity. In landscape it sets the
 * frame's width from the raw X; otherwise it sets the height from the raw Y, taken relative to the
 * container's top. The activity's sharedFlag is set on touch down and cleared on touch up.
 */
package com.velterio.skynav.ui.map;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velterio.skynav.R;

class SplitterTouchListener implements View.OnTouchListener {

	final MapActivity activity; 
	
	SplitterTouchListener(MapActivity parent) {
		this.activity = parent;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
	    // A down event while sharedFlag is already set falls through all branches and does
	    // nothing.
	    if(event.getAction() == MotionEvent.ACTION_DOWN && !activity.sharedFlag) {
			activity.sharedFlag = true;
	    }
	    else if(event.getAction() == MotionEvent.ACTION_UP) {
	    	activity.sharedFlag = false;
	    }
	    
	    else if(event.getAction() == MotionEvent.ACTION_MOVE) {
	    	
	    	// Container size is read on every move, so the clamps follow the current layout.
	    	int width = activity.findViewById(R.id.frameContainer).getWidth();
	    	int height = activity.findViewById(R.id.frameContainer).getHeight();
	    	
	    	FrameLayout fl = (FrameLayout)activity.findViewById(R.id.leftFrame);
	    	ViewGroup.LayoutParams lp = fl.getLayoutParams();
	    	if (activity.isLandscape()) {
	    		// Raw screen X is used as the width, measured from the screen's left edge. The
	    		// clamp keeps at least one separator width on each side. With a 1000 px container
	    		// and a 20 px separator, X 1100 becomes 980 and X 5 becomes 20.
	    		lp.width = (int)event.getRawX();
	    		// Constrain the max and min values for the left and right fragment widths
		    	if (lp.width > width - activity.separator.getWidth())
		    		lp.width = width - activity.separator.getWidth();
		    	else if (lp.width < activity.separator.getWidth())
		    		lp.width = activity.separator.getWidth();
		    	
		    	// The ratio below comes from the raw X, not the clamped width. For example, X 400
		    	// in a 1000 px container gives 0.4.
		    	fl.setLayoutParams(lp);
		    	
		    	// Update the ratio of the left fragment
		    	activity.splitRatio = event.getRawX() / width;
	    	}
	    	else {
	    		int[] location = new int[2];
	    		activity.findViewById(R.id.frameContainer).getLocationOnScreen(location);
	    		
	    		// Subtracts the container's screen top. With the container at y 100, raw Y 500
	    		// gives a height of 400, and a container 800 px tall then stores a ratio of 0.5.
	    		lp.height = (int)event.getRawY() - location[1];
	    		// Constrain the max and min values for the left and right fragment heights
		    	if (lp.height > height - activity.separator.getHeight())
		    		lp.height = height - activity.separator.getHeight();
		    	else if (lp.height < activity.separator.getHeight())
		    		lp.height = activity.separator.getHeight();
		    	
		    	fl.setLayoutParams(lp);
		    	
		    	// Update the ratio of the left fragment
		    	activity.splitRatio = (float)lp.height / height;
	    	}
	    	
	    	// Sleeps 5 ms on the calling thread after each processed move.
	    	try { Thread.sleep(5); }
	    	catch (InterruptedException e) {
	    		// Ignore
	    	}
	    }
	    
	    // Every event is consumed, including ones no branch handles.
	    return true;
	}
}
