package com.peltenor.sdk.ui.sort;

import android.content.Context;

/**
 * This interface define order by model.
 * 
 */
public interface ITileSortOrder {
		

	/**
	 * Title of order by
	 */
	int getTitleId();
	
	/**
	 * Order by command
	 */
	String getOrderCommand();
	
	
	/**
	 * Order by ID
	 */
	int getOrdinal();

	/**
	 * Title id for header of asset type
	 * @return
	 */
	int getHeaderId();

	/**
	 * Get all values of all assent in category
	 * @return
	 */
	ITileSortOrder[] getValues();

	/**
	 * Get name of asset order by
	 * @param context
	 * @return
	 */
	CharSequence[] getNames(Context context);
	
	
	/**
	 * Saving value of order by into Preferences
	 * 
	 */
	void saveDefaultValue(Context context);
	
	/**
	 * Compare between 2 object
	 * @param object
	 * @return
	 */
	boolean equals(ITileSortOrder object);
}
