/*
 * Mutable URL model. Query parameters live in the inherited case-insensitive map, while scheme,
 * user info, host, port, decoded path segments and fragment are fields. Parsing goes from string
 * to java.net.URL to the private constructor, which decodes the parts and feeds the query to
 * QueryParser. Output is rebuilt on demand: getBaseUrl encodes scheme, user info, host and port,
 * and getPathAndQuery encodes path, parameters and fragment. toString, equals, hashCode and
 * resolve all use the two joined together.
 */
package app.backup;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class UrlBuilder
extends CaseInsensitiveMap
{
	public UrlBuilder()
	{}
	
	public UrlBuilder(String spec)
	{
		// Malformed text becomes an IllegalArgumentException through parseUrl.
		this(parseUrl(spec));
	}
	
	private UrlBuilder(String scheme, String host, int port, String path, String fragment, String query, String userInfo)
	{
		// The scheme is lowercased but the host keeps its case. The port is -1 when the URL names
		// none, and getBaseUrl then omits it.
		this.scheme = scheme.toLowerCase();
		this.host = host;
		this.port = port;
		pathSegments = splitPath(path);
		this.fragment = (fragment != null ) ? UrlCodec.decode(fragment) : null;
		// Parameters parsed from the query are stored in this map.
		if (query != null) QueryParser.parse(query, this);
		this.userInfo = (userInfo != null) ? UrlCodec.decode(userInfo) : null;
	}
	
	public UrlBuilder(URL url)
	{
		this(url.getProtocol(), url.getHost(), url.getPort(), url.getPath(), url.getRef(), url.getQuery(), url.getUserInfo());
	}
	
	public static ArrayList splitPath(String encodedPath)
	{
		// Returns null, not an empty list, for a null or empty path.
		if ((encodedPath == null) || (encodedPath.length() == 0)) return null;
		ArrayList encodedPathSegments = new ArrayList();
		int i = 0;
		boolean isDivided = true;
		while (isDivided)
		{
			// Splits at every '/' and decodes each piece. "/a/b" gives "", "a", "b", and "/a/"
			// gives "", "a", "" because the last pass takes the substring after the final slash.
			int dividerIndex = encodedPath.indexOf('/', i);
			isDivided = (dividerIndex != -1);
			String segment = isDivided ? encodedPath.substring(i, dividerIndex) : encodedPath.substring(i);
			segment = UrlCodec.decode(segment);
			encodedPathSegments.add(segment);
			i = dividerIndex + 1;
		}
		return encodedPathSegments;
	}
	
	public final URL resolve(String link)
	{
		try
		{
			String text = getBaseUrl() + getPathAndQuery();
			URL baseUrl = parseUrl(text);
			return new URL(baseUrl, link);
		}
		catch (MalformedURLException e) { throw new IllegalArgumentException(e); }
	}
	
	private static URL parseUrl(String url)
	{
		try { return new URL(url); }
		catch (MalformedURLException e) { throw new IllegalArgumentException(e); }
	}
	
	private void appendPath(StringBuilder output)
	{
		int size = pathSegments.size();
		for (int i = 0; i < size; i++)
		{
			String segment = (String)pathSegments.get(i);
			// Separators go only between segments, so a leading empty segment produces the leading
			// slash: "" and "a" rebuild "/a". Empty segments are written as nothing.
			if (i != 0) output.append('/');
			if (segment.length() != 0)
			{
				String encodedSegment = UrlCodec.encodePath(segment);
				output.append(encodedSegment);
			}
		}
	}
	
	/**
	 * Null values are skipped, and a Collection value repeats the name once per element, so
	 * q=[1,2] gives "?q=1&q=2". isFirst carries across all entries, so only the very first
	 * parameter gets '?'.
	 */
	static void appendQuery(Set<Map.Entry<String, Object>> parameters, StringBuilder output)
	{
		boolean isFirst = true;
		for (Map.Entry<String, Object> entry: parameters)
		{
			Object value = entry.getValue();
			if (value != null)
			{
				String name = UrlCodec.encodeQuery(entry.getKey());
				if (value instanceof Collection)
				{
					for (Object paramObj: (Collection)value)
					{
						isFirst = appendParam(isFirst, output, name, paramObj);
					}					
				}
				else
				{
					isFirst = appendParam(isFirst, output, name, value);
				}
			}
		}
	}
	
	// The first parameter is prefixed with '?', the others with '&'.
	private static boolean appendParam(boolean isFirst, StringBuilder out, String name, Object value)
	{
		if (isFirst)
		{
			isFirst = false;
			out.append('?');
		}
		else out.append('&');
		out.append(name);
		String text = UrlCodec.encodeQuery(value.toString());
		// An empty encoded value writes the bare name with no '='.
		if (text.length() != 0) out.append('=').append(text);
		// Returned so the caller carries the flag into the next call.
		return isFirst;
	}
	
	@Override
	public Object clone() { return copyUrl(); }
	
	@Override
	public boolean equals(Object other)
	{
		if (this == other) return true;
		// The superclass must find the parameter maps equal and the other object must be a
		// UrlBuilder. The full string forms are then compared, which keeps equals consistent with
		// hashCode.
		if ((!super.equals(other)) || (!(other instanceof UrlBuilder))) return false;
		UrlBuilder otherUrl = (UrlBuilder)other;
		return (getBaseUrl() + getPathAndQuery()).equals(otherUrl.toString());
	}
	
	@Override
	public int hashCode() { return (getBaseUrl() + getPathAndQuery()).hashCode(); }
	
	@Override
	public String toString() { return getBaseUrl() + getPathAndQuery(); }
	
	public final String getPathAndQuery()
	{
		StringBuilder output = new StringBuilder();
		if (pathSegments != null) appendPath(output);
		Set<Map.Entry<String, Object>> param = entrySet();
		appendQuery(param, output);
		String fragment = this.fragment;
		if (fragment != null)
		{
			output.append('#').append(fragmentEncoder.encode(fragment));
		}
		return output.toString();
	}
	
	public UrlBuilder copyUrl()
	{
		UrlBuilder result = (UrlBuilder)super.copy();
		// The copy gets its own segment list, so adding or removing segments on one does not
		// change the other.
		if (pathSegments != null) result.pathSegments = (new ArrayList(pathSegments));
		return result;
	}
	
	public UrlBuilder withParameter(String name, Object value)
	{
		// Calls super.set directly, because set here delegates back to this method and calling it
		// would recurse.
		return (UrlBuilder)super.set(name, value);
	}
	
	@Override
	public CaseInsensitiveMap copy() { return copyUrl(); }
	
	@Override
	public CaseInsensitiveMap set(String name, Object value)
	{
		return withParameter(name, value);
	}

	public final String getBaseUrl()
	{
		StringBuilder result = new StringBuilder();
		result.append(Validations.Codec.encode(scheme)).append("://");
		if (userInfo != null) result.append(UrlCodec.encodeUserInfo(userInfo)).append('@');
		result.append(Validations.Codec.encode(host));
		int port = this.port;
		if (port != -1) result.append(':').append(port);
		return result.toString();
	}
	
	private String scheme;
	private String host;
	private int port = -1;
	private String userInfo;
	/**
	 * Null when the URL had no path; getPathAndQuery then writes no path.
	 */
	ArrayList pathSegments;
	public String fragment;
	private static final PercentEncoder fragmentEncoder = new PercentEncoder("=&-_.!~*'()@:$,;/?:", false);
}
