/*
 * Holds an error reply as form parameters, with the error code, description and URI mapped by
 * DataKey. The copy and set methods call the parent and narrow the result to this type.
 */
package app.backup;

public class ErrorResponse extends FormParams
{
  @DataKey
  private String error;

  @DataKey(value="error_description")
  private String errorDescription;

  @DataKey(value="error_uri")
  private String errorUri;

  @Override
  public Object clone()
  {
    return (ErrorResponse)super.copy();
  }

  /**
   * clone and copyMap both delegate to copy, so the two give the same kind of copy.
   */
  @Override
  public final ParamMap copyMap()
  {
    return (ErrorResponse)super.copy();
  }

  @Override
  public final ParamMap withParameter(String paramString, Object paramObject)
  {
    return (ErrorResponse)super.withParam(paramString, paramObject);
  }
}
