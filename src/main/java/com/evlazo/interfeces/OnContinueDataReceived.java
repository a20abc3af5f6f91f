/*
 * Callback that delivers a list of ContinueObject entries to its implementer as an ArrayList.
 */
package com.evlazo.interfeces;

import com.evlazo.models.continueWatching.ContinueObject;

import java.util.ArrayList;

public interface OnContinueDataReceived {
    public void setContinueData(ArrayList<ContinueObject> continueObjects);
}
