/*
 * Callbacks for a loading-error dialog's retry and cancel choices.
 */
package com.velrozo.muell;

public interface LoadingErrorFunctions {
    void reloadFunction();
    void cancelFunction();
}
