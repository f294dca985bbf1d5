// Stand-in for the web server that holds the app's change log, which can't be had here: own code,
// serving each file of the folder given as plain UTF-8 text at /NAME (404 for anything else).
// Start: java stubs/ChangeLogServer.java FOLDER [PORT] prints its base URL (a free port unless one is
// given) and runs until its input ends; the app's setting changeLogUrl points at the change log's
// URL on it, e.g. http://localhost:PORT/changelog.txt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ChangeLogServer {
    private static File root;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]).getAbsoluteFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", ChangeLogServer::handle);
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort());
        System.out.flush();
        while (System.in.read() != -1) ;
        System.exit(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        File f = new File(root, name);
        boolean found = ex.getRequestMethod().equals("GET") && !name.isEmpty() && !name.contains("/") && f.isFile();
        byte[] body = found ? Files.readAllBytes(f.toPath()) : ("Not found: /" + name + "\n").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(found ? 200 : 404, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
