/*
 * Holds the outcome of an API request as either a parsed result or an exception, together with the
 * request that produced it. It also nests the concrete upload request types: a folder upload that
 * adds a parent_id form field, a stream upload and a request builder that only pass their
 * arguments to their base classes.
 */
package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Either field may be null; the no-argument constructor leaves the result, the exception and the
 * request all unset.
 */
public final class UploadResult<E extends BoxObject> {
    public Exception exception;
    public E result;
    private ApiRequest request;

    public static final class ParentFolderUploadRequest extends AbstractUploadRequest<BoxFile, ParentFolderUploadRequest> {
        private String parentId;

        /**
         * The fields already set by the base constructor are set again here, and fileName replaces
         * the empty default with the caller's name.
         */
        public ParentFolderUploadRequest(InputStream inputStream, String fileName, String parentId, String url, AuthRequest session) {
            super(BoxFile.class, inputStream, url, session);
            this.url = url;
            this.method = HttpMethod.POST;
            this.fileName = fileName;
            this.stream = inputStream;
            this.parentId = parentId;
        }

        @Override
        protected final MultipartRequest buildConnection() throws IOException {
            MultipartRequest request = super.buildConnection();
            String parentFolderId = this.parentId;
            MultipartRequest multipartRequest = request;
            multipartRequest.formFields.put("parent_id", parentFolderId);
            return request;
        }
    }

    public static final class StreamUploadRequest extends BaseUploadRequest<BoxObject, StreamUploadRequest> {
        public StreamUploadRequest(OutputStream outputStream, String url, AuthRequest session) {
            super(BoxObject.class, outputStream, url, session);
        }
    }

    public static final class UploadRequestBuilder extends BaseRequestBuilder<UploadRequestBuilder> {
        public UploadRequestBuilder(String url, String path, AuthRequest session) {
            super(url, path, session);
        }
    }

    public UploadResult() {
    }

    public UploadResult(E result, Exception e, ApiRequest request) {
        this.result = result;
        this.exception = e;
        this.request = request;
    }
}
