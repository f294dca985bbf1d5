/*
 * Builds the request that finishes an upload session against the 2/files/upload_session/finish
 * path, using the default endpoint and body type.
 */
package app.backup;

public final class FinishUploadSessionRequestFactory extends BaseFactory {
    public FinishUploadSessionRequestFactory(Validations.Settings config) {
        super(config, ApiConstants.Endpoint.DEFAULT, UploadSessionBody.Type.DEFAULT);
    }

    @Override
    protected final ApiException2 createRequest(ServiceException config) {
        // The body is cast to UploadSessionBody, so a body of any other type throws
        // ClassCastException here.
        return new FinishUploadSessionRequest("2/files/upload_session/finish", config.config, config.session, (UploadSessionBody) config.body);
    }
}
