/*
 * Checks MyClient against a Peer that plays back canned replies. main is run against the fixed
 * port 6000 on the host named by billing.host. The tests cover the result code debit maps from
 * each reply, the resends to a gateway that stays silent, and the length checks that reject a
 * field before any packet goes out.
 */
package net.ValvaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.Peer;

import org.junit.Test;

public class MyClientTest {

	/**
	 * Each test's Peer may bind port 0 and get a free port from the system, so the client reads
	 * the port back from the server socket.
	 */
	private MyClient client(Peer peer) throws Exception {
		MyClient cl = new MyClient();
		cl.host = "127.0.0.1";
		cl.port = peer.server.getLocalPort();
		cl.connect();
		return cl;
	}

	private int debit(MyClient cl) {
		return cl.debit("84912345678", "500", MyClient.MAIN_BALANCE_DEBIT, "9029", "001", "001", "155", "test 9029");
	}

	@Test
	public void mainChecksAndDebitsOnTheConfiguredHost() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("billing.host", "127.0.0.1");
		// The first reply answers the prepaid check and the second answers the debit; main has to
		// reach this peer through billing.host and port 6000.
		try (Peer peer = new Peer(6000, "1", "1:84912345678 500 not paid - code:4")) {
			System.setOut(new PrintStream(printed, true));
			MyClient.main(new String[] { "84912345678" });
			MyClient.main(new String[] { "debit", "84912345678", "500" });
			// Request 1 is the debit packet; bytes 10 to 23 hold three spaces and then the 11
			// digits, so the msisdn is expected right-aligned and space-padded in its field.
			assertEquals("   84912345678", new String(peer.requests.get(1), 10, 14));
		} finally {
			System.setOut(out);
			System.clearProperty("billing.host");
		}
		// The printed results are expected to be 1 from the check and 4, the number after "code:"
		// in the debit's reply.
		assertTrue(printed.toString().contains("Return: 1"));
		assertTrue(printed.toString().contains("Return: 4"));
	}

	@Test
	public void debitReplies() throws Exception {
		// Each debit uses up one reply, in order. A "0:" reply gives 0, a "1:" reply gives its
		// code (12), "2:" gives -9999, "-1:" gives -1, and the reply with no number prefix gives
		// 1.
		try (Peer peer = new Peer(0, "0:ok", "1:84912345678 500 not paid - code:12", "2:error", "-1:error", "Du lieu khong toan ven", "1:84912345678 500 not paid - code:4")) {
			MyClient cl = client(peer);
			assertEquals(0, debit(cl));
			assertEquals(12, debit(cl));
			assertEquals(-9999, debit(cl));
			assertEquals(-1, debit(cl));
			assertEquals(1, debit(cl));
			// the integrity reply made the client reconnect: the next debit goes over the new connection
			assertEquals(4, cl.debit("84912345678", "500", MyClient.MAIN_BALANCE_DEBIT, "9029", "001", "001", "155", "test 9029", "77"));
			// Index 5 is the sixth packet, the debit with the extra "77" argument; bytes 98 to 103
			// are expected to hold it joined to "155" by a colon.
			assertEquals("77:155", new String(peer.requests.get(5), 98, 6));
		}
	}

	@Test
	public void silentGatewayGetsThePacketAgain() throws Exception {
		// timeout_rtec is static, so the old value is put back in finally; 100 keeps each
		// unanswered wait short.
		int timeout = MyClient.timeout_rtec;
		MyClient.timeout_rtec = 100;
		try (Peer peer = new Peer(0)) {
			// With no replies queued, every send goes unanswered; debit is expected to give up
			// with 3 after exactly three packets have reached the peer.
			assertEquals(3, debit(client(peer)));
			assertEquals(3, peer.requests.size());
		} finally {
			MyClient.timeout_rtec = timeout;
		}
	}

	@Test
	public void fieldsAreCheckedBeforeSending() throws Exception {
		try (Peer peer = new Peer(0)) {
			MyClient cl = client(peer);
			String longer = "123456789012345678901";
			// Each field gets a value one character over 20 and its own code: -2 for the msisdn
			// down to -8 for the description. -5 is the sixth argument and -6 the fifth.
			assertEquals(-2, cl.debit(longer, "500", MyClient.MAIN_BALANCE_DEBIT, "9029", "001", "001", "155", "d"));
			assertEquals(-3, cl.debit("849", longer, MyClient.MAIN_BALANCE_DEBIT, "9029", "001", "001", "155", "d"));
			assertEquals(-4, cl.debit("849", "500", MyClient.MAIN_BALANCE_DEBIT, longer, "001", "001", "155", "d"));
			assertEquals(-5, cl.debit("849", "500", MyClient.MAIN_BALANCE_DEBIT, "9029", "001", longer, "155", "d"));
			assertEquals(-6, cl.debit("849", "500", MyClient.MAIN_BALANCE_DEBIT, "9029", longer, "001", "155", "d"));
			assertEquals(-7, cl.debit("849", "500", MyClient.MAIN_BALANCE_DEBIT, "9029", "001", "001", longer, "d"));
			assertEquals(-8, cl.debit("849", "500", MyClient.MAIN_BALANCE_DEBIT, "9029", "001", "001", "155", longer));
			assertEquals(-2, cl.isPrepaid(longer, "9029", "001", "001", "155"));
			// No packet reached the peer, so every check happens before anything is written.
			assertEquals(0, peer.requests.size());
		}
	}
}
