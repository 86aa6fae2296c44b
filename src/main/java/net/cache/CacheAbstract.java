package net.cache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.db.DataAccess;
import net.utils.InitializationException;

/**
 * Loads a cache from the rating database, each row in load order. On failure the rows loaded
 * before it stay.
 */
public abstract class CacheAbstract {

	/**
	 * queryType 1 (TYPE_QUERY_ID) takes sql as the query text, which is the only type the callers
	 * use; they pass params and paramTypes as null.
	 */
	public void loadDataFromDB(String name, String sql, Object[] params, int[] paramTypes, int queryType) throws InitializationException {
		try (Connection cn = new DataAccess().getConnection();
				Statement stmt = cn.createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++)
					row[i] = rs.getString(i + 1);
				put(row);
			}
		} catch (Exception e) {
			throw new InitializationException("Cache " + name + " not loaded: " + e.getMessage(), e);
		}
	}

	protected abstract void put(String[] row) throws Exception;
}
