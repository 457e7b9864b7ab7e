// Example of the library calls: reads an MP4 recording's meta, uploads it to S3 and posts the upload notice.
package example;

import com.google.gson.Gson;
import com.lorrifen.wms.AwsS3Uploader;
import com.lorrifen.wms.Mp4Parser;
import com.lorrifen.wms.WSClient;
import com.lorrifen.wms.protocol.NotifyS3UploadRequest;
import com.lorrifen.wms.protocol.RecordedMediaInfo;

import java.io.File;

public class UploadRecording {
    public static void main(String[] args) throws Exception {
        // Six arguments are required. The seventh, a storage prefix, is optional and passed as
        // null when absent.
        if (args.length < 6) {
            System.out.println("usage: UploadRecording MP4_FILE S3_HOST BUCKET NOTIFY_URL STREAM_ID USER_ID [STORAGE_PREFIX]"
                    + "\n(key and secret from AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY)");
            // Exits with status 2 on a usage error, before any file is read.
            System.exit(2);
        }
        File file = new File(args[0]);
        Mp4Parser.MetaData meta = new Mp4Parser(file).getMeta();
        // The camera serial is the file name up to the first underscore, e.g. "cam1_x.mp4" gives
        // "cam1". A name without an underscore gives the whole name, and args[4] must parse as a
        // long.
        RecordedMediaInfo info = new RecordedMediaInfo(file.getName(), file.getName().split("_")[0], 0, Long.parseLong(args[4]), args[5]);
        String key = info.getS3StorageKey(args.length > 6 ? args[6] : null);

        AwsS3Uploader uploader = new AwsS3Uploader(System.getenv("AWS_ACCESS_KEY_ID"), System.getenv("AWS_SECRET_ACCESS_KEY"), args[1], "us-east-1");
        try {
            // waitForCompletion blocks until the upload ends, so the notice is posted only after
            // the object is stored. The false argument gives an upload without server-side
            // encryption.
            uploader.upload(args[2], key, file, false).waitForCompletion();
            System.out.println("uploaded: " + key);
            System.out.println("duration: " + meta.duration + " ms, capture time: " + meta.captureTime + ", size: " + meta.fileSize);

            NotifyS3UploadRequest notice = new NotifyS3UploadRequest(info.cameraSN, info.streamID, info.getS3StorageFileName(),
                    meta.fileSize, meta.captureTime, meta.duration);
            // post gives null when no answer arrives, such as on a refused connection, hence the
            // check below.
            WSClient.Response response = new WSClient().post(args[3], new Gson().toJson(notice));
            System.out.println("notify response: " + (response == null ? "none" : String.valueOf(response.status)));
        } finally {
            // Runs in finally, so the uploader is shut down even when the upload or the notice
            // throws.
            uploader.shutdown();
        }
    }
}
