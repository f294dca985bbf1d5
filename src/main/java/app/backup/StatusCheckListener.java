/*
 * Passes each HTTP response to the optional delegate first. Then, if the status is outside 200 to
 * 299 and config.throwOnError is set, it throws the exception that errorFactory builds. The
 * delegate sees failing responses too.
 */
package app.backup;

public final class StatusCheckListener implements TaskCallback
{
    private ErrorFactory errorFactory;
    private TaskCallback delegate;
    private RequestConfig config;

    StatusCheckListener(ErrorFactory errorFactory, TaskCallback delegate, RequestConfig config)
    {
        this.errorFactory = errorFactory;
        this.delegate = delegate;
        this.config = config;
    }

    @Override
    public final void invoke(HttpResponse2 response) throws ErrorException
    {
        if(delegate != null)
            delegate.invoke(response);
        boolean isSuccess = response.statusCode >= 200 && response.statusCode < 300;
        if(!isSuccess && config.throwOnError)
            throw errorFactory.createException(response);
        else
            return;   
    }

}
