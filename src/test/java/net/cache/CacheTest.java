/*
 * Empties the rating and billing tables that FixRarams' loaders read and seeds a small fixed set
 * of rows before each test. It then checks each loader's cache: the key forms, the values and
 * number formats it stores, how best matches and load order settle duplicates, and the validity
 * periods of time frames. A last test makes a load fail part way through and checks that the rows
 * read before the failure still answer.
 */
package net.cache;

import static net.Db.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.jalnevex.FixRarams;

import org.junit.Before;
import org.junit.Test;

public class CacheTest {

	private FixRarams fix = new FixRarams();

	@Before
	public void seed() throws Exception {
		// Without this, rows left by other test classes could add longer prefixes or extra rows
		// and change a best match or a getAll list.
		for (String table : new String[] { "rating.call_prefix", "rating.service_mapping_detail", "rating.service_mapping_offer", "rating.call_prefix_region",
				"rating.ext_property", "rating.class_profile", "rating.class_group_charging_diagram", "rating.charging_diagram_detail", "rating.currency",
				"rating.charging_method_detail", "rating.calendar_detail", "rating.time_frame", "rating.charging_price", "rating.providers",
				"billing.cost_sub_mvnp", "billing.cost_data_mbiz" })
			exec("delete from " + table);
		// The zone lookups below expect '+84' and '+8491' to match numbers written with a leading
		// 00, the longer prefix winning.
		exec("insert into rating.call_prefix values (1, '+84%'), (2, '+8491%')");
		// Detail rows 1 and 3 share the same first two columns, so their offers 10 and 12 compete
		// for one tariff key.
		exec("insert into rating.service_mapping_detail values (1, 1, 10), (null, 2, 11), (1, 1, 12)");
		// Ten prefixes '+310' to '+319' must stay distinct keys; the lookups below expect 20 to
		// 29, one per final digit.
		for (int i = 0; i < 10; i++) {
			exec("insert into rating.call_prefix values (?, ?)", 20 + i, "+31" + i);
			exec("insert into rating.service_mapping_detail values (null, ?, null)", 20 + i);
		}
		exec("insert into rating.service_mapping_offer values (10, 5, 7, 100, '2026-01-01'), (11, 5, 8, 101, '2026-06-01'), (12, 5, 9, 102, '2026-09-01')");
		exec("insert into rating.call_prefix_region values (100, 1, 30)");
		exec("insert into rating.ext_property values (40, 'VIP')");
		exec("insert into rating.class_profile values (100, null, 30, 40, 50)");
		exec("insert into rating.class_group_charging_diagram values (50, 60)");
		exec("insert into rating.charging_diagram_detail values (60, 7, 70, 1)");
		exec("insert into rating.currency values (1)");
		exec("insert into rating.charging_method_detail values (70, 80, 60, 0)");
		exec("insert into rating.time_frame values (90, '08:00:00', '17:59:59'), (91, '00:00:00', null)");
		exec("insert into rating.calendar_detail values (7, 90, 'TUESDAY', '2026-12-01', '2026-12-31'), (7, 90, 'FRIDAY', '2026-12-01', null)");
		exec("insert into rating.charging_price values (80, 90, 2, 3, 1, 20), (80, 90, 1, 1, 0, 10)");
		exec("insert into rating.providers values ('091', '01')");
		exec("insert into billing.cost_sub_mvnp values ('V1', 0, 60, 100)");
		exec("insert into billing.cost_data_mbiz values (3, 15, 30)");
	}

	/**
	 * Lists compare element by element, unlike arrays, so assertEquals can check a whole row.
	 */
	private static List<String> row(List<String[]> rows, int i) {
		return Arrays.asList(rows.get(i));
	}

	@Test
	public void everyLoaderAnswersFromItsRows() throws Exception {
		BestMatchCache zones = fix.loadZone();
		// getBestMatch tries the longest prefix of the text first, so the '+8491' key wins over
		// '+84'; "0033..." matches no seeded prefix and gives null.
		assertEquals("2", zones.getBestMatch("TEL;0084912345678"));
		assertEquals("1", zones.getBestMatch("TEL;0084312345678"));
		assertNull(zones.getBestMatch("TEL;0033612345678"));
		for (int i = 0; i < 10; i++)
			assertEquals("" + (20 + i), zones.getBestMatch("TEL;0031" + i + "5550000"));
		BestMatchCache tariffPlans = fix.load_Tarrif_Plan();
		assertEquals("8;101", tariffPlans.getBestMatch("TRF;00020005"));
		// offer 12 is newest, so its row of the same key is loaded first and stays
		assertEquals("9;102", tariffPlans.getBestMatch("TRF;100010005"));
		assertEquals("4;5", fix.get_time_day().getBestMatch("2;3"));
		assertEquals("30", fix.load_Regions().getBestMatch("REG;1000001"));
		assertEquals("40", fix.load_Property().getBestMatch("PRO;VIP00000"));
		assertEquals("50", fix.load_Profiles().getBestMatch("PROF;1001111113040"));
		assertEquals("60", fix.load_Class_Groups().getBestMatch("CLR;50"));
		assertEquals("7;70", fix.load_Charge_Diagram().getBestMatch("CHD;60"));
		assertEquals("80;60;0", fix.load_Charge_Method().getBestMatch("CHM;70"));
		assertEquals("01", fix.load_Providers().getBestMatch("PROV;0912345678"));
		// The money column seeded as 100 is expected back as "100.00", the two-decimal form the
		// price and data loaders also give.
		assertEquals("0;60;100.00", fix.load_Charge_voice().getBestMatch("PRVOICE;V1"));

		// The price with value 20 is inserted first, yet row 0 is expected to hold the 10 price;
		// getAll keeps load order, so the loading query is expected to order the rows by a column
		// rather than by insertion.
		List<String[]> prices = fix.load_Charge_Price().getAll("PRI", "800000090");
		assertEquals(Arrays.asList("1", "0", "10.00"), row(prices, 0));
		assertEquals(Arrays.asList("3", "1", "20.00"), row(prices, 1));
		assertEquals(Arrays.asList("0", "60", "100.00"), row(fix.load_Charge_Sub().getAll("PRSUB", "V1"), 0));
		assertEquals(Arrays.asList("15.00", "30.00"), row(fix.load_Charge_Data().getAll("DATA", "300000"), 0));

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		MultipleValidityCache frames = fix.load_Time_Frame();
		// The expected period runs from 08:00:00 on 01/12/2026 to 17:59:59 on 31/12/2026: the
		// calendar dates joined to frame 90's times. Both ends count, because getValid uses
		// not-before and not-after.
		assertEquals(Collections.singletonList("90"), frames.getValid("TFR", "700003", format.parse("01/12/2026 08:00:00")));
		assertEquals(Collections.singletonList("90"), frames.getValid("TFR", "700003", format.parse("31/12/2026 17:59:59")));
		// One second past the end of the period, so no frame is valid.
		assertEquals(Collections.emptyList(), frames.getValid("TFR", "700003", format.parse("31/12/2026 18:00:00")));
		// Only calendar 7 rows with codes ending in 3 and 6 are seeded, matching the Tuesday and
		// Friday rows, so 700004 has no period.
		assertEquals(Collections.emptyList(), frames.getValid("TFR", "700004", format.parse("15/12/2026 12:00:00")));
		// no end date: valid from its start on
		assertEquals(Collections.singletonList("90"), frames.getValid("TFR", "700006", format.parse("01/06/2030 12:00:00")));
	}

	@Test
	public void failedLoadKeepsWhatItHad() throws Exception {
		// time frame 91 has no end time, so its row can't be read after the good row of 90
		exec("insert into rating.calendar_detail values (8, 91, 'MONDAY', '2026-12-01', null)");
		// load_Time_Frame is expected to return normally after the failure, since frames is used
		// below, so the failure is looked for in what it prints to System.err.
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace, true));
		MultipleValidityCache frames;
		try {
			frames = fix.load_Time_Frame();
		} finally {
			System.setErr(err);
		}
		// The printed trace names the exception that CacheAbstract wraps a failed load in.
		assertTrue(trace.toString().contains("InitializationException"));
		// Midnight on 15/12/2026 falls inside frame 90's period; the answer comes from the row
		// loaded before the failing one.
		assertEquals(Collections.singletonList("90"), frames.getValid("TFR", "700003", new SimpleDateFormat("dd/MM/yyyy").parse("15/12/2026")));
	}
}
