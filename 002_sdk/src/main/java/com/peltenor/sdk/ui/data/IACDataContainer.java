/*
 * Lets a component hand out the ACDataProvider it owns.
 */
package com.peltenor.sdk.ui.data;

public interface IACDataContainer {
    ACDataProvider getACDataProvider();
}
