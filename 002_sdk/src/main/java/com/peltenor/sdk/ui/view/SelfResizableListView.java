package com.peltenor.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SelfResizableListView extends ListView{
	
	/**
	 * Item count at the last resize in onDraw.
	 */
	private int old_count = 0;
    private ViewGroup.LayoutParams params;
	
	public SelfResizableListView( Context context, AttributeSet attrs ) {
		super(context, attrs);
	};

	/**
	 * Calculated count of list elements 
	 */
	int _calculatedCount = 0;
	
	/**
	 * Expanded height
	 */
	int _expandedHeight = 0;	
		
	/**
	 * Get expanded height
	 * 
	 * @return int - expanded height
	 */
	public int getExpandedHeight(){ 
		
		// Take count of list
		int count = this.getCount();
		int divider = getDividerHeight();
		
		// Recalculate expanded height
		if(count != _calculatedCount){
			_calculatedCount = count;
			
			int expandedHeight = 0;
			
			// Get origin list elements child container
			View listItem = this.getChildAt(0);
			
			for( int i = 0; i < count; i++ ) {
				if( listItem != null ){
					expandedHeight += listItem.getHeight();
				}
			}
			
			// A zero total means no row height was available, so no divider space is added, the
			// height stays 0 and the count is not kept, so the next call measures again.
			if(expandedHeight == 0){
				// first loading
				_expandedHeight = expandedHeight;
				_calculatedCount = 0;
			}else {
				_expandedHeight = expandedHeight + (_calculatedCount * divider);
			}
		} // End for recalculated height
		
		int ret_value = 0;
		// An empty list always reports 0 and clears the cached height.
		if(count>0){
			ret_value = _expandedHeight;
		}else{
			_expandedHeight = 0;
			ret_value = 0;
		}
		return ret_value;
	}
	
	protected void onDraw(Canvas canvas) {
		// Layout params are reset only when the count changes, because setLayoutParams asks for
		// another layout pass. While the rows are not laid out yet, their height is unknown: the
		// list keeps its size and the next draw tries again.
		int expandedHeight = getExpandedHeight();
		if(this.getCount() != old_count && (expandedHeight > 0 || this.getCount() == 0)){
			old_count = this.getCount();

            // getLayoutParams must return non-null here, so the view needs layout params from its
            // parent.
            params = this.getLayoutParams();
            params.height = expandedHeight;
            this.setLayoutParams(params);
		}
	    super.onDraw(canvas);
	}

}
