/*
 * Tests the paths RecordedMediaInfo builds. The storage key is prefix/user/camera/stream id/file,
 * and a trailing slash on the prefix is not doubled. The flag file name is the file name,
 * ".upload-", the camera and the third constructor argument. An empty user or a stream id of 0
 * puts files under default/camera, with no prefix segment when the prefix is empty.
 */
package com.lorrifen.wms.protocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RecordedMediaInfoTest {
    @Test
    void storageKeyAndFlagFile() {
        RecordedMediaInfo info = new RecordedMediaInfo("cam1_a.mp4", "cam1", 5, 7, "u");

        assertEquals("p/u/cam1/7/cam1_a.mp4", info.getS3StorageKey("p"));
        assertEquals("p/u/cam1/7/cam1_a.mp4", info.getS3StorageKey("p/"));
        assertEquals("cam1_a.mp4.upload-cam1-5", info.getUploadFlagFileName());
    }

    @Test
    void defaultDirWithoutUserOrStream() {
        assertEquals("p/default/cam1", new RecordedMediaInfo("m.mp4", "cam1", 5, 7, "").getS3StorageDir("p"));
        assertEquals("default/cam1", new RecordedMediaInfo("m.mp4", "cam1", 5, 0, "u").getS3StorageDir(""));
    }
}
