package com.peltenor.sdk.parcel.api2;

import com.peltenor.sdk.parcel.RequestParcel;

public class Api2BaseRequestParcel extends RequestParcel {

	public Api2BaseRequestParcel() {
	}

	public Api2BaseRequestParcel(
			final String application,
			final Type type,
			final ParamsType paramsType,
			final ResponseType responseType) {
		super(application, type, paramsType, responseType);
		// Every API2 request is tagged with the API2 domain after the base setup.
		setDomainType(DomainType.API2);
	}
}
