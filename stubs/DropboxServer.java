// Stand-in for the Dropbox API v2 servers, which can't be had here: own code, written from what the
// app's Dropbox code asks of the Dropbox SDK (the account, folder creation and listing, upload in one
// request or in an upload session, download, delete), and a sign-in page that hands back a token.
// Each Dropbox file is a file on disk under the folder given; any bearer token is accepted.
// Start: java stubs/DropboxServer.java FOLDER [PORT] prints its base URL (a free port unless one is
// given) and runs until its input ends; the app's setting dropboxServerUrl points at that URL.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxServer {
    private static final int PAGE = 100;
    private static File root;
    private static final Map<String, File> sessions = new HashMap<String, File>();

    public static void main(String[] args) throws Exception {
        root = new File(args[0]).getAbsoluteFile();
        root.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", DropboxServer::handle);
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort());
        System.out.flush();
        while (System.in.read() != -1) ;
        System.exit(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] body = ex.getRequestBody().readAllBytes();
            String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            if (arg == null) arg = new String(body, StandardCharsets.UTF_8);
            if (ex.getRequestURI().getPath().equals("/1/connect"))
                signIn(ex);
            else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7)
                send(ex, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}", null);
            else
                route(ex, ex.getRequestURI().getPath(), arg, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "Internal error: " + e, null);
        }
    }

    /**
     * The sign-in page, a plain stand-in: it hands a new token back at once, by redirecting to the
     * app's db-KEY:// address with the state the app sent.
     */
    private static void signIn(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&"))
            query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        ex.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2%3A&oauth_token_secret="
            + Long.toHexString(new SecureRandom().nextLong()) + "&uid=1&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void route(HttpExchange ex, String route, String arg, byte[] body) throws IOException {
        String path = string(arg, "path");
        File f = path != null ? file(path) : null;
        if (path != null && f == null) {
            error(ex, "path", "{\".tag\": \"malformed_path\"}");
            return;
        }
        switch (route) {
            case "/2/users/get_current_account":
                send(ex, 200, "{\"account_id\": \"dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\", \"name\": {\"given_name\": \"Stand-in\","
                    + " \"surname\": \"User\", \"familiar_name\": \"Stand-in\", \"display_name\": \"Stand-in User\", \"abbreviated_name\": \"SU\"},"
                    + " \"email\": \"user@localhost\", \"email_verified\": true, \"disabled\": false, \"locale\": \"en\","
                    + " \"referral_link\": \"http://localhost/\", \"is_paired\": false, \"account_type\": {\".tag\": \"basic\"},"
                    + " \"root_info\": {\".tag\": \"user\", \"root_namespace_id\": \"1\", \"home_namespace_id\": \"1\"}}", null);
                return;
            case "/2/files/create_folder":
                if (f.exists())
                    error(ex, "path", "{\".tag\": \"conflict\", \"conflict\": {\".tag\": \"" + (f.isDirectory() ? "folder" : "file") + "\"}}");
                else if (!f.mkdirs())
                    error(ex, "path", "{\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file_ancestor\"}}");
                else
                    send(ex, 200, metadata(f, false), null);
                return;
            case "/2/files/list_folder":
            case "/2/files/list_folder/continue": {
                // The cursor is the folder's path and the index of the next entry.
                String cursor = string(arg, "cursor");
                int from = 0;
                if (cursor != null) {
                    from = Integer.parseInt(cursor.substring(0, cursor.indexOf(':')));
                    f = file(cursor.substring(cursor.indexOf(':') + 1));
                }
                if (f == null || !f.isDirectory()) {
                    error(ex, cursor != null ? "reset" : "path", cursor != null ? null : "{\".tag\": \"not_found\"}");
                    return;
                }
                String[] names = f.list();
                Arrays.sort(names);
                StringBuilder entries = new StringBuilder();
                for (int i = from; i < Math.min(names.length, from + PAGE); i++)
                    entries.append(i > from ? ", " : "").append(metadata(new File(f, names[i]), true));
                boolean more = from + PAGE < names.length;
                send(ex, 200, "{\"entries\": [" + entries + "], \"cursor\": " + quote((from + PAGE) + ":" + pathOf(f))
                    + ", \"has_more\": " + more + "}", null);
                return;
            }
            case "/2/files/delete":
                if (!f.exists())
                    error(ex, "path_lookup", "{\".tag\": \"not_found\"}");
                else {
                    String deleted = metadata(f, true);
                    delete(f);
                    send(ex, 200, deleted, null);
                }
                return;
            case "/2/files/download":
                if (!f.isFile())
                    error(ex, "path", "{\".tag\": \"not_found\"}");
                else
                    send(ex, 200, Files.readAllBytes(f.toPath()), metadata(f, false));
                return;
            case "/2/files/upload":
                commit(ex, f, body, null);
                return;
            case "/2/files/upload_session/start": {
                File data = File.createTempFile("dropbox-session", null);
                data.deleteOnExit();
                Files.write(data.toPath(), body);
                String id = Long.toHexString(System.nanoTime());
                sessions.put(id, data);
                send(ex, 200, "{\"session_id\": " + quote(id) + "}", null);
                return;
            }
            case "/2/files/upload_session/append_v2":
            case "/2/files/upload_session/finish": {
                File data = sessions.get(string(arg, "session_id"));
                if (data == null) {
                    error(ex, route.endsWith("finish") ? "lookup_failed" : null, "{\".tag\": \"not_found\"}");
                    return;
                }
                long offset = Long.parseLong(value(arg, "offset"));
                if (offset != data.length()) {
                    String wrong = "{\".tag\": \"incorrect_offset\", \"correct_offset\": " + data.length() + "}";
                    error(ex, route.endsWith("finish") ? "lookup_failed" : null, wrong);
                    return;
                }
                try (OutputStream out = new FileOutputStream(data, true)) {
                    out.write(body);
                }
                if (route.endsWith("finish"))
                    commit(ex, f, Files.readAllBytes(data.toPath()), string(arg, "session_id"));
                else
                    send(ex, 200, "null", null);
                return;
            }
            default:
                send(ex, 400, "Unknown API function: " + route, null);
        }
    }

    /** Stores a new file, in "add" mode: an existing file at the path is a conflict. */
    private static void commit(HttpExchange ex, File f, byte[] content, String session) throws IOException {
        if (f.exists()) {
            error(ex, "path", "{\"reason\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \""
                + (f.isDirectory() ? "folder" : "file") + "\"}}, \"upload_session_id\": " + quote(session != null ? session : "") + "}");
            return;
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        if (session != null)
            sessions.remove(session).delete();
        send(ex, 200, metadata(f, false), null);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    /** The disk file for a Dropbox path ("" is the root), or null for a malformed path. */
    private static File file(String path) {
        if (path.isEmpty())
            return root;
        if (!path.startsWith("/") || path.endsWith("/"))
            return null;
        File f = root;
        for (String part : path.substring(1).split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                return null;
            f = new File(f, part);
        }
        return f;
    }

    private static String pathOf(File f) {
        return f.equals(root) ? "" : pathOf(f.getParentFile()) + "/" + f.getName();
    }

    /** File or folder metadata; tagged where the caller takes either kind. */
    private static String metadata(File f, boolean tagged) {
        String path = pathOf(f);
        StringBuilder m = new StringBuilder("{");
        if (tagged)
            m.append("\".tag\": \"").append(f.isDirectory() ? "folder" : "file").append("\", ");
        m.append("\"name\": ").append(quote(f.getName())).append(", \"id\": ").append(quote("id:" + Integer.toHexString(path.hashCode())))
            .append(", \"path_lower\": ").append(quote(path.toLowerCase())).append(", \"path_display\": ").append(quote(path));
        if (f.isFile()) {
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = time.format(new Date(f.lastModified()));
            m.append(", \"client_modified\": \"").append(modified).append("\", \"server_modified\": \"").append(modified)
                .append("\", \"rev\": \"").append(String.format("%016x", f.lastModified())).append("\", \"size\": ").append(f.length());
        }
        return m.append("}").toString();
    }

    /** A route error (HTTP 409): the error's tag, and its value, nested under the tag unless it is a struct. */
    private static void error(HttpExchange ex, String tag, String value) throws IOException {
        String error = value;
        if (tag != null)
            error = value == null ? "{\".tag\": \"" + tag + "\"}" : value.startsWith("{\".tag\"")
                ? "{\".tag\": \"" + tag + "\", \"" + tag + "\": " + value + "}" : "{\".tag\": \"" + tag + "\", " + value.substring(1);
        send(ex, 409, "{\"error_summary\": \"" + (tag != null ? tag : "error") + "/\", \"error\": " + error + "}", null);
    }

    private static void send(HttpExchange ex, int code, String json, String result) throws IOException {
        send(ex, code, json.getBytes(StandardCharsets.UTF_8), result);
    }

    /** With a result, the body is file content and the result goes in the Dropbox-API-Result header. */
    private static void send(HttpExchange ex, int code, byte[] body, String result) throws IOException {
        ex.getResponseHeaders().set("Content-Type", result != null ? "application/octet-stream"
            : code == 200 || code == 409 || code == 401 ? "application/json" : "text/plain; charset=utf-8");
        if (result != null)
            ex.getResponseHeaders().set("Dropbox-API-Result", ascii(result));
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The JSON string value of the first field of that name, anywhere in the object. */
    private static String string(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find())
            return null;
        StringBuilder s = new StringBuilder();
        String v = m.group(1);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\') {
                c = v.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(v.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0)
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
            s.append(c);
        }
        return s.toString();
    }

    private static String value(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*([-0-9.a-z]+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** JSON with every character past ASCII escaped, as a header carries it. */
    private static String ascii(String json) {
        StringBuilder a = new StringBuilder();
        for (char c : json.toCharArray())
            a.append(c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return a.toString();
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray())
            q.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return q.append('"').toString();
    }
}
