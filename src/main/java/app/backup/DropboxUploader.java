package app.backup;

import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class DropboxUploader {

    private static final String TAG = DropboxUploader.class.getName();

    /**
     * 4 << 20 = 4,194,304 bytes per chunk.
     */
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 4L << 20;          // 4MiB
    private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

    /**
     * Uploads small file in one request.
     *
     * @param dbxClient Dropbox user authenticated client
     * @param input     file with the data to upload
     * @param path      name to set for the file in Dropbox
     * @return Uploaded file metadata.
     */
    private static FileMetadata uploadSmall(DbxClientV2 dbxClient,
                                            StorageFile input,
                                            String path) throws DbxException, IOException
    {
        // The stream is closed in the finally block even when the upload throws.
        InputStream inputStream = input.openInput();
        FileMetadata metadata;
        try {
            metadata = dbxClient.files().uploadBuilder(path)
                    .withMode(WriteMode.ADD)
                    .uploadAndFinish(inputStream);
        } finally {
            inputStream.close();
        }

        return metadata;
    }

    /** performs either a chunked or non-chunked upload function */
    public static FileMetadata upload(DbxClientV2 dbxClient, StorageFile input, String path, CloudSync.ProgressListener listener) throws DbxException, IOException {
        // Files up to two chunks (8,388,608 bytes) go in one request. Only larger files take the
        // chunked path, so its size check never fires from here.
        if (input.getLength() <= CHUNKED_UPLOAD_CHUNK_SIZE * 2) {
            return uploadSmall(dbxClient,
                    input,
                    path);
        }
        else {
            return uploadChunked(dbxClient,
                    input,
                    path,
                    listener
                    );
        }
    }

    /**
     * Uploads large file in chunks. When upload is completed, returns the file metadata.
     *
     * @param dbxClient Dropbox user authenticated client
     * @param file      file with the data to upload
     * @param path      name to set for the file in Dropbox
     * @param listener  receives the number of bytes uploaded so far
     */
    private static FileMetadata uploadChunked(DbxClientV2 dbxClient, StorageFile file, String path, CloudSync.ProgressListener listener) throws DbxException, IOException
    {
        long length = file.getLength();
        if (length < CHUNKED_UPLOAD_CHUNK_SIZE) {
            throw new RuntimeException("File too small, use upload() instead.");
        }
        long uploaded = 0L;
        String sessionId = null;

        // Each attempt reopens the file and skips to the confirmed offset, resuming instead of
        // restarting.
        for(int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {

            if(i > 0)
                Log.i(TAG, "Retrying chunked upload (" + (i+1)  + " / " + CHUNKED_UPLOAD_MAX_ATTEMPTS + " attempts)");

            InputStream inputStream = file.openInput();
            try {
                inputStream.skip(uploaded);

                // (1) Start

                if (sessionId == null) {
                    sessionId = dbxClient.files().uploadSessionStart()
                            .uploadAndFinish(inputStream, CHUNKED_UPLOAD_CHUNK_SIZE)
                            .getSessionId();
                    // The offset advances only after a chunk succeeds, so a failed chunk is resent
                    // on the next attempt.
                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                    listener.onProgress(uploaded);
                }

                UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);

                // (2) Append

                while ((length - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
                    dbxClient.files().uploadSessionAppendV2(cursor)
                            .uploadAndFinish(inputStream, CHUNKED_UPLOAD_CHUNK_SIZE);
                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                    listener.onProgress(uploaded);
                    // The cursor offset must equal the bytes the server holds, or the server
                    // rejects the append.
                    cursor = new UploadSessionCursor(sessionId, uploaded);
                }

                // (3) Finish

                long remaining = length - uploaded;

                CommitInfo commitInfo = CommitInfo.newBuilder(path)
                        .withMode(WriteMode.ADD)
                        .build();

                return dbxClient.files().uploadSessionFinish(cursor, commitInfo)
                        .uploadAndFinish(inputStream, remaining);
            }
            catch (RetryException e)
            {
                // Waits the server-requested delay, then the loop retries.
                long backoff  = e.getBackoffMillis();

                try {
                    Thread.sleep(backoff);
                }
                catch(InterruptedException ie) {
                    Log.e(TAG, "Error uploading to Dropbox: interrupted during backoff.");
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Upload to Dropbox interrupted during backoff.");
                }
            }
            catch(NetworkIOException e) {
                // network error: try again with the next attempt
            }
            catch(UploadSessionLookupErrorException e) {
                // check if the error is for the offset, in which case we can correct.
                if (e.errorValue.isIncorrectOffset()) {
                    // Adopts the server's offset. The next attempt skips to it.
                    uploaded = e.errorValue
                            .getIncorrectOffsetValue()
                            .getCorrectOffset();
                }
                else {
                    throw e;
                }
            }
            catch(UploadSessionFinishErrorException e) {
                // check if the error is an incorrect offset, in which case we try again.
                if (!e.errorValue.isLookupFailed() || !e.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    throw e;
                }
                uploaded = e.errorValue.getLookupFailedValue()
                        .getIncorrectOffsetValue()
                        .getCorrectOffset();
            }
            catch(DbxException e) {
                throw e;
            }
            catch(IOException e) {
                throw e;
            }
            finally {
                inputStream.close();
            }
        }
        // All attempts failed. The wrapper type lets the caller report this as a network error.
        throw new NetworkIOException(new IOException("Maxed out upload attempts to Dropbox."));
    }
}
