// Stand-in for the billing gateway that MyClient talks to on port 6000.
// A plain stand-in: it answers every debit as not paid. Start: java stubs/BillingGateway.java [prepaid msisdn...]
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class BillingGateway {
	// The refusal code of an unpaid debit.
	static final int NOT_PAID = 4;
	static List<String> prepaid;

	public static void main(String[] args) throws Exception {
		prepaid = Arrays.asList(args);
		ServerSocket server = new ServerSocket(6000);
		System.out.println("Billing gateway stand-in on port 6000, prepaid: " + prepaid);
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	// Header: bytes 0 and 1 are 3,3 for a debit and 3,4 for a prepaid check, bytes 2 and 3 the body
	// length in hundreds and remainder. Fields are read at their offsets in the whole packet.
	static void serve(Socket client) {
		try (Socket s = client) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] packet = new byte[4];
				in.readFully(packet);
				packet = Arrays.copyOf(packet, 4 + packet[2] * 100 + packet[3]);
				in.readFully(packet, 4, packet.length - 4);
				String msisdn = new String(packet, 4, 20, "ISO8859_1").trim();
				String reply;
				if (packet[1] == 4) {
					reply = prepaid.contains(msisdn) ? "1" : "0";
				} else {
					String price = new String(packet, 24, 20, "ISO8859_1").trim();
					if (!price.matches("[0-9]+")) {
						System.out.println("debit " + msisdn + " " + price + " -> integrity error");
						out.write("Du lieu khong toan ven\r\n".getBytes("ISO8859_1"));
						return;
					}
					reply = "1:" + msisdn + " " + price + " not paid - code:" + NOT_PAID;
				}
				System.out.println("request " + packet[1] + " -> " + reply);
				out.write((reply + "\r\n").getBytes("ISO8859_1"));
			}
		} catch (Exception e) {
			// the client closed the connection
		}
	}
}
