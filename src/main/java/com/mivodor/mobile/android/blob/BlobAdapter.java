package com.mivodor.mobile.android.blob;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

/**
 * Uploads reply media to Azure blob storage, where the server fetches it by its URL.
 */
public class BlobAdapter {

    private static final String TAG = "BlobAdapter";
    /**
     * Azure requires lowercase container names.
     */
    private static final String containerName = "replies";

    /**
     * Blocks on the network. Returns the uploaded blob's URL, or null when the upload fails.
     */
    public static URL SendFileToBlobContainer(Context context, File file, String filename, String contentType) {
        try {
            CloudStorageAccount account = CloudStorageAccount.parse(MSSMAdapter.getStorageConnectionString(context));
            CloudBlobContainer container = account.createCloudBlobClient().getContainerReference(containerName);
            // Blobs are readable by their URL alone, so the server can fetch what a user sent.
            container.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);

            // The filename is the blob name; uploading under a name already used replaces that
            // blob.
            CloudBlockBlob blob = container.getBlockBlobReference(filename);
            // Set before upload so the content type is stored with the blob.
            blob.getProperties().setContentType(contentType);
            FileInputStream inputStream = new FileInputStream(file);
            // The length tells the service the exact byte count to read from the stream.
            blob.upload(inputStream, file.length());
            inputStream.close();

            return blob.getUri().toURL();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "Upload of " + filename + " failed: " + Log.getStackTraceString(e));
            Crashlytics.logException(e);
            // Callers must check for null; the failure is only logged.
            return null;
        }
    }
}
