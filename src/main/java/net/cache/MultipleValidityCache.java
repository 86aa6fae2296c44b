package net.cache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of columns group, code, from, to ('dd/mm/yyyy HH:mm:ss') and value, each valid from its
 * from to its to, both included.
 */
public class MultipleValidityCache extends CacheAbstract {

	private List<String[]> rows = new ArrayList<String[]>();
	private List<Date[]> periods = new ArrayList<Date[]>();
	private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	@Override
	protected void put(String[] row) throws Exception {
		periods.add(new Date[] { format.parse(row[2]), format.parse(row[3]) });
		rows.add(row);
	}

	/** The values of the group and code whose period holds the moment, in load order. */
	public List<String> getValid(String group, String code, Date moment) {
		List<String> valid = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			String[] row = rows.get(i);
			Date[] period = periods.get(i);
			if (row[0].equals(group) && row[1].equals(code) && !moment.before(period[0]) && !moment.after(period[1]))
				valid.add(row[4]);
		}
		return valid;
	}
}
