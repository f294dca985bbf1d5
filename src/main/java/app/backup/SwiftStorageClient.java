/*
 * Uploads, downloads, lists and deletes objects in an OpenStack Swift container over HTTP, and
 * creates folder marker objects there. Every request is wrapped in a TokenAuthRequest built from
 * this client, and URLs come from the inherited buildUrl, buildPath, baseUrl and basePath. A file
 * that fits in one segment goes up as a single PUT. A larger file is split into segments that are
 * PUT one by one, skipping any segment whose remote etag already equals the local MD5, and then
 * joined by a Static Large Object manifest. A download resumes a partial local file with a Range
 * request, then checks the whole file against the remote etag and starts over from scratch on a
 * mismatch. Results come back as enum codes; only a few unchecked exceptions escape.
 */
package app.backup;

import android.util.Log;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client for OpenStack Swift object storage.
 */
public abstract class SwiftStorageClient extends ApiEndpoint {
    private final static String logTag = SwiftStorageClient.class.getName();


    public SwiftStorageClient(String baseUrl, String basePath, String pathPrefix) {
        super(baseUrl, basePath, pathPrefix);
    }


    /**
     * Returns 1 MiB times the smallest power of two that keeps the file at 256 segments or fewer.
     * For example, a 300 MiB file exceeds 1 MiB × 256 = 256 MiB, so the size doubles to 2 MiB,
     * whose limit of 512 MiB is enough. Any file of 256 MiB or less gets 1 MiB segments.
     */
    private static int segmentSizeFor(long size) {
        // Start at 1 MiB and double until the file fits in at most 256 segments.
        int bytesPerSegment = 1024 * 1024;

        // The cast makes the product long, because 8 MiB × 256 is already 2 GiB, past the int
        // range.
        while (size > ((long) bytesPerSegment) * 256) {
            bytesPerSegment <<= 1;
        }

        return bytesPerSegment;
    }

    /**
     * Performs an upload (a PUT request to Swift.)
     *
     * @return the etag of the entity as returned by swift, or null if the
     * upload failed.
     */
    private String uploadData(URL url, byte[] data, String contentType, boolean allowTokenRefresh, ProgressListener progress) throws IOException {
        Log.i(logTag, "* Uploading => " + url.toString());

        // Content-Length is fixed up front from the array, so the server expects exactly this many
        // bytes on every pass.
        long total = data.length;
        HttpRequest reqInfo = null;

        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", contentType);
            headers.put("Content-Length", Long.toString(total));
            HttpRequest.Request reqTemp = new HttpRequest.Request(url, "PUT", headers);

            // Each pass builds a fresh connection and rewrites the whole body. A 401 refreshes the
            // token and retries once. A 400 does so only when allowTokenRefresh is true, and any
            // other non-201 code returns null.
            boolean refreshed = false;
            while (true) {
                // Each pass builds a new request from the same template, because a connection
                // whose response has been read cannot send a second body.
                reqInfo = new TokenAuthRequest(this, reqTemp);
                // setDoOutput must come before getOutputStream, or the connection refuses to hand
                // out a stream.
                reqInfo.connection.setDoOutput(true);

                OutputStream sink = reqInfo.connection.getOutputStream();

                // Progress is reported before each 16 KiB chunk with the bytes written so far. A
                // 40000-byte body is written as 16384, 16384 and 7232 bytes, with progress calls
                // of 0, 16384 and 32768. An empty array skips the loop, which sends an empty body
                // with no progress calls; createFolder relies on this.
                for (int fedCount = 0; fedCount < data.length; ) {
                    if (progress != null) {
                        progress.onProgress(fedCount);
                    }
                    int available = data.length - fedCount;
                    int bufferSize = 16384;
                    int thisSize = Math.min(available, bufferSize);
                    sink.write(data, fedCount, thisSize);
                    // Stepping by the full buffer size only overshoots after the last, shorter
                    // chunk, and that overshoot just ends the loop.
                    fedCount += bufferSize;
                }

                // Closing the sink finishes the body, and this has to happen before the response
                // is read.
                sink.close();

                HttpRequest.Response resInfo = reqInfo.getResponse(false);

                // Only 201 Created counts as success. The returned Etag header value is passed
                // through as is.
                if (resInfo.responseCode == 201) {
                    return reqInfo.connection.getHeaderField("Etag");
                } else if (refreshed || resInfo.responseCode != 401 && !(resInfo.responseCode == 400 && allowTokenRefresh)) {
                    Log.e(logTag, "Data upload failed: " + resInfo.describe());
                    return null;
                }

                // If we got a 400 or 401 response code, refresh the auth token and try again.
                reqInfo.refreshToken();
                refreshed = true;
                // The connection is disconnected here and the field cleared, so the finally block
                // does not disconnect it a second time. The next pass assigns a fresh request.
                reqInfo.connection.disconnect();
                reqInfo = null;
            }
        } finally {
            // This covers the pass that returns or throws, for example when a write to the sink
            // fails.
            if (reqInfo != null)
                reqInfo.connection.disconnect();
        }
    }

    /**
     * Opens a new stream on every call, skips to offset, and hashes at most length bytes,
     * returning the digest as hex. If the file ends early, only the bytes present are hashed and
     * no error is raised.
     */
    private static String md5OfRange(FileStore fs, long offset, long length) throws IOException {
        InputStream is = fs.openInput();

        try {
            IoUtils.skipFully(is, offset);

            MessageDigest md5;

            byte[] buffer = new byte[16384];

            try {
                // Every Java platform must provide MD5, so this failure is rethrown unchecked
                // rather than declared.
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            int read;

            // Each read asks for at most the remaining length. When length reaches 0, the read
            // returns 0 and the loop ends; at end of stream it returns -1.
            while ((read = is.read(buffer, 0, (int) Math.min(length, buffer.length))) > 0) {
                md5.update(buffer, 0, read);

                length -= read;
            }

            return IoUtils.toHex(md5.digest());
        } finally {
            is.close();
        }
    }

    /**
     * Rebuilds the etag Swift reports. For a plain object this is the MD5 of its content. For a
     * large-object manifest, marked by the directory flag, it is the MD5 of the concatenated hex
     * MD5s of each segment. blockSizes must already be filled from the manifest.
     */
    private static String computeEtag(FileStore fs, FileEntry srcEntry) throws IOException {
        long length = fs.getLength();

        if (srcEntry.directory) {
            assert (srcEntry.blockSizes != null);

            StringBuilder sb = new StringBuilder();

            // The walk follows the manifest's segment sizes, and the last range is clipped to the
            // bytes that remain. For a 2.5 MiB file with sizes of 1 MiB each, the offsets are 0, 1
            // MiB and 2 MiB, and the third range is 0.5 MiB. Each md5OfRange call reads the file
            // again from the start.
            for (long offset = 0, i = 0; offset < length; ++i) {
                long desiredLength = srcEntry.blockSizes[(int) i];
                long remain = length - offset;
                int availableLength = (int) Math.min(remain, desiredLength);

                sb.append(md5OfRange(fs, offset, availableLength));

                offset += desiredLength;
            }

            MessageDigest cksum;

            try {
                cksum = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            // The hex strings themselves are hashed as UTF-8 text, not the raw digest bytes.
            cksum.update(sb.toString().getBytes("UTF-8"));

            return IoUtils.toHex(cksum.digest());
        } else {
            return md5OfRange(fs, 0, length);
        }
    }

    /**
     * Sends a HEAD request and returns a FileEntry whose first field holds the etag; callers later
     * read it as name. Any status other than 200, including 404, yields null.
     */
    private FileEntry fetchRemoteInfo(URL url) throws IOException {
        HttpRequest req = null;

        try {
            HttpRequest.Request reqTemp = new HttpRequest.Request(url, "HEAD");
            req = new TokenAuthRequest(this, reqTemp);

            HttpRequest.Response res = req.getResponse(true);

            if (res.responseCode != 200) {
                return null;
            }

            String etag = req.connection.getHeaderField("Etag");

            // A surrounding pair of quotes is removed so the value compares equal to the unquoted
            // hex digests computed locally.
            if (etag.charAt(0) == '"') {
                etag = etag.substring(1, etag.length() - 1);
            }

            String lengthString = req.connection.getHeaderField("Content-Length");
            long size = Long.parseLong(lengthString);
            // Only the exact header value "True" marks the object as a manifest, which is carried
            // in the entry's directory flag.
            boolean isManifest = "True".equals(req.connection.getHeaderField("X-Static-Large-Object"));

            return new FileEntry(etag, size, isManifest);
        } finally {
            if (req != null)
                req.connection.disconnect();
        }
    }

    /**
     * Fetches the stored manifest in raw form and returns each listed segment's "bytes" value in
     * manifest order. It returns null when the status is not 200 or the body is not a JSON array.
     */
    private long[] fetchSegmentSizes(String name) throws IOException {
        URL url = buildUrl(name, "?multipart-manifest=get&format=raw");
        HttpRequest req = null;

        try {
            HttpRequest.Request reqTemp = new HttpRequest.Request(url, "GET");
            req = new TokenAuthRequest(this, reqTemp);

            HttpRequest.Response res = req.getResponse(true);

            if (res.responseCode != 200) {
                Log.e(logTag, "Manifest download failed: " + res.describe());
                return null;
            }

            JsonValue jsonResponse = null;

            // The body is parsed only when the content type equals "application/json" exactly;
            // anything else is treated as an invalid manifest.
            boolean contentTypeIsJson = "application/json".equals(res.contentType);

            if (contentTypeIsJson) {
                jsonResponse = req.readJson();
            }

            if ((jsonResponse == null) || !jsonResponse.isArray()) {
                Log.e(logTag, "Got an invalid manifest.");
                return null;
            }

            JsonArray jsonArray = jsonResponse.asArray();
            long[] result = new long[jsonArray.size()];

            for (int i = 0; i < jsonArray.size(); ++i) {
                JsonObject obj = jsonArray.get(i).asObject();
                JsonValue value = obj.get("bytes");

                result[i] = value.asLong();
            }

            return result;
        } finally {
            if (req != null)
                req.connection.disconnect();
        }
    }

    public final TransferResult downloadFile(String name, FileStore dstFs, String forcedContentType, ProgressListener progress) {
        assert (!name.startsWith("/"));
        assert (!name.endsWith("/"));

        URL url;

        try {
            url = buildUrl(name);
        } catch (MalformedURLException e) {
            Log.e(logTag, "File download failed: malformed URL.", e);
            return TransferResult.CLIENT_ERROR;
        }

        Log.i(logTag, "Downloading file from URL: " + url.toString());

        // Once this is set, the local file is no longer used for resuming, and the next pass
        // downloads the whole object.
        boolean restartFromScratch = false;

        // Each restart path re-enters this loop with continue, and the finally blocks below run
        // first, closing the streams and connection of the abandoned pass.
        while (true) {
            ResumeState resumeState = null;

            // A resume is attempted only when a readable local file exists. Its length becomes the
            // number of bytes treated as already downloaded.
            if (!restartFromScratch && dstFs.isReadable()) {
                long localSize = dstFs.getLength();
                FileEntry remoteInfo;

                try {
                    remoteInfo = fetchRemoteInfo(url);
                } catch (IOException e) {
                    Log.e(logTag, "File download failed while fetching remote file information", e);
                    return TransferResult.NETWORK_ERROR;
                }

                // A missing remote object ends the download before any data moves, even if a local
                // file exists.
                if (remoteInfo == null) {
                    return TransferResult.NOT_FOUND;
                }

                // For a manifest, the segment sizes are needed later so that computeEtag can
                // rebuild its etag.
                if (remoteInfo.directory) {
                    try {
                        remoteInfo.blockSizes = fetchSegmentSizes(name);
                    } catch (IOException e) {
                        Log.e(logTag, "File download failed while fetching SLO segment sizes", e);
                        return TransferResult.NETWORK_ERROR;
                    }

                    // If the manifest cannot be read, the download starts over without resuming.
                    // On that pass resumeState stays null, so the result is not verified.
                    if (remoteInfo.blockSizes == null) {
                        dstFs.exists();
                        restartFromScratch = true;
                        continue;
                    }
                }

                resumeState = new ResumeState(localSize, remoteInfo);
            }

            // The GET is skipped when the local file is already at least as long as the remote
            // object. For example, a local 10 MB copy of a 10 MB object goes straight to
            // verification. A longer local file fails the size check there and restarts.
            if ((resumeState == null) || (resumeState.downloadedBytes < resumeState.remoteInfo.size)) {
                boolean hasPartialData = false;

                HttpRequest reqInfo = null;

                try {
                    Map<String, String> headers = new HashMap<String, String>();

                    // A local file of zero bytes sends no Range header, yet resumeState is still
                    // set, so the fresh download is verified too.
                    if ((resumeState != null) && (resumeState.downloadedBytes != 0)) {
                        hasPartialData = true;

                        // The open-ended range asks for everything from the zero-based offset
                        // onward. With 4096 local bytes the header is bytes=4096-, which continues
                        // at the 4097th byte.
                        headers.put("Range", "bytes=" + resumeState.downloadedBytes + "-");
                    }

                    String contentType;
                    HttpRequest.Response resInfo;

                    try {
                        HttpRequest.Request reqTemp = new HttpRequest.Request(url, "GET", headers);
                        reqInfo = new TokenAuthRequest(this, reqTemp);

                        resInfo = reqInfo.getResponse(true);

                        contentType = resInfo.contentType;

                        Log.d(logTag, "Will download file with content type: \"" + contentType + "\"");
                    } catch (IOException e) {
                        Log.i(logTag, "Failed to download file: network error", e);
                        return TransferResult.NETWORK_ERROR;
                    }

                    // A ranged request must get 206 Partial Content. A 200 here would mean the
                    // server ignored the range, and appending that full body would duplicate data,
                    // so it is treated as a failure.
                    int expectedCode = hasPartialData ? 206 : 200;

                    if (resInfo.responseCode != expectedCode) {
                        Log.e(logTag, "File download failed: " + resInfo.describe());
                        // Only 404 becomes NOT_FOUND; every other unexpected code becomes FAILURE.
                        return (resInfo.responseCode == 404) ? TransferResult.NOT_FOUND : TransferResult.FAILURE;
                    }

                    OutputStream os = null;
                    InputStream is = null;

                    try {
                        try {
                            is = reqInfo.connection.getInputStream();
                        } catch (IOException e) {
                            Log.e(logTag, "Failed to download file: network error", e);
                            return TransferResult.NETWORK_ERROR;
                        }

                        try {
                            if (forcedContentType != null) {
                                // A caller-supplied content type replaces the one the server
                                // reported for the local file.
                                contentType = forcedContentType;
                            }

                            // The second argument is true only when partial data exists, so new
                            // bytes are appended after it rather than replacing it.
                            os = dstFs.openOutput(contentType, hasPartialData);

                            // The listener is shifted by the bytes already present, so it sees
                            // positions in the whole file.
                            long progressOffset = (resumeState != null) ? resumeState.downloadedBytes : 0;

                            IoUtils.copyWithProgress(is, os, new ShiftedProgress(this, progress, progressOffset));
                        } catch (IoUtils.ReadException e) {
                            Log.e(logTag, "Failed to download file: network error", e);
                            return TransferResult.NETWORK_ERROR;
                        } catch (IoUtils.WriteException e) {
                            Log.e(logTag, "Failed to download file: error while writing to local file", e);
                            return TransferResult.CLIENT_ERROR;
                        } catch (IOException e) {
                            Log.e(logTag, "Failed to download file: error while creating local file", e);
                            return TransferResult.CLIENT_ERROR;
                        } catch (LicenseException e) {
                            Log.w(logTag, "Can't append data to partially downloaded file => will restart from scratch.");

                            dstFs.exists();
                            restartFromScratch = true;

                            continue;
                        } finally {
                            // Because this return sits in a finally block, a failure to close the
                            // input replaces any result the block above produced.
                            try {
                                is.close();
                            } catch (IOException e) {
                                Log.e(logTag, "Failed to download file: network error", e);
                                return TransferResult.NETWORK_ERROR;
                            }
                        }
                    } finally {
                        // The output is closed after the input. A close failure is reported as a
                        // client error, and it also overrides any earlier result.
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                Log.e(logTag, "Failed to download file: error while writing to local file", e);
                                return TransferResult.CLIENT_ERROR;
                            }
                        }
                    }
                } finally {
                    if (reqInfo != null)
                        reqInfo.connection.disconnect();
                }
            }

            // A resumed (or already complete) local file is checked against the remote etag.
            if (resumeState != null) {
                boolean resumeSuccessful = false;

                try {
                    long localLength = dstFs.getLength();

                    // The hash is computed only when the sizes match exactly, so a size mismatch
                    // fails quickly without reading the file.
                    if (localLength == resumeState.remoteInfo.size) {
                        String checksum = computeEtag(dstFs, resumeState.remoteInfo);

                        // name holds the etag taken from the HEAD response.
                        if (checksum.equals(resumeState.remoteInfo.name)) {
                            resumeSuccessful = true;
                        }
                    }
                } catch (IOException e) {
                    Log.e(logTag, "Failed to download file: error while verifying local file.", e);
                    return TransferResult.CLIENT_ERROR;
                }

                // After a mismatch, the next pass downloads everything without resuming. Since
                // resumeState will be null on that pass, its result is accepted without a second
                // check.
                if (!resumeSuccessful) {
                    Log.w(logTag, "Resumed download resulted in a corrupt file => will restart from scratch.");
                    dstFs.exists();
                    restartFromScratch = true;
                    continue;
                } else {
                    Log.i(logTag, "Resumed download was successfully verified.");
                }
            }

            // The loop is left only here, once no transfer was needed or the transfer succeeded
            // and, when resuming, was verified.
            break;
        }

        Log.i(logTag, "File download succeeded.");
        return TransferResult.SUCCESS;
    }

    public final UploadResult uploadFile(FileStore srcFs, String name, String contentType, ProgressListener progress) {
        assert (!name.startsWith("/"));
        assert (!name.endsWith("/"));

        try {
            long length = srcFs.getLength();
            // Any file over 1 MiB goes up as a segmented upload. A 5 MiB file, for example, uses 1
            // MiB segments and becomes five segments plus a manifest. An empty file goes up as a
            // plain object with an empty body.
            int bytesPerSegment = segmentSizeFor(length);

            Log.d(logTag, "Will use segment size " + bytesPerSegment + " for file size " + length);

            if (length <= bytesPerSegment) {
                Log.i(logTag, "Uploading [OBJ] => " + name);

                URL url = buildUrl(name);
                byte[] data;

                try {
                    InputStream is = srcFs.openInput();

                    try {
                        // The whole file is held in memory, which is bounded by the segment size
                        // chosen above.
                        data = IoUtils.readFully(is, (int) length);
                    } finally {
                        is.close();
                    }
                } catch (FileNotFoundException e) {
                    Log.e(logTag, "File upload failed: local file not found.", e);
                    return UploadResult.LOCAL_NOT_FOUND;
                } catch (IOException e) {
                    Log.e(logTag, "File upload failed: failed to read local file.", e);
                    return UploadResult.LOCAL_READ_ERROR;
                }

                try {
                    // allowTokenRefresh is false here, so a 400 response fails at once; a 401
                    // still triggers one refresh and retry.
                    String etag = uploadData(url, data, contentType, false, new ForwardingProgress(this, progress));
                    if (etag != null) {
                        return UploadResult.SUCCESS;
                    } else {
                        return UploadResult.NULL_ETAG;
                    }
                } catch (IOException e) {
                    Log.e(logTag, "File upload failed: network error.", e);
                    return UploadResult.NETWORK_ERROR;
                }
            } else {
                Log.i(logTag, "Uploading [SLO] => " + name);

                ArrayList<String> segmentHashes = new ArrayList<String>();
                InputStream is;

                int segmentIndex;
                long i;

                // A single stream is read in order across all segments. Each segment's data is
                // either read from it or skipped past, so the stream position always equals the
                // offset i.
                try {
                    is = srcFs.openInput();
                    segmentIndex = 0;
                    i = 0;
                } catch (Exception e) { // openInput throws FileNotFoundException undeclared
                    Log.e(logTag, "File upload failed: local file not found.", e);
                    return UploadResult.LOCAL_NOT_FOUND;
                }

                byte[] data;

                try {
                    // i is the byte offset of the current segment and segmentIndex is its number.
                    // Both move forward together at the end of each pass.
                    while (i < length) {
                        int availableLength = (int) (Math.min(length - i, bytesPerSegment));
                        // The segment path is appended directly to baseUrl; the true flag selects
                        // the segment form of the path.
                        String segmentName = buildPath(name, segmentIndex, true);
                        URL segmentUrl = new URL(baseUrl + segmentName);

                        boolean identicalSegment = false;
                        String etag = null;

                        FileEntry segmentEntry;

                        try {
                            segmentEntry = fetchRemoteInfo(segmentUrl);
                        } catch (IOException e) {
                            Log.e(logTag, "File upload failed: network error.", e);
                            return UploadResult.NETWORK_ERROR;
                        }

                        // A segment is skipped only when it already exists remotely and its etag
                        // equals the MD5 of the matching local range. This lets an interrupted
                        // upload resume: segments sent before a failure are skipped on the next
                        // call.
                        if (segmentEntry != null) {
                            try {
                                // md5OfRange opens its own stream, so the shared stream's position
                                // is not disturbed.
                                etag = md5OfRange(srcFs, i, availableLength);
                            } catch (IOException e) {
                                Log.e(logTag, "Failed upload failed: error while reading local file.", e);
                                return UploadResult.LOCAL_READ_ERROR;
                            }

                            if (segmentEntry.name.equals(etag)) {
                                identicalSegment = true;
                            }
                        }

                        if (identicalSegment) {
                            Log.i(logTag, "Skipping upload for already-uploaded segment " + segmentIndex);

                            if (progress != null) {
                                progress.onProgress(i);
                            }

                            try {
                                // Skipping keeps the shared stream aligned with the next segment's
                                // offset.
                                IoUtils.skipFully(is, availableLength);
                            } catch (IOException e) {
                                Log.e(logTag, "Failed to upload file: error while reading local file.", e);
                                return UploadResult.LOCAL_READ_ERROR;
                            }

                            // The remote etag is reused so that the manifest lists the value Swift
                            // holds for that segment.
                            etag = segmentEntry.name;
                        } else {
                            try {
                                data = IoUtils.readFully(is, availableLength);
                            } catch (IOException e) {
                                Log.e(logTag, "Failed to upload file: error while reading local file.", e);
                                return UploadResult.LOCAL_READ_ERROR;
                            }

                            try {
                                // The progress wrapper is given the segment's starting offset, so
                                // the listener sees positions in the whole file.
                                etag = uploadData(segmentUrl, data, "application/octet-stream", false, new OffsetProgress(this, progress, i));
                            } catch (IOException e) {
                                Log.e(logTag, "Failed to upload file: network error.", e);
                                return UploadResult.NETWORK_ERROR;
                            }
                        }

                        // A failed segment aborts the upload. Segments already uploaded stay
                        // remote and match on the next attempt.
                        if (etag == null) {
                            Log.e(logTag, "Failed to upload file: got a null etag.");
                            return UploadResult.NULL_ETAG;
                        }

                        segmentHashes.add(etag);

                        ++segmentIndex;
                        // The step is the full segment size. Only the last segment is shorter, and
                        // that step ends the loop.
                        i += bytesPerSegment;
                    }
                } finally {
                    // The local file is closed on every way out of the segment loop.
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(logTag, "Failed to upload file: error while reading local file.", e);
                        return UploadResult.LOCAL_READ_ERROR;
                    }
                }

                // The manifest repeats the same offset walk, so entry j pairs with the j-th
                // recorded etag and the size that was actually sent. A 2.5 MiB file at 1 MiB
                // segments gives sizes of 1048576, 1048576 and 524288.
                JsonArray jsonArray = new JsonArray();

                i = 0;

                for (int j = 0; i < length; i += bytesPerSegment, ++j) {
                    int availableLength = (int) (Math.min(length - i, bytesPerSegment));
                    JsonObject segment = new JsonObject();
                    // Each manifest path gets a leading slash and uses buildPath with the false
                    // flag.
                    segment.add("path", Json.value("/" + buildPath(name, j, false)));
                    segment.add("etag", Json.value(segmentHashes.get(j)));
                    segment.add("size_bytes", Json.value(availableLength));
                    jsonArray.add(segment);
                }

                byte[] manifestData = jsonArray.toString().getBytes("UTF-8");

                try {
                    URL manifestUrl = buildUrl(name, "?multipart-manifest=put");
                    // The manifest carries the caller's content type. Here allowTokenRefresh is
                    // true, so a 400 as well as a 401 triggers one token refresh and retry. No
                    // progress listener is passed for this small body.
                    String etag = uploadData(manifestUrl, manifestData, contentType, true, null);

                    if (etag != null) {
                        Log.i(logTag, "File upload succeeded.");
                        return UploadResult.SUCCESS;
                    } else {
                        Log.e(logTag, "Failed to upload file: got a null etag for SLO manifest.");
                        return UploadResult.NULL_ETAG;
                    }
                } catch (IOException e) {
                    Log.e(logTag, "Failed to upload file: network error.", e);
                    return UploadResult.NETWORK_ERROR;
                }
            }
        } catch (MalformedURLException e) {
            Log.e(logTag, "File upload failed: malformed URL.", e);
            // A malformed URL during upload is reported as LOCAL_READ_ERROR.
            return UploadResult.LOCAL_READ_ERROR;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists the remote files directly inside the given folder, or all remote
     * files if the folder is null.
     */
    public final FileListing listFiles(String dirName) {
        // A null folder lists the whole container and applies no name filtering below.
        boolean recursive = (dirName == null);

        String dirPath = recursive ? "" : dirName;

        URL url = null;
        HttpRequest req = null;

        try {
            // The prefix parameter narrows the server-side listing, and it is left out when
            // listing everything.
            String prefix = dirPath.equals("") ? "" : "&prefix=" + HttpRequest.urlEncode(dirPath);
            // basePath plus "/?format=json" requests the listing as a JSON array of objects.
            String urlString = basePath + "/?format=json" + prefix;

            url = new URL(baseUrl + urlString);

            HttpRequest.Request reqTemp = new HttpRequest.Request(url, "GET");
            req = new TokenAuthRequest(this, reqTemp);

            HttpRequest.Response res = req.getResponse(true);

            if (res.responseCode != 200) {
                Log.e(logTag, "Failed to get a file listing: " + res.describe());
                return new FileListing(dirName, TransferResult.FAILURE);
            }

            JsonValue jsonResponse = null;

            boolean contentTypeIsJson = "application/json".equals(res.contentType);

            if (contentTypeIsJson) {
                jsonResponse = req.readJson();
            }

            if ((jsonResponse == null) || !jsonResponse.isArray()) {
                Log.e(logTag, "Got an invalid file listing.");
                return new FileListing(dirName, TransferResult.FAILURE);
            }

            JsonArray jsonArray = (JsonArray) jsonResponse;
            List<LabeledFileEntry> entries = new ArrayList<>();

            for (JsonValue child : jsonArray) {
                JsonObject obj = (JsonObject) child;

                String name = null;
                boolean directory = false;
                String id = null;
                long size = 0;

                JsonValue value = obj.get("name");

                if (value != null) {
                    name = value.asString();
                }

                // A trailing slash marks a folder marker object, such as those createFolder makes.
                // The slash is removed, so the entry is returned under its plain name with the
                // directory flag set.
                directory = name.endsWith("/");

                if (directory) {
                    name = name.substring(0, name.length() - 1);
                }

                // Only direct children are kept. With dirName "photos/", the entry "photos/a.jpg"
                // becomes "a.jpg" and is kept, "photos/trips/x.jpg" leaves "trips/x.jpg" and is
                // dropped, and the marker "photos/trips/" becomes "trips", a directory. The marker
                // "photos/" itself becomes "photos", which fails the prefix test and is dropped.
                if (!recursive) {
                    if (!name.startsWith(dirName)) {
                        continue;
                    }

                    name = name.substring(dirName.length());

                    if (name.indexOf('/') != -1) {
                        continue;
                    }
                }

                // Missing "hash" or "bytes" keys leave the id as null and the size as 0.
                value = obj.get("hash");
                if (value != null) {
                    id = value.asString();
                }

                value = obj.get("bytes");

                if (value != null) {
                    size = value.asLong();
                }

                entries.add(new LabeledFileEntry(id, size, name, directory));
            }

            return new FileListing(dirName, TransferResult.SUCCESS, entries);
        } catch (MalformedURLException e) {
            Log.e(logTag, "Failed to get a file listing: malformed URL", e);
            return new FileListing(dirName, TransferResult.CLIENT_ERROR);
        } catch (IOException e) {
            Log.e(logTag, "Failed to get a file listing: network error", e);
            return new FileListing(dirName, TransferResult.NETWORK_ERROR);
        } finally {
            if (req != null)
                req.connection.disconnect();
        }
    }

    /**
     * Creates a zero-byte object for each path prefix ending in '/'. For "a/b/", the loop PUTs
     * "a/" and then "a/b/", and stops when iterator equals the length, 4.
     */
    public final UploadResult createFolder(String dirName) {
        assert (!dirName.startsWith("/"));
        // The trailing slash is needed to end the loop. Without it, indexOf returns -1 after the
        // last slash, iterator drops back to 0, and it never reaches the length.
        assert (dirName.endsWith("/"));

        int iterator = 0;

        try {
            do {
                iterator = dirName.indexOf('/', iterator) + 1;

                String path = dirName.substring(0, iterator);

                Log.i(logTag, "Creating folder path component: \"" + path + "\"");

                URL url = buildUrl(path);
                // Each marker must get 201 Created; the first one that does not returns NULL_ETAG,
                // and no further markers are created.
                String etag = uploadData(url, new byte[0], "application/octet-stream", false, null);
                if (etag == null) {
                    return UploadResult.NULL_ETAG;
                }
            } while (iterator != dirName.length());

            return UploadResult.SUCCESS;
        } catch (MalformedURLException e) {
            Log.e(logTag, "Failed to create remote folder: malformed URL", e);
            return UploadResult.LOCAL_READ_ERROR;
        } catch (IOException e) {
            Log.e(logTag, "Failed to create remote folder: network error", e);
            return UploadResult.NETWORK_ERROR;
        }
    }

    /**
     * A HEAD request first decides whether the object is a manifest. A manifest is deleted with
     * multipart-manifest=delete, which also removes its segments and answers 200 with a JSON
     * summary. A plain object is expected to answer 204.
     */
    public final TransferResult deleteFile(String name) {
        HttpRequest req = null;

        try {
            FileEntry remoteInfo = fetchRemoteInfo(buildUrl(name));

            if (remoteInfo == null) {
                return TransferResult.NOT_FOUND;
            }

            URL url = buildUrl(name, remoteInfo.directory ? "?multipart-manifest=delete" : "");

            try {
                Map<String, String> headers = new HashMap<String, String>();
                if (remoteInfo.directory) {
                    // For a manifest delete, the Accept header asks for the JSON summary that is
                    // parsed below.
                    headers.put("Content-Type", "");
                    headers.put("Accept", "application/json");
                }
                HttpRequest.Request reqTemp = new HttpRequest.Request(url, "DELETE", headers);
                req = new TokenAuthRequest(this, reqTemp);

                HttpRequest.Response res = req.getResponse(true);

                if (!remoteInfo.directory && (res.responseCode == 204)) {
                    Log.i(logTag, "File deletion succeeded (regular): \"" + name + "\"");
                    return TransferResult.SUCCESS;
                }

                if (remoteInfo.directory && (res.responseCode == 200)) {
                    JsonValue jsonResponse = null;
                    boolean contentTypeIsJson = "application/json".equals(res.contentType);

                    if (contentTypeIsJson) {
                        jsonResponse = req.readJson();
                    }

                    if ((jsonResponse != null) && jsonResponse.isObject()) {
                        JsonObject obj = jsonResponse.asObject();

                        String status = null;

                        JsonValue value = obj.get("Response Status");

                        if (value != null) {
                            status = value.asString();
                        }

                        if (status != null) {
                            // The summary's status text must start with "200 "; any other text
                            // fails the deletion even though the HTTP code was 200.
                            if (!status.startsWith("200 ")) {
                                Log.e(logTag, "File deletion failed (SLO): " + status);
                                return TransferResult.FAILURE;
                            }
                        } else {
                            // A missing status, missing counts or an unparseable body only log a
                            // warning, and the deletion still counts as a success.
                            Log.w(logTag, "Missing response status after SLO deletion.");
                        }

                        JsonValue deletedValue = obj.get("Number Deleted");

                        JsonValue notFoundValue = obj.get("Number Not Found");

                        if ((deletedValue != null) && (notFoundValue != null)) {
                            deletedValue.asInt();
                            int notFound = notFoundValue.asInt();
                            // Segments that were already gone are only logged and do not change
                            // the result.
                            if (notFound != 0) {
                                Log.w(logTag, notFound + " SLO segments were not found at deletion time!");
                            }
                        } else {
                            Log.w(logTag, "Missing segment information after SLO deletion.");
                        }
                    } else {
                        Log.w(logTag, "SLO deletion returned a malformed response.");
                    }

                    Log.i(logTag, "File deletion succeeded (SLO): \"" + name + "\"");
                    return TransferResult.SUCCESS;
                }

                // A 404 here means the object vanished between the HEAD and the DELETE.
                if (res.responseCode == 404) {
                    Log.e(logTag, "File deletion failed - Doesn't exist");
                    return TransferResult.NOT_FOUND;
                }

                Log.e(logTag, "File deletion failed: " + res.describe());
                return TransferResult.FAILURE;
            } finally {
                if (req != null)
                    req.connection.disconnect();
            }
        } catch (MalformedURLException e) {
            Log.e(logTag, "Remote file deletion failed: malformed URL.", e);
            return TransferResult.CLIENT_ERROR;
        } catch (IOException e) {
            Log.e(logTag, "Remote file deletion failed: network error.", e);
            return TransferResult.NETWORK_ERROR;
        }
    }

    /**
     * Pairs the local byte count with the remote entry fetched for the same object.
     * downloadedBytes can exceed the remote size, and downloadFile then restarts.
     */
    static final class ResumeState {
        public final long downloadedBytes;
        public final FileEntry remoteInfo;

        public ResumeState(long downloadedBytes, FileEntry remoteInfo) {
            this.downloadedBytes = downloadedBytes;
            this.remoteInfo = remoteInfo;
        }
    }

    public enum TransferResult {SUCCESS, NOT_FOUND, NETWORK_ERROR, FAILURE, CLIENT_ERROR}

    public enum UploadResult {SUCCESS, LOCAL_NOT_FOUND, NETWORK_ERROR, LOCAL_READ_ERROR, NULL_ETAG}

    /**
     * The result of listFiles. entries is set only when status is SUCCESS and is null otherwise.
     * name holds the requested folder, which is null for a full listing.
     */
    public static final class FileListing {
        private String name;
        public final TransferResult status;
        public final List<LabeledFileEntry> entries;

        public FileListing(String name, TransferResult status) {
            this(name, status, null);

            // The short constructor is meant only for failures, which carry no entries.
            assert (status != TransferResult.SUCCESS);
        }

        public FileListing(String name, TransferResult status, List<LabeledFileEntry> entries) {
            this.name = name;
            this.status = status;
            this.entries = entries;
        }
    }
}
