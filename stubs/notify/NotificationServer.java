/*
 * Stand-in for the maker's notification server, which can't be had here. It listens with TLS on
 * 127.0.0.1 port 443, where stubs/hosts points notify.example, and answers a GET for a path that
 * ends in /notifications.php with the bytes of the JSON file it is given; any other request gets
 * 404. Its certificate is the key store named by javax.net.ssl.keyStore.
 */
package notify;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.net.ssl.SSLServerSocketFactory;

public class NotificationServer implements Closeable {
	private final ServerSocket socket;
	private final Path file;

	public NotificationServer(Path file) throws IOException {
		this.file = file;
		socket = SSLServerSocketFactory.getDefault().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String[] request = in.readLine().split(" ");
				for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
				}
				boolean found = request[0].equals("GET") && request[1].endsWith("/notifications.php");
				byte[] body = found ? Files.readAllBytes(file) : new byte[0];
				OutputStream out = client.getOutputStream();
				out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: application/json"
						+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
			} catch (IOException | RuntimeException e) {
				// a failed or malformed request ends that connection only
			}
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
