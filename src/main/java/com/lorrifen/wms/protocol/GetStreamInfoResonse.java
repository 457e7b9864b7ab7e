/*
 * Immutable pair of a stream ID and a user ID, fixed at construction.
 */
package com.lorrifen.wms.protocol;

public class GetStreamInfoResonse {
    public final long streamID;
    public final String userID;


    public GetStreamInfoResonse(long streamID, String userID) {
        this.streamID = streamID;
        this.userID = userID;
    }

}
