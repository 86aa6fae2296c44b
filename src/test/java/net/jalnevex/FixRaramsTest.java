/*
 * Tests FixRarams' database calls, with the billing tables it touches emptied before each test.
 * The cases cover functions run on the rating connection, voice and data prices, company, file and
 * content counts, and CDR rows waiting for Diameter. They also check how charge results are stored
 * and that failed inserts return "" without holding a pooled connection.
 */
package net.jalnevex;

import static net.Db.exec;
import static net.Db.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import net.db.DatabasePooling;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Before;
import org.junit.Test;

public class FixRaramsTest {

	private FixRarams fix = new FixRarams();

	@Before
	public void clean() throws Exception {
		for (String table : new String[] { "cdr_data_detail", "filename_cdr", "company_information", "cost_sub_mvnp", "cost_data", "charging_price" })
			exec("delete from billing." + table);
	}

	private void pending(String msisdn, long money, String age) throws Exception {
		// age is pasted into the SQL as interval text such as "1 hour", so a test can choose which
		// pending row is older.
		exec("insert into billing.cdr_data_detail(service, a_sub, money_data, data_use, type_charge, date_create) values ('DATA', ?, ?, 7, 0, now() - interval " + age + ")", msisdn, money);
	}

	@Test
	public void functionsRunOnTheRatingDatabase() throws Exception {
		// The function echoes its argument. Passing database() below expects "rating", which shows
		// Insert_data runs on the rating connection.
		exec("create or replace function rating.test_loader(p varchar(50)) returns varchar(80) deterministic return concat('loaded ', p)");
		assertEquals("loaded tmp_gprs", fix.toGprsCdr("tmp_gprs", "rating.test_loader(?)", "rating"));
		assertEquals("loaded rating", fix.Insert_data("rating.test_loader(database())"));
		// A missing function is not thrown: toGprsCdr is expected to return a message that names
		// it.
		assertTrue(fix.toGprsCdr("tmp_gprs", "rating.no_such_loader(?)", "rating").contains("no_such_loader"));
	}

	@Test
	public void priceOfAVoiceCall() throws Exception {
		exec("insert into billing.cost_sub_mvnp values ('V1', 0, 60, 100), ('V1', 61, 120, 180), ('V2', 61, 120, 300)");
		// 90 seconds falls in V1's 61 to 120 band and gives "180.00"; V2's row for the same band
		// is ignored.
		assertEquals("180.00", fix.Get_CostVoice(90, "V1"));
	}

	@Test
	public void companyCount() throws Exception {
		exec("insert into billing.company_information values (?)", "C1");
		assertEquals("1", fix.check_company("C1"));
		assertEquals("0", fix.check_company("C404"));
	}

	@Test
	public void fileRecordsAndTodaysContent() throws Exception {
		assertEquals("1", fix.Insert_file_data("cdr_001.txt", "abc"));
		exec("insert into billing.filename_cdr values ('cdr_000.txt', 'abc', now() - interval 1 day)");
		assertEquals("1", fix.check_file("cdr_001.txt"));
		// "abc" is stored twice, once today and once a day ago, yet the expected count is 1, so
		// only today's content is counted.
		assertEquals("1", fix.check_content("abc"));
	}

	@Test
	public void failedInsertsSayItAndHandBackTheirConnection() throws Exception {
		// pool is private and static, so reflection reads it once the query below has built it.
		Field pool = DatabasePooling.class.getDeclaredField("pool");
		pool.setAccessible(true);
		value("select 1"); // builds the pool
		assertEquals("", fix.Insert_cdr_data("DATA", "s1", "sub", "GPRS", "84900000001", 2048, 100, 80, 20, 0, "2026-12-16", 3, 1.5, 500, 0, "C1", 0, "PRE", "proxy", "host", "10.0.0.1"));
		// The 201-character name is expected to make the insert fail and give "", as does the
		// "2026-12-16" date form above.
		assertEquals("", fix.Insert_file_data(String.format("%201s", "cdr.txt"), "abc"));
		// Zero active connections means both failed calls handed their connections back.
		assertEquals(0, ((BasicDataSource) pool.get(null)).getNumActive());
	}

	@Test
	public void dataCost() throws Exception {
		exec("insert into billing.cost_data values (5, 1024, 2048)");
		exec("insert into billing.charging_price values (5, 250.5)");
		// 2048 is the upper end of the 1024 to 2048 row, so the end is included; the result joins
		// that row's first two columns with price 250.5. 4096 matches no row and gives "0".
		assertEquals("5,1024,250.5", fix.get_CostData(2048L));
		assertEquals("0", fix.get_CostData(4096L));
	}

	@Test
	public void cdrRecordIsPendingForDiameter() throws Exception {
		// The dd/MM/yyyy date is expected to be stored as data_date 2026-12-16.
		assertEquals("1", fix.Insert_cdr_data("DATA", "s1", "sub", "GPRS", "84900000001", 2048, 100, 80, 20, 0, "16/12/2026", 3, 1.5, 500, 0, "C1", 0, "PRE", "proxy", "host", "10.0.0.1"));
		String id = value("select id from billing.cdr_data_detail where a_sub = ? and data_date = '2026-12-16'", "84900000001");
		// Each pending row is expected as id#msisdn#money#service.
		assertEquals("[" + id + "#84900000001#500#DATA]", fix.get_charge_diameter().toString());
	}

	@Test
	public void oldestPendingRow() throws Exception {
		pending("84900000002", 300, "1 minute");
		pending("84900000001", 500, "1 hour");
		// The row an hour old is picked over the newer one, although it was inserted second.
		assertEquals("84900000001,500,7,0.0", fix.get_charge_diameter_());
	}

	@Test
	public void chargeResultsAreStored() throws Exception {
		pending("84900000001", 500, "1 hour");
		pending("84900000002", 300, "1 hour");
		int first = Integer.parseInt(value("select id from billing.cdr_data_detail where a_sub = ?", "84900000001"));
		String second = value("select id from billing.cdr_data_detail where a_sub = ?", "84900000002");

		fix.update_charge_diameter_(first, "84900000001", "OK");
		// The second update is expected to leave "1 OK", so only the first result is stored.
		fix.update_charge_diameter_(first, "84900000001", "AGAIN");
		assertEquals("1 OK", value("select concat(status, ' ', return_) from billing.cdr_data_detail where id = ?", first));

		assertEquals("1", fix.update_value_diameter(second, "84900000002", "CPS-7", 0, "DATA"));
		assertEquals("0 CPS-7", value("select concat(status, ' ', return_) from billing.cdr_data_detail where id = ?", second));
		// The msisdn does not match row second, so no row changes and "0" comes back.
		assertEquals("0", fix.update_value_diameter(second, "84900000009", "CPS-8", 0, "DATA"));
	}
}
