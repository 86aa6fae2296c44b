/*
 * Test helpers that run SQL over pooled DatabasePooling connections. exec runs a statement. value
 * returns the first column of the first row, or null when there is no row. Both bind their
 * arguments in order through prepare.
 */
package net;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.db.DatabasePooling;

/** Seeds and reads the test rows, over the program's own billing connections. */
public class Db {

	public static void exec(String sql, Object... binds) throws Exception {
		try (Connection cn = new DatabasePooling().getConnection(); PreparedStatement stmt = prepare(cn, sql, binds)) {
			stmt.execute();
		}
	}

	public static String value(String sql, Object... binds) throws Exception {
		try (Connection cn = new DatabasePooling().getConnection(); PreparedStatement stmt = prepare(cn, sql, binds);
				ResultSet rs = stmt.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, Object... binds) throws Exception {
		PreparedStatement stmt = cn.prepareStatement(sql);
		// The i-th vararg fills the i-th question mark, since JDBC positions start at 1; with no
		// binds the SQL runs as written.
		for (int i = 0; i < binds.length; i++)
			stmt.setObject(i + 1, binds[i]);
		return stmt;
	}
}
