/*
 * Request factory for the "2/files/upload" route that turns a ServiceException into an ErrorValue
 * carrying its namespace, options and path-or-value payload.
 */
package app.backup;

public final class UploadFileRequestFactory extends BaseRequestFactory {

  public UploadFileRequestFactory(Validations.Settings validationSettings) {
    super(validationSettings, ApiTypes.Kind.DEFAULT, PathOrOtherValue.Serializer.INSTANCE);
  }

  @Override
  protected final ApiException2 createUploadRequest(ServiceException remoteException) {
    return new ErrorValue("2/files/upload", remoteException.namespace, remoteException.options, (PathOrOtherValue) remoteException.pathOrValue);
  }
}
