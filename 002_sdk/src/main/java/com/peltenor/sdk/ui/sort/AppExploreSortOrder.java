/*
 * Defines the three sort choices for the app explore list in a fixed array whose indices equal the
 * ordinals, so a saved ordinal maps straight back to its option through get.
 */
package com.peltenor.sdk.ui.sort;

import android.content.Context;

import com.peltenor.sdk.common.PreferencesManager;
import com.peltenor.sdk.ui.R;

/**
 * This class helps define all available order by for search application.
 * 
 */
public class AppExploreSortOrder extends AbstractSortOrder {	
	
	private  static final AbstractSortOrder ELEMENTS[] = {
		
		new AppExploreSortOrder(0, R.string.airm_app_sort_river, "lta+desc"),
		new AppExploreSortOrder(1, R.string.airm_app_sort_popular, "pi+desc"),
		new AppExploreSortOrder(2, R.string.airm_app_sort_newest, "pdate+desc")
	};

	AppExploreSortOrder() {}

	/**
	 * @param i 
	 * @param titleId
	 * @param orderCommand
	 */
	AppExploreSortOrder(int i, int titleId, String orderCommand) {
		super(i, titleId, orderCommand);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getHeaderId() {
		return R.string.airm_app_sort_title_header;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public ITileSortOrder[] getValues() {
		return ELEMENTS;
	}
	
	/**
	 * Valid i is 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static ITileSortOrder get(int i){
		return ELEMENTS[i];
	}


	/**
	 * Load default order value for application application sort.
	 * 
	 * @param context
	 * @return
	 */
	public static ITileSortOrder loadDefaultValue(Context context){
			
		// With no stored value, the default 0 picks the first option; a saved 2 returns the
		// "pdate+desc" option.
		int defaultValue = PreferencesManager.getIntValue(context, AppExploreSortOrder.class.getSimpleName(), 0);
		ITileSortOrder order = AppExploreSortOrder.get(defaultValue);
		
		return order;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CharSequence[] getNames(Context context) {
		
		// Names follow the array order, so names[i] is the title of the option with ordinal i.
		CharSequence[] names = new CharSequence[ELEMENTS.length];
		for (int i = 0; i < ELEMENTS.length; i++) {
			names[i] = context.getString(ELEMENTS[i].getTitleId());
		}
		return names;
	}

}
