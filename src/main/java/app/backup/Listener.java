/*
 * Callback that receives the request's configuration once that request completes.
 */
package app.backup;

public interface Listener
{
	void onComplete(final RequestConfig request);
}
