/*
 * Fixes the JSON shapes. Gson writes NotifyS3UploadRequest with the fields in the order cameraSN,
 * streamID, fileName, fileSize, captureTime, duration, and reads GetStreamInfoResonse's streamID
 * and userID.
 */
package com.lorrifen.wms.protocol;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProtocolJsonTest {
    @Test
    void uploadNoticeAndStreamInfoShapes() {
        assertEquals("{\"cameraSN\":\"cam1\",\"streamID\":7,\"fileName\":\"a.mp4\",\"fileSize\":10,\"captureTime\":20,\"duration\":30}",
                new Gson().toJson(new NotifyS3UploadRequest("cam1", 7, "a.mp4", 10, 20, 30)));

        GetStreamInfoResonse info = new Gson().fromJson("{\"streamID\":7,\"userID\":\"u\"}", GetStreamInfoResonse.class);
        assertEquals(7, info.streamID);
        assertEquals("u", info.userID);
    }
}
