/*
 * API exception that carries the error value of a failed path lookup or write. Its message is
 * built from the prefix, kind and value, and a null value throws NullPointerException.
 */
package app.backup;

public final class ErrorValueException extends ApiException2
{
  public final PathLookupOrWriteValue errorValue;

  public ErrorValueException(String messagePrefix, String requestId, ErrorKind errorKind, PathLookupOrWriteValue errorValue)
  {
    super(requestId, errorKind, buildMessage(messagePrefix, errorKind, errorValue));
    if (errorValue == null)
      throw new NullPointerException("errorValue");
    this.errorValue = errorValue;
  }
}
