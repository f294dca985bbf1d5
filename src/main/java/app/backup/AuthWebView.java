/*
 * A WebView for an authorization-code sign-in, plus the client that drives it. At each page-load
 * start the client looks for a code in the URL and passes it to the owning AuthFlowActivity. URLs
 * must share the configured redirect URL's scheme and authority. When a state value was given, the
 * URL's state parameter must match it, or an error is reported through the activity. HTTP auth
 * challenges and SSL errors are answered with dialogs whose button listeners receive the matching
 * platform handler.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AuthWebView extends WebView
{
	String lastUrl;

	public AuthWebView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	/**
	 * Error details passed to AuthFlowActivity.showError; code is public, while message is set
	 * only through the two-argument constructor.
	 */
	public static final class ErrorInfo
	{
		public int code;
		private String message;

		public ErrorInfo() {
		}

		public ErrorInfo(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	/**
	 * Checked signal thrown by parseAuthCode when a code arrives with a state that does not match
	 * the expected one.
	 */
	static final class RedirectException extends Exception {
		private RedirectException() {}
	}

	@Deprecated
	public interface ProgressListener
	{
		public void onProgress (long done, long total);
	}

	/**
	 * The activity, redirect URL and expected state are fixed at construction; an empty redirect
	 * URL or state disables the matching check.
	 */
	public static final class AuthWebViewClient extends WebViewClient
	{
		private String state;
		private String redirectUrl;
		AuthFlowActivity activity;
		boolean ignoreErrors;

		public AuthWebViewClient (AuthFlowActivity activity, String redirectUrl, String state)
		{
			this.activity = activity;
			this.redirectUrl = redirectUrl;
			this.state = state;
		}

		private String parseAuthCode (String _url) throws RedirectException
		{
			Uri uri = Uri.parse (_url);
			if (!Utils2.isEmpty (this.redirectUrl))
			{
				// Only URLs on the redirect URL's scheme and authority are handled.
				Uri redirectUri = Uri.parse (this.redirectUrl);
				if (!redirectUri.getScheme ().equals (uri.getScheme ()) || !redirectUri.getAuthority ().equals (uri.getAuthority ()))
				{
					return null;
				}
			}
			String code = null;
			// getQueryParameter throws for opaque URIs such as "mailto:a"; that failure is
			// swallowed, so such a URL counts as having no code.
			try {
				code = uri.getQueryParameter ("code");
			}
			catch (Exception e) {
			}
			// With no code, or no expected state configured, the code (possibly null) is returned
			// without any state check.
			if (Utils2.isEmpty (code) || Utils2.isEmpty (this.state)) {
				return code;
			}
			String state = uri.getQueryParameter ("state");
			if (this.state.equals (state)) {
				return code;
			}
			throw new RedirectException();
		}

		@Override
		public final void onPageFinished (WebView view, String url)
		{
			super.onPageFinished (view, url);
		}

		/**
		 * Runs on every page-load start, so a code is caught when the redirect begins, before that
		 * page loads.
		 */
		@Override
		public final void onPageStarted (WebView view, String url, Bitmap favicon)
		{
			try
			{
				String code = parseAuthCode (url);
				if (!Utils2.isEmpty (code))
				{
					final AuthFlowActivity activity = this.activity;
					// Only loadState 0 hides the web view before the code is handed over; other
					// states leave its visibility unchanged.
					if (activity.loadState == 0) {
						activity.webView.setVisibility (View.INVISIBLE);
					}
					activity.handleAuthCode (code);
				}
			}
			catch (RedirectException e)
			{
				// A state mismatch is reported as ErrorInfo code 1 with no message.
				this.activity.showError (new ErrorInfo (1, null));
			}
		}

		/**
		 * The dialog view is inflated from a layout resource; the OK listener is given that view
		 * and the handler, and the Cancel listener the handler.
		 */
		@Override
		public final void onReceivedHttpAuthRequest (WebView view, final HttpAuthHandler handler, String host, String realm)
		{
			final AuthFlowActivity activity = this.activity;
			View dialogView = activity.getLayoutInflater().inflate (2130903054, null);
			AlertDialog.Builder builder = new AlertDialog.Builder (activity);
			builder.setTitle (2131165187);
			builder.setView (dialogView);
			builder.setPositiveButton (2131165185, new AuthOkListener (this, dialogView, handler));
			builder.setNegativeButton (2131165184, new AuthCancelListener (this, handler));
			builder.create().show();
		}

		/**
		 * The message joins a fixed warning, one sentence picked by SslError's primary error code
		 * (0 not yet valid, 1 expired, 2 hostname mismatch, 3 untrusted authority, 4 invalid date,
		 * anything else generic) and a closing caution. Example: code 1 gives "...for this site.
		 * The certificate has expired. You should not proceed...".
		 */
		public final void onReceivedSslError (WebView view, final SslErrorHandler handler, SslError error)
		{
			view.getContext().getResources();
			StringBuilder sb = new StringBuilder ("There are problems with the security certificate for this site.").append (" ");
			switch (error.getPrimaryError()) {
				case 0:
					sb.append ("The certificate is not yet valid.");
					break;
				case 1:
					sb.append ("The certificate has expired.");
					break;
				case 2:
					sb.append ("Hostname mismatch.");
					break;
				case 3:
					sb.append ("The certificate authority is not trusted.");
					break;
				case 4:
					view.getResources();
					sb.append ("The date of the certificate is invalid.");
					break;
				default:
					sb.append ("A generic error occurred.");
					break;
			}
			sb.append (" ").append ("You should not proceed, especially if you have never seen this warning before for this site.");
			// Reset to false each time an SSL error arrives, before the dialog is built; the
			// dialog's listeners hold this client.
			this.ignoreErrors = false;
			AlertDialog.Builder builder = new AlertDialog.Builder (view.getContext()).setTitle (2131165206).setMessage (sb.toString())
					.setIcon (2130837509).setNegativeButton (2131165209,
							new SslErrorDialogListener (this, handler));
			boolean debugFlag = BoxConfig.debug;
			AlertDialog dialog = builder.create();
			// A dismiss listener bound to this client is attached as well, so closing the dialog
			// without the button also reaches the client.
			dialog.setOnDismissListener (new DialogDismissListener (this));
			dialog.show();
		}
	}
}
