package net;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays a gateway in the tests: keeps each request (4-byte header, body length in bytes 2 and 3)
 * and answers it with the next reply and "\r\n", or stays silent when no reply is left. Counts
 * the connections that are still open.
 */
public class Peer implements Closeable {

	public final ServerSocket server;
	public final Queue<String> replies = new ConcurrentLinkedQueue<String>();
	public final List<byte[]> requests = Collections.synchronizedList(new ArrayList<byte[]>());
	public final AtomicInteger open = new AtomicInteger();

	public Peer(int port, String... replies) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.replies.addAll(Arrays.asList(replies));
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket client = server.accept();
						open.incrementAndGet();
						daemon(new Runnable() {
							public void run() {
								serve(client);
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				byte[] packet = new byte[4];
				in.readFully(packet);
				packet = Arrays.copyOf(packet, 4 + packet[2] * 100 + (packet[3] & 0xff));
				in.readFully(packet, 4, packet.length - 4);
				requests.add(packet);
				String reply = replies.poll();
				if (reply != null)
					client.getOutputStream().write((reply + "\r\n").getBytes("ISO8859_1"));
			}
		} catch (IOException e) {
			// the client closed the connection
			open.decrementAndGet();
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
