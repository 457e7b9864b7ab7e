/*
 * Immutable request describing one uploaded recording: its cameraSN, stream ID, file name, file
 * size, capture time and duration. All fields are public and final, so each value is set once by
 * the constructor and cannot change afterwards.
 */
package com.lorrifen.wms.protocol;

public class NotifyS3UploadRequest {
    public final String cameraSN;
    public final long streamID;
    public final String fileName;
    public final long fileSize;
    public final long captureTime;
    public final int duration;

    public NotifyS3UploadRequest(String cameraSN, long streamID, String fileName, long fileSize, long captureTime, int duration) {
        this.cameraSN = cameraSN;
        this.streamID = streamID;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.captureTime = captureTime;
        this.duration = duration;
    }

}
