package com.peltenor.sdk;

/**
 * Interface for a parcel with a requirement to obtain authorization level from the user
 */

public interface IServerAuthLevel {
    /**
     * The authorization a request parcel needs before the service may process it.
     */
    public enum AuthLevel {
        None,
        UserAuth,   // logged in by Peltenor account
        AppAuth     // not logged in to Peltenor account but known about application instance
    };

    /**
     * Return auth level that is required for the request to be processed authorized by user
     * @return AuthLevel
     */
    public AuthLevel getRequiredAuth();
}
