// Stand-in for the Diameter charging gateway that DiameterClient talks to on 127.0.0.1:11001.
// A plain stand-in: it answers every debit as not paid. Start: java stubs/DiameterGateway.java <adminPassword>
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DiameterGateway {
	// The refusal code of an unpaid debit.
	static final int NOT_PAID = 1004;
	static volatile long lastDebitTime = 0;
	static String adminPassword;

	public static void main(String[] args) throws Exception {
		adminPassword = args.length > 0 ? args[0] : "";
		ServerSocket server = new ServerSocket(11001, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Diameter gateway stand-in on 127.0.0.1:11001");
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	// Header: byte 1 the request type, bytes 2 and 3 the body length as two base-100 digits.
	static void serve(Socket client) {
		try (Socket s = client) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] header = new byte[4];
				in.readFully(header);
				byte[] body = new byte[header[2] * 100 + (header[3] & 0xff)];
				in.readFully(body);
				String reply;
				if (header[1] == 3) {
					lastDebitTime = System.currentTimeMillis();
					String msisdn = new String(body, 20, 20, "ISO8859_1").trim();
					String amount = new String(body, 40, 6, "ISO8859_1").trim();
					reply = NOT_PAID + ":" + msisdn + " " + amount + " not paid";
				} else if (header[1] == 1) {
					reply = "0:" + lastDebitTime;
				} else if (header[1] == 2 && new String(body, "ISO8859_1").equals(adminPassword)) {
					out.write("0:shutdown\r\n".getBytes("ISO8859_1"));
					System.exit(0);
					return;
				} else {
					reply = "1:refused";
				}
				System.out.println("request " + header[1] + " -> " + reply);
				out.write((reply + "\r\n").getBytes("ISO8859_1"));
			}
		} catch (Exception e) {
			// the client closed the connection
		}
	}
}
