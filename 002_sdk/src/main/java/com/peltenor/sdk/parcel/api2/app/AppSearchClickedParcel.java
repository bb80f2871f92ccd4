package com.peltenor.sdk.parcel.api2.app;

import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.parcel.RequestParcel;

/**
 * Report clicked on search item
 * 
 */
public class AppSearchClickedParcel extends RequestParcel {

	public AppSearchClickedParcel() {
		super();
	}

	/**
	 * The tracking URL is set as the operation under OperationAsURL, and this request needs no
	 * authentication.
	 */
	public AppSearchClickedParcel(String connectionUid, String trackingURL) {
		super(connectionUid, Type.Post, RequestParcel.ParamsType.Get,
				ResponseType.JSON);

		setDomainType(DomainType.OperationAsURL);
		setOperation(trackingURL);
	}

	@Override
	public IServerAuthLevel.AuthLevel getAuthLevel() {
		return IServerAuthLevel.AuthLevel.None;
	}

}
