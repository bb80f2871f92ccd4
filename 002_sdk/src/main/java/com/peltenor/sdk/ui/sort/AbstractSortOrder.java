/*
 * Holds one sort option as an ordinal, a title string resource id and an order command, and saves
 * the chosen ordinal in preferences.
 */
package com.peltenor.sdk.ui.sort;

import android.content.Context;

import com.peltenor.sdk.common.PreferencesManager;

public abstract class AbstractSortOrder implements ITileSortOrder{
	
	protected int ordinal, titleId;
	protected String orderCommand;

	/**
	 * @param ordinal
	 * @param titleId
	 * @param orderCommand
	 */
	AbstractSortOrder(int ordinal, int titleId, String orderCommand){
		this.ordinal = ordinal;
		this.titleId = titleId;
		this.orderCommand = orderCommand;
	}
	
	AbstractSortOrder(){}
	
	/**
	 * Title of order by
	 */
	public int getTitleId() {
		return titleId;
	}

	/**
	 * Order by command
	 */
	public String getOrderCommand() {
		return orderCommand;
	}
	
	/**
	 * Order by ID
	 */
	@Override
	public int getOrdinal() {
		return ordinal;
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	public void saveDefaultValue(Context context){
		// The key is the runtime subclass's simple name, so each subclass keeps its own saved
		// choice, and AppExploreSortOrder reads it back under that same key.
		PreferencesManager.setIntValue(context, getClass().getSimpleName(), getOrdinal());
	}
	
	
		
	public boolean equals(ITileSortOrder object){
		// A match needs the same class and ordinal; title and command are not compared.
		if(object!=null && this.getClass().equals(object.getClass()) && this.getOrdinal()==object.getOrdinal()){
			return true;
		}else{
			return false;
		}
	}

	

}
