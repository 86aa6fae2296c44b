package net.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows of one column "GROUP;KEY;VALUE...", kept as key "GROUP;KEY" and value "VALUE...". A
 * lookup answers from the longest key that begins the given text.
 */
public class BestMatchCache extends CacheAbstract {

	private Map<String, String> values = new HashMap<String, String>();

	@Override
	protected void put(String[] row) {
		String[] parts = row[0].split(";", 3);
		String key = parts[0] + ";" + parts[1];
		// Between equal keys the first loaded stays.
		if (!values.containsKey(key))
			values.put(key, parts.length > 2 ? parts[2] : "");
	}

	/** The value of the longest key that is a prefix of text, or null. */
	public String getBestMatch(String text) {
		for (int i = text.length(); i > 0; i--) {
			String value = values.get(text.substring(0, i));
			if (value != null)
				return value;
		}
		return null;
	}
}
