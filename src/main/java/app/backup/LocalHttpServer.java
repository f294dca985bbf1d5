package app.backup;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;

/**
 * Small HTTP server serving the files of the backup folder over Wi-Fi: "/" lists them, "/NAME"
 * downloads one.
 */
final class LocalHttpServer {
	static final String logTag = LocalHttpServer.class.getName();

	ServerSocket serverSocket;
	/** Set by the stop button before it closes the socket, so the failing accept is a normal stop. */
	volatile boolean stopRequested;

	/** Binds a free port on all interfaces; null if that fails. */
	static ServerSocket bindServerSocket() {
		try {
			return new ServerSocket(0);
		} catch (IOException e) {
			Log.e(logTag, "Failed to bind the server socket.", e);
			return null;
		}
	}

	/** Serves until the socket is closed; each connection gets its own thread. */
	void runServer(ServerSocket socket) {
		serverSocket = socket;
		if (socket == null)
			return;
		try {
			while (true) {
				final Socket client = socket.accept();
				new Thread() {
					@Override
					public void run() {
						serve(client);
					}
				}.start();
			}
		} catch (IOException e) {
			if (!stopRequested)
				Log.e(logTag, "Server stopped.", e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void serve(Socket client) {
		try {
			OutputStream out = client.getOutputStream();
			String line = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
			String[] parts = line == null ? new String[0] : line.split(" ");
			if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
				respond(out, "405 Method Not Allowed", "text/plain", -1, null);
				return;
			}
			boolean head = parts[0].equals("HEAD");
			String name = URLDecoder.decode(parts[1].replaceAll("\\?.*", "").substring(1), "UTF-8");
			StorageFile folder = ArchiveCache.getBackupFolder();
			if (name.isEmpty()) {
				String[] names = folder.list2();
				Arrays.sort(names);
				StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
						.append(esc(folder.getDisplayPath())).append("</title></head><body><ul>");
				for (String n : names)
					if (!n.startsWith("."))
						html.append("<li><a href=\"/").append(esc(HttpRequest.urlEncode(n))).append("\">")
								.append(esc(n)).append("</a> (")
								.append(FileSizeFormatter.formatSize(folder.resolveChild(n).getLength(), false))
								.append(")</li>");
				byte[] body = html.append("</ul></body></html>").toString().getBytes("UTF-8");
				respond(out, "200 OK", "text/html; charset=UTF-8", body.length, null);
				if (!head)
					out.write(body);
				return;
			}
			StorageFile file = name.indexOf('/') < 0 && !name.startsWith(".") ? folder.resolveChild(name) : null;
			if (file == null || !file.isFile()) {
				respond(out, "404 Not Found", "text/plain", -1, null);
				return;
			}
			respond(out, "200 OK", "application/octet-stream", file.getLength(),
					"Content-Disposition: attachment; filename=\"" + name.replace("\"", "") + "\"\r\n");
			if (!head) {
				InputStream in = file.openInput();
				try {
					IoUtils.copy(in, out);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			Log.w(logTag, "Request failed.", e);
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void respond(OutputStream out, String status, String type, long length, String extra) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\n"
				+ (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
				+ (extra != null ? extra : "") + "Connection: close\r\n\r\n").getBytes("UTF-8"));
		out.flush();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
