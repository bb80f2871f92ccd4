package com.peltenor.sdk.ui.adapter;

/**
 * Controller to instantiate paged load
 * 
 */
public interface IPageLoadController {
	/**
	 * Receives the adapter position whose binding triggered the request.
	 */
	public void loadNextDataPage(int lastLoadFromIdx);
}
