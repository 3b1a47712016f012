/*
 * Holds two fields of a server media source, which Gson fills from the JSON keys
 * SupportsDirectPlay and Container, the same keys that AppHost.extras writes.
 */
package com.mb.android.model.dto;

import com.google.gson.annotations.SerializedName;

/** A media source as the server describes it. */
public class MediaSourceInfo {
    @SerializedName("SupportsDirectPlay")
    private boolean supportsDirectPlay;

    /**
     * Null when the JSON has no Container key.
     */
    @SerializedName("Container")
    private String container;

    public boolean getSupportsDirectPlay() {
        return supportsDirectPlay;
    }

    public String getContainer() {
        return container;
    }
}
