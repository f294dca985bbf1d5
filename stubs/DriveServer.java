// Stand-in for the Google Drive v3 API and Google's OAuth 2.0 endpoints, which can't be had here: own
// code, written from the calls that the app's GoogleDriveStorage makes (account name, folder search
// and creation, file listing with a query, resumable upload, download, trash and delete), and a
// sign-in page and token endpoint that hand back tokens. Each Drive item is stored under the folder
// given: ID.properties holds its name, type, parent and trashed flag, and ID its content. Any bearer
// token is accepted. Start: java stubs/DriveServer.java FOLDER [PORT] prints its base URL (a free
// port unless one is given) and runs until its input ends; the app's setting gdriveServerUrl points
// at that URL.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final SecureRandom random = new SecureRandom();
    private static File root;
    /** Resumable uploads not yet sent: the new file's metadata by upload id. */
    private static final Map<String, Properties> uploads = new HashMap<String, Properties>();

    public static void main(String[] args) throws Exception {
        root = new File(args[0]).getAbsoluteFile();
        root.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", DriveServer::handle);
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort());
        System.out.flush();
        while (System.in.read() != -1) ;
        System.exit(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/o/oauth2/auth")) {
                // The sign-in page: the user agrees at once, and the code goes to the app's redirect.
                ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + id());
                send(ex, 302, null);
            } else if (path.equals("/o/oauth2/token")) {
                Map<String, String> params = form(body);
                String refresh = "authorization_code".equals(params.get("grant_type")) ? ", \"refresh_token\": \"" + id() + "\"" : "";
                send(ex, 200, "{\"access_token\": \"" + id() + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600" + refresh + "}");
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                // The upload id stands for the sign-in here.
                Properties item = uploads.remove(query.get("upload_id"));
                item.setProperty("mimeType", "application/octet-stream");
                store(id(), item, raw);
                send(ex, 200, json(item));
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7)
                send(ex, 401, "{\"error\": {\"code\": 401, \"message\": \"Invalid Credentials\"}}");
            else if (path.equals("/drive/v3/about"))
                send(ex, 200, "{\"user\": {\"kind\": \"drive#user\", \"displayName\": \"Stand-in User\", \"emailAddress\": \"user@localhost\"}}");
            else if (path.equals("/drive/v3/files") && method.equals("GET"))
                list(ex, query);
            else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                Properties item = item(body);
                item.setProperty("mimeType", string(body, "mimeType") != null ? string(body, "mimeType") : "application/octet-stream");
                store(id(), item, null);
                send(ex, 200, json(item));
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                String upload = id();
                uploads.put(upload, item(body));
                ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + path + "?uploadType=resumable&upload_id=" + upload);
                send(ex, 200, "");
            } else if (path.startsWith("/drive/v3/files/") && load(path.substring(16)) != null)
                file(ex, method, load(path.substring(16)), query, body);
            else
                send(ex, 404, "{\"error\": {\"code\": 404, \"message\": \"Not found: " + path + "\"}}");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\": {\"code\": 500, \"message\": \"" + e + "\"}}");
        }
    }

    /** Reading, changing (the name or the trashed flag) and deleting one item. */
    private static void file(HttpExchange ex, String method, Properties item, Map<String, String> query, String body) throws IOException {
        File content = new File(root, item.getProperty("id"));
        if (method.equals("GET") && "media".equals(query.get("alt")))
            sendBytes(ex, 200, Files.readAllBytes(content.toPath()), "application/octet-stream");
        else if (method.equals("GET"))
            send(ex, 200, json(item));
        else if (method.equals("PATCH")) {
            if (string(body, "name") != null)
                item.setProperty("name", string(body, "name"));
            Matcher trashed = Pattern.compile("\"trashed\"\\s*:\\s*(true|false)").matcher(body);
            if (trashed.find())
                item.setProperty("trashed", trashed.group(1));
            store(item.getProperty("id"), item, null);
            send(ex, 200, json(item));
        } else if (method.equals("DELETE")) {
            content.delete();
            new File(root, item.getProperty("id") + ".properties").delete();
            send(ex, 204, null);
        } else
            send(ex, 405, "{\"error\": {\"code\": 405, \"message\": \"Method not allowed\"}}");
    }

    /** The items that match the query, a page at a time. */
    private static void list(HttpExchange ex, Map<String, String> query) throws IOException {
        List<Properties> found = new ArrayList<Properties>();
        for (String name : root.list())
            if (name.endsWith(".properties")) {
                Properties item = load(name.substring(0, name.length() - 11));
                if (matches(item, query.getOrDefault("q", "trashed = false")))
                    found.add(item);
            }
        found.sort((a, b) -> a.getProperty("name").compareTo(b.getProperty("name")));
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        StringBuilder files = new StringBuilder();
        for (int i = from; i < Math.min(found.size(), from + size); i++)
            files.append(i > from ? ", " : "").append(json(found.get(i)));
        send(ex, 200, "{\"kind\": \"drive#fileList\", " + (from + size < found.size() ? "\"nextPageToken\": \"" + (from + size) + "\", " : "")
            + "\"files\": [" + files + "]}");
    }

    /** The query terms the app writes, joined by "and": 'ID' in parents, and FIELD = or != 'VALUE' or a word. */
    private static boolean matches(Properties item, String q) {
        Matcher term = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*(!=|=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))").matcher(q);
        while (term.find()) {
            if (term.group(1) != null) {
                if (!unescape(term.group(1)).equals(item.getProperty("parent")))
                    return false;
            } else {
                String value = term.group(4) != null ? unescape(term.group(4)) : term.group(5);
                if (value.equals(item.getProperty(term.group(2), "")) != term.group(3).equals("="))
                    return false;
            }
        }
        return true;
    }

    /** A new item's name and parent from its JSON metadata; the parent is "root" unless given. */
    private static Properties item(String json) {
        Properties item = new Properties();
        item.setProperty("name", string(json, "name") != null ? string(json, "name") : "Untitled");
        Matcher parent = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(json);
        item.setProperty("parent", parent.find() ? parent.group(1) : "root");
        item.setProperty("trashed", "false");
        return item;
    }

    private static Properties load(String id) throws IOException {
        File f = new File(root, id + ".properties");
        if (id.contains("/") || !f.isFile())
            return null;
        Properties item = new Properties();
        try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
            item.load(r);
        }
        return item;
    }

    /** Writes the metadata, and the content unless it is null. */
    private static void store(String id, Properties item, byte[] content) throws IOException {
        item.setProperty("id", id);
        if (content != null)
            Files.write(new File(root, id).toPath(), content);
        try (Writer w = new FileWriter(new File(root, id + ".properties"), StandardCharsets.UTF_8)) {
            item.store(w, null);
        }
    }

    private static String json(Properties item) {
        String size = item.getProperty("mimeType", "").equals(FOLDER) ? ""
            : ", \"size\": \"" + new File(root, item.getProperty("id")).length() + "\"";
        return "{\"kind\": \"drive#file\", \"id\": \"" + item.getProperty("id") + "\", \"name\": " + quote(item.getProperty("name"))
            + ", \"mimeType\": " + quote(item.getProperty("mimeType", "")) + ", \"parents\": [\"" + item.getProperty("parent")
            + "\"], \"trashed\": " + item.getProperty("trashed") + size + "}";
    }

    private static String id() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&"))
                map.put(URLDecoder.decode(pair.substring(0, Math.max(0, pair.indexOf('='))), "UTF-8"),
                    URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        return map;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        sendBytes(ex, code, json == null ? null : json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            ex.getResponseBody().write(body);
        ex.close();
    }

    /** The JSON string value of the first field of that name. */
    private static String string(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? unescape(m.group(1)) : null;
    }

    /** Undoes backslash escapes, as JSON strings and query literals write them. */
    private static String unescape(String v) {
        StringBuilder s = new StringBuilder();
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

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray())
            q.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return q.append('"').toString();
    }
}
