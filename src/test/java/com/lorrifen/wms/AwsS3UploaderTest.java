/*
 * Tests AwsS3Uploader against an S3 mock that runs as a separate Java process. The class-wide
 * setup picks a free port, starts the mock with the recordings bucket already made, polls until it
 * answers HTTP, and then builds one uploader that every test shares. The tests read objects back
 * to check plain and AES-256 uploads, resume a multipart upload from a serialized
 * PersistableUpload flag file, and abort multipart uploads left open. The uploader and the mock
 * are torn down once, after all tests.
 */
package com.lorrifen.wms;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.transfer.PersistableUpload;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs against the S3 mock that the build copies to target/s3mock.jar, started on a free loopback port. */
class AwsS3UploaderTest {
    private static final String BUCKET = "recordings";
    private static Process mock;
    private static AwsS3Uploader uploader;

    @TempDir
    File dir;

    @BeforeAll
    static void startMock() throws Exception {
        int port;
        // Binding port 0 and then closing the socket finds a port that is free at that moment,
        // which the mock is then told to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The mock's standard output and errors are merged into target/s3mock.log, so a failed
        // start can be looked into there.
        mock = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/s3mock.jar", "--server.port=0",
                "--com.adobe.testing.s3mock.httpPort=" + port, "--com.adobe.testing.s3mock.store.initialBuckets=" + BUCKET)
                .redirectErrorStream(true).redirectOutput(new File("target/s3mock.log")).start();
        String host = "http://127.0.0.1:" + port;
        // Polls every 250 ms, and any HTTP answer, even an error status, means the mock is up.
        // After 241 failed tries, about 60 s, the last connection error is rethrown and the class
        // fails.
        for (int i = 0; ; i++) {
            try {
                ((HttpURLConnection) new URL(host + "/").openConnection()).getResponseCode();
                break;
            } catch (IOException notYet) {
                if (i == 240) {
                    throw notYet;
                }
                Thread.sleep(250);
            }
        }
        uploader = new AwsS3Uploader("key", "secret", host, "us-east-1");
    }

    @AfterAll
    static void stopMock() throws Exception {
        // The uploader is still null if setup threw before creating it.
        if (uploader != null) {
            uploader.shutdown();
        }
        mock.destroy();
        mock.waitFor();
    }

    private File file(String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Test
    void uploadsWithAndWithoutEncryption() throws Exception {
        // Both uploads go through the same shared uploader, and waitForCompletion blocks, so each
        // object exists before it is read back.
        uploader.upload(BUCKET, "plain/a.mp4", file("a.mp4", "plain content"), false).waitForCompletion();
        uploader.upload(BUCKET, "sse/b.mp4", file("b.mp4", "secret content"), true).waitForCompletion();

        AmazonS3 s3 = uploader.getS3Client();
        assertEquals("plain content", s3.getObjectAsString(BUCKET, "plain/a.mp4"));
        assertEquals("secret content", s3.getObjectAsString(BUCKET, "sse/b.mp4"));
        // Only the upload made with true must carry the AES-256 server-side encryption algorithm.
        assertEquals(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION, s3.getObjectMetadata(BUCKET, "sse/b.mp4").getSSEAlgorithm());
    }

    @Test
    void resumesAMultipartUploadFromItsFlagFile() throws Exception {
        File media = file("c.mp4", "resumed content");
        String uploadId = uploader.getS3Client().initiateMultipartUpload(new InitiateMultipartUploadRequest(BUCKET, "resumed/c.mp4")).getUploadId();
        // Named in the pattern of RecordedMediaInfo.getUploadFlagFileName, e.g.
        // cam1_a.mp4.upload-cam1-5.
        File flagFile = new File(dir, "c.mp4.upload-cam1-1");
        try (FileOutputStream out = new FileOutputStream(flagFile)) {
            // The saved state holds the bucket, key, local file path, the upload id the mock
            // issued, a 5 MiB part size and a multipart threshold of 1.
            new PersistableUpload(BUCKET, "resumed/c.mp4", media.getAbsolutePath(), uploadId, 5 * 1024 * 1024, 1).serialize(out);
        }

        uploader.resumeUpload(flagFile).waitForCompletion();

        AmazonS3 s3 = uploader.getS3Client();
        assertEquals("resumed content", s3.getObjectAsString(BUCKET, "resumed/c.mp4"));
        // Resuming must also complete the multipart upload, so none is left open under the prefix.
        assertTrue(s3.listMultipartUploads(new ListMultipartUploadsRequest(BUCKET).withPrefix("resumed/")).getMultipartUploads().isEmpty());
    }

    @Test
    void abortsUnfinishedUploads() throws Exception {
        AmazonS3 s3 = uploader.getS3Client();
        s3.initiateMultipartUpload(new InitiateMultipartUploadRequest(BUCKET, "unfinished/d.mp4"));
        // Waits a second so that the open upload's start time is in the past when
        // abortUnfinishedUploads runs.
        Thread.sleep(1000);

        uploader.abortUnfinishedUploads(BUCKET);

        // Lists the whole bucket, so any upload that other tests left open must also be gone.
        assertTrue(s3.listMultipartUploads(new ListMultipartUploadsRequest(BUCKET)).getMultipartUploads().isEmpty());
    }
}
