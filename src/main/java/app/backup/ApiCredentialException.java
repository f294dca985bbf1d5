/*
 * Exception type that passes both of its strings unchanged to BaseApiException.
 */
package app.backup;

public final class ApiCredentialException extends BaseApiException
{
    public ApiCredentialException(final String s, final String s2) {
        super(s, s2);
    }
}
