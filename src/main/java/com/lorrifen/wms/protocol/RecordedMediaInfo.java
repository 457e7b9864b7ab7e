/*
 * Describes one recorded media file and derives its S3 location. getS3StorageKey joins the
 * directory from getS3StorageDir with the file name from getS3StorageFileName. Because every field
 * is final, each result depends only on the constructor arguments and the prefix passed in.
 */
package com.lorrifen.wms.protocol;

import com.wowza.util.StringUtils;

public class RecordedMediaInfo {
    public final String mediaName;
    public final String streamName;
    public final String cameraSN;
    public final long clientID;
    public final long streamID;
    public final String userID;

    public RecordedMediaInfo(String mediaName, String streamName, long clientID, long streamID,
            String userID) {
        this.mediaName = mediaName;
        this.streamName = streamName;
        // cameraSN always holds the stream name, since no separate argument sets it.
        this.cameraSN = streamName;
        this.clientID = clientID;
        this.streamID = streamID;
        this.userID = userID;
    }


    public String getUploadFlagFileName() {
        // Example: mediaName "a.mp4", streamName "cam1" and clientID 7 give "a.mp4.upload-cam1-7".
        return mediaName + ".upload-" + streamName + "-" + clientID;
    }


    public String getS3StorageDir(String storePrefix) {
        String resultPrefix = "";

        if (!StringUtils.isEmpty(storePrefix)) {
            // A slash is added only when missing, so "rec" and "rec/" both become "rec/"; an empty
            // prefix adds nothing.
            resultPrefix = storePrefix + (storePrefix.endsWith("/") ? "" : "/");
        }

        // Without a known user and stream, media goes under a shared "default" directory
        if (userID.equals("") || streamID == 0) {
            resultPrefix += "default/" + cameraSN;
        } else {
            resultPrefix += userID + "/" + cameraSN + "/" + streamID;
        }

        return resultPrefix;
    }

    public String getS3StorageFileName() {
        return mediaName;
    }

    public String getS3StorageKey(String storePrefix) {
        String prefix = getS3StorageDir(storePrefix);
        String fileName = getS3StorageFileName();

        // Trailing slashes are stripped before joining, so the key has exactly one separator;
        // "rec/u1/cam1/5" plus "a.mp4" gives "rec/u1/cam1/5/a.mp4".
        return prefix.replaceAll("/+$", "") + "/" + fileName;
    }


}
