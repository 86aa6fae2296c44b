package net.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of columns group, key, values...; every row of a key is kept, in load order.
 */
public class MultipleCache extends CacheAbstract {

	private Map<String, List<String[]>> values = new HashMap<String, List<String[]>>();

	@Override
	protected void put(String[] row) {
		String key = row[0] + ";" + row[1];
		if (!values.containsKey(key))
			values.put(key, new ArrayList<String[]>());
		values.get(key).add(Arrays.copyOfRange(row, 2, row.length));
	}

	/** The values of each row of the key, in load order; empty when there is none. */
	public List<String[]> getAll(String group, String key) {
		List<String[]> rows = values.get(group + ";" + key);
		return rows == null ? Collections.<String[]>emptyList() : rows;
	}
}
