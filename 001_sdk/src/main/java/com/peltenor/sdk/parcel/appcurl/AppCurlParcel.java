/*
 * Abstract base for Appcurl-domain requests: each one sends its parameters as GET values, expects
 * a JSON reply and is rejected when no connection is available.
 */
package com.peltenor.sdk.parcel.appcurl;

import com.peltenor.sdk.parcel.RequestParcel;

public abstract class AppCurlParcel extends RequestParcel {

    @SuppressWarnings("unused")
    public AppCurlParcel() {
    }

    public AppCurlParcel(String registryId, Type type) {
        super(registryId, type, ParamsType.Get, ResponseType.JSON);
        setDomainType(DomainType.Appcurl);
        setNoConnectionReaction(NoConnectionReaction.Reject);
    }
}
