/*
 * Adapts an Apache HttpClient request and its response to the ResponseBase accessors for status,
 * headers, entity metadata and the body stream. The header array is read once in the constructor
 * and then indexed by the header getters, so getHeaderCount sets the range of valid indexes. The
 * entity and status-line getters look the object up again on every call. When it is absent they
 * return null, or 0 for the status code. abort acts on the request, not the response.
 */
package app.backup;

final class ApacheHttpResponse
extends ResponseBase
{
	ApacheHttpResponse(org.apache.http.client.methods.HttpRequestBase request, org.apache.http.HttpResponse response)
	{
		this.request = request;
		this.response = response;
		// The snapshot is taken here. An index outside 0 to getHeaderCount()-1 throws
		// ArrayIndexOutOfBoundsException in the header getters.
		headers = response.getAllHeaders();
	}
	
	 @Override
	 public final void abort() { request.abort(); }
	 
	 @Override
	 public final String getHeaderName(int index)
	 {
		 org.apache.http.Header header = headers[index];
		 return header.getName();
	 }
	 
	 @Override
	 public final String getHeaderValue(int index)
	 {
		 org.apache.http.Header header = headers[index];
		 return header.getValue();
	 }
	 
	 @Override
	 public final int getHeaderCount() { return headers.length; }
	 
	 @Override
	 public final java.io.InputStream getContent() throws java.io.IOException
	 {
		 org.apache.http.HttpEntity entity = response.getEntity();
		 // A response with no entity yields null rather than an empty stream, so callers must
		 // check before reading.
		 if (entity == null) return null;
		 return entity.getContent();
	 }
	 
	 @Override
	 public final String getContentEncoding()
	 {
		 org.apache.http.HttpEntity entity = response.getEntity();
		 if (entity == null) return null;
		 org.apache.http.Header header = entity.getContentEncoding();
		 // Returns null when the entity carries no Content-Encoding header.
		 if (header == null) return null;
		 return header.getValue();
	 }
	 
	 @Override
	 public final String getContentType()
	 {
		 org.apache.http.HttpEntity entity = response.getEntity();
		 if (entity == null) return null;
		 org.apache.http.Header header = entity.getContentType();
		 if (header == null) return null;
		 return header.getValue();
	 }
	 
	 @Override
	 public final String getReasonPhrase()
	 {
		 org.apache.http.StatusLine statusLine = response.getStatusLine();
		 if (statusLine == null) return null;
		 return statusLine.getReasonPhrase();
	 }
	 
	 @Override
	 public final String getStatusLineText()
	 {
		 org.apache.http.StatusLine statusLine = response.getStatusLine();
		 if (statusLine == null) return null;
		 return statusLine.toString();
	 }
	 
	 @Override
	 public final int getStatusCode()
	 {
		 org.apache.http.StatusLine statusLine = response.getStatusLine();
		 // 0 is never a real HTTP status code, so it marks a response with no status line.
		 if (statusLine == null) return 0;
		 return statusLine.getStatusCode();
	 }
	
	private final org.apache.http.HttpResponse response;
	private final org.apache.http.client.methods.HttpRequestBase request;
	private final org.apache.http.Header[] headers;
}
