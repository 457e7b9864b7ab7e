/*
 * Uploads local files to S3 or an S3-compatible store through a single TransferManager built in
 * the constructor from static credentials and either a custom endpoint or a region. Uploads return
 * an Upload handle, optionally with AES-256 server-side encryption, and an interrupted upload can
 * be resumed from a file holding its serialized state. The same manager serves the raw client,
 * multipart cleanup and shutdown, so shutdown should come last.
 */
package com.lorrifen.wms;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.PersistableUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class AwsS3Uploader {
    /**
     * Owns the S3 client built in the constructor, which getS3Client hands out and shutdown
     * closes.
     */
    private TransferManager transferManager;

    public AwsS3Uploader(String accessKeyID, String accessKeySecret, String host, String region) {
        // The key pair is fixed for the life of this uploader; there is no refresh of credentials.
        AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyID, accessKeySecret));

        // A custom host gets a path-style endpoint; otherwise the standard regional endpoint is used
        AmazonS3ClientBuilder awsS3ClientBuilder = AmazonS3Client.builder()
                .withCredentials(awsCredentialsProvider);
        if(host != null && host.length() > 0) {
            // With a custom host, path-style access puts the bucket in the URL path rather than
            // the hostname, and region serves only as the signing region for that endpoint.
            awsS3ClientBuilder.withPathStyleAccessEnabled(true).withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(host, region));
        } else  {
            awsS3ClientBuilder.withRegion(region);
        }
        // The TransferManager splits large files into multipart uploads and runs parts
        // concurrently on its own thread pool.
        this.transferManager = TransferManagerBuilder
                .standard()
                .withS3Client(awsS3ClientBuilder.build())
                .build();
    }

    public AmazonS3 getS3Client() {
        return this.transferManager.getAmazonS3Client();
    }

    public Upload upload(String bucketName, String keyName, File localFile, boolean serverEncryption) {
        if (serverEncryption) {
            return uploadObjectWithSSEEncryption(bucketName, keyName, localFile);
        } else {
            return uploadObjectWithoutEcryption(bucketName, keyName, localFile);
        }
    }

    /**
     * Will abort unfinished multipart uploads
     * @param bucketName
     */
    public void abortUnfinishedUploads(String bucketName) {
        // Passing the current time aborts every multipart upload in the bucket started before this
        // call, including ones from other uploaders.
        transferManager.abortMultipartUploads(bucketName, new Date());
    }

    public void shutdown() {
        // The true flag shuts down the wrapped S3 client too, so getS3Client results stop working
        // afterwards.
        this.transferManager.shutdownNow(true);
    }

    public Upload resumeUpload(File uploadFlagFile) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(uploadFlagFile);
        try {
            // The file must hold state persisted from an earlier multipart upload; the upload
            // continues with the parts not yet sent.
            PersistableUpload persistableUpload = PersistableTransfer.deserializeFrom(fis);
            return this.transferManager.resumeUpload(persistableUpload);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    //ignore
                }
            }
        }
    }

    private Upload uploadObjectWithSSEEncryption(String bucketName, String keyName, File localFile) {
        ObjectMetadata objectMetadata = new ObjectMetadata();
        // Sets the server-side encryption header so S3 encrypts the stored object with its managed
        // AES-256 keys.
        objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        PutObjectRequest putRequest = new PutObjectRequest(bucketName, keyName, localFile)
            .withMetadata(objectMetadata);
        return transferManager.upload(putRequest);
    }

    private Upload uploadObjectWithoutEcryption(String bucketName, String keyName, File localFile) {
        return transferManager.upload(bucketName, keyName, localFile);
    }
}
