/*
 * Batches app queries to a market web API. addRequest queues request groups together with their
 * callbacks in matching order. sendRequests snapshots the shared request context, posts the whole
 * batch as one protobuf, reads the gzip reply and hands each response group to the callback at the
 * same index. The constructor fills default device, locale and operator fields; setAuthToken,
 * setLocale and setOperator change them before the next send.
 */
package app.backup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public final class MarketApiClient {

    private MarketProto.AppsRequest.AppsRequestBuilder requestBuilder;
    private MarketProto.RequestContext.RequestContextBuilder contextBuilder;
    private Vector callbacks;
    private String authToken;

    /**
     * Defaults are set here and can be changed at any time before sendRequests, through the
     * setters or getContextBuilder.
     */
    public MarketApiClient() {
        requestBuilder = MarketProto.AppsRequest.newBuilder();
        contextBuilder = MarketProto.RequestContext.newBuilder();
        callbacks = new Vector();
        authToken = null;
        contextBuilder.setUnknown1(0);
        contextBuilder.setVersion(1002012);
        contextBuilder.setAndroidId("0123456789123456");
        Locale locale = Locale.getDefault();
        contextBuilder.setUserLanguage(locale.getLanguage().toLowerCase());
        contextBuilder.setUserCountry(locale.getCountry().toLowerCase());
        contextBuilder.setDeviceAndSdkVersion("crespo:8");
        setOperator("T-Mobile", "T-Mobile", "310260", "310260");
    }

    /**
     * Serializes the request, posts it and parses the reply bytes; a parse failure is rethrown as
     * a RuntimeException.
     */
    private MarketProto.AppsResponse execute(MarketProto.AppsRequest request) {
        byte bytes[] = post(request.toByteArray());
        try {
            return MarketProto.AppsResponse.parseFrom(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] post(byte[] request) {
        try {
            URL url = new URL("https://android.clients.google.com/market/api/ApiRequest");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The token from setAuthToken goes into the cookie; without that call the
            // concatenation puts the text null after the equals sign.
            conn.setRequestProperty("Cookie", "ANDROID=" + authToken);
            conn.setRequestProperty("User-Agent", "Android-Market/2 (sapphire PLAT-RC33); gzip");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
            // The body is form-style text with the protobuf bytes Base64-encoded into the request
            // parameter.
            String query = (new StringBuilder()).append("version=2&request=").append(Base64.encode(request, 16)).toString();
            int len = query.getBytes("UTF-8").length;
            // Fixed-length streaming sends the body without buffering it in the connection, so the
            // declared length must match the bytes written.
            conn.setFixedLengthStreamingMode(len);
            OutputStream out = conn.getOutputStream();
            out.write(query.getBytes());
            out.close();
            try {
                // Any status of 400 or more is turned into an exception carrying the code and
                // message, before the body is read.
                if (conn.getResponseCode() >= 400) {
                    throw new RuntimeException((new StringBuilder()).append("Response code = ").append(conn.getResponseCode()).append(", msg = ").append(conn.getResponseMessage()).toString());
                }
                InputStream in = conn.getInputStream();
                InputStream gzip = in;
                try {
                    // The body is always read through GZIPInputStream, so a reply that is not
                    // gzip-encoded fails here and surfaces as a RuntimeException.
                    gzip = new GZIPInputStream(in);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte buf[] = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = gzip.read(buf)) >= 0) {
                        baos.write(buf, 0, bytesRead);
                    }
                    return baos.toByteArray();
                } finally {
                    gzip.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final MarketProto.RequestContext.RequestContextBuilder getContextBuilder() {
        return contextBuilder;
    }

    public final void setAuthToken(String token) {
        // The token is stored both in the request context and in the field used for the cookie.
        contextBuilder.setAuthSubToken(token);
        authToken = token;
    }

    public final void setOperator(String operatorAlpha, String simOperatorAlpha, String operatorNumeric, String simOperatorNumeric) {
        contextBuilder.setOperatorAlpha(operatorAlpha);
        contextBuilder.setSimOperatorAlpha(simOperatorAlpha);
        contextBuilder.setOperatorNumeric(operatorNumeric);
        contextBuilder.setSimOperatorNumeric(simOperatorNumeric);
    }

    public final void setLocale(Locale locale) {
        contextBuilder.setUserLanguage(locale.getLanguage().toLowerCase());
        contextBuilder.setUserCountry(locale.getCountry().toLowerCase());
    }

    /**
     * Each request adds one group, and its callback is appended at the same position; sendRequests
     * pairs them by that index.
     */
    public final void addRequest(MarketProto.AppsRequestItem request, ResponseCallback<MarketProto.AppsResponseItem> callback) {
        requestBuilder.addRequestGroup(MarketProto.AppsRequest.RequestGroup.newBuilder().setAppsRequest(request));
        callbacks.add(callback);
    }

    public final void sendRequests() {
        int i = 0;
        // Building takes a snapshot of the context; the builder is recreated from it, so later
        // setters start from the same values.
        MarketProto.RequestContext context = contextBuilder.build();
        contextBuilder = MarketProto.RequestContext.newBuilder(context);
        requestBuilder.setContext(context);
        try {
            MarketProto.AppsResponse response = execute(requestBuilder.build());
            // Response groups are matched to callbacks by position, so more groups than queued
            // callbacks makes Vector.get throw.
            for (MarketProto.AppsResponse.ResponseGroup responseGroup : response.getResponseGroupList()) {
                MarketProto.ResponseContext responseContext = responseGroup.getContext();
                ResponseItem responseItem = null;
                // If a group carries several response kinds, later checks overwrite earlier ones,
                // so image wins over comments, categories and apps; with none, the callback gets
                // null.
                if (responseGroup.hasAppsResponse()) {
                    responseItem = responseGroup.getAppsResponse();
                }
                if (responseGroup.hasCategoriesResponse()) {
                    responseItem = responseGroup.getCategoriesResponse();
                }
                if (responseGroup.hasCommentsResponse()) {
                    responseItem = responseGroup.getCommentsResponse();
                }
                if (responseGroup.hasImageResponse()) {
                    responseItem = responseGroup.getImageResponse();
                }
                ((ResponseCallback) callbacks.get(i)).onResponse(responseContext, responseItem);
                i++;
            }

        } finally {
            // This runs even when the post or a callback throws, so queued groups and callbacks
            // never carry over to the next send; the context builder is kept.
            requestBuilder = MarketProto.AppsRequest.newBuilder();
            callbacks.clear();
        }
    }

    public interface ResponseCallback<T> {

        void onResponse(MarketProto.ResponseContext responsecontext, T responseitem);
    }
}
