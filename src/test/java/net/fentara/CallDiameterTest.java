/*
 * Runs CallDiameter and DiameterClient against a Peer on the fixed port 11001. One pass sends one
 * request per seeded data row, stores each reply as status and return text, and closes its
 * connection. The client also reads the last debit time and sends a password-bearing shutdown.
 */
package net.fentara;

import static net.Db.exec;
import static net.Db.value;
import static org.junit.Assert.assertEquals;

import net.Peer;

import org.junit.Test;

public class CallDiameterTest {

	@Test
	public void passStoresEachReply() throws Exception {
		exec("delete from billing.cdr_data_detail");
		String[] replies = { "0", "10", "2", "1004", "120000", "7" };
		// stored[i] is the expected "status return_" of the row answered by replies[i]: status 1
		// with empty text for 0 and 10, and status 0 with a code otherwise.
		String[] stored = { "1 ", "1 ", "0 CPS-1001", "0 CPS-1004", "0 CPE-0012", "0 CPS-7" };
		for (int i = 0; i < replies.length; i++)
			exec("insert into billing.cdr_data_detail(a_sub, money_data, service) values (?, ?, 'DATA')", "8491000000" + i, 100 + i);
		try (Peer gateway = new Peer(11001, "0:ok", "10:ok", "2:error", "1004:refused", "120000:refused", "7:refused")) {
			new CallDiameter().start();
			assertEquals(replies.length, gateway.requests.size());
			// Request 1 carries the second row; bytes 24 to 49 are expected to hold its msisdn and
			// its amount, 101.
			assertEquals("84910000001 101", new String(gateway.requests.get(1), 24, 26).trim().replaceAll(" +", " "));
			// the pass hangs up when it ends
			for (int wait = 0; gateway.open.get() > 0 && wait < 100; wait++)
				Thread.sleep(20);
			assertEquals(0, gateway.open.get());
		}
		for (int i = 0; i < replies.length; i++)
			assertEquals(stored[i], value("select concat(status, ' ', return_) from billing.cdr_data_detail where a_sub = ?", "8491000000" + i));
	}

	@Test
	public void lastDebitTimeAndShutdown() throws Exception {
		try (Peer gateway = new Peer(11001, "0:1765965600000", "1:wrong password")) {
			DiameterClient client = new DiameterClient();
			client.connect();
			assertEquals(1765965600000L, client.getLastDebitTime());
			assertEquals(1, client.shutdown("secret"));
			assertEquals("secret", new String(gateway.requests.get(1), 4, 6));
		}
	}
}
