/*
 * Receives a market response and stores it in the first slot of a one-element array shared with
 * the caller, so code holding the same array can read the result after the request.
 */
package app.backup;

final class StoreResultCallback implements MarketRequester.ResponseCallback
{
    private AppInfoLookupThread parent;
    private MarketProto.AppsResponseData[] resultHolder;

    StoreResultCallback(AppInfoLookupThread parent, MarketProto.AppsResponseData[] resultHolder)
    {
        this.parent = parent;
        this.resultHolder = resultHolder;
    }

    @Override
    public final void onResponse(MarketProto.ResponseContext context, Object response)
    {
        // The response is cast without a check, so any other type throws ClassCastException. The
        // context argument is ignored, and a later call overwrites an earlier result.
        MarketProto.AppsResponseData data = (MarketProto.AppsResponseData)response;
        this.resultHolder[0] = data;
    }
}
