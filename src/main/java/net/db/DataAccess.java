package net.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

import net.conf.Props;

/**
 * Calls on the rating database (rating.* in conf/config.properties), whose connections run
 * Oracle SQL (sql_mode=ORACLE on MariaDB).
 */
public class DataAccess {

	public Connection getConnection() throws Exception {
		Props props = Props.loadProperties("conf/config.properties");
		return DriverManager.getConnection(props.getString("rating.url"), props.getString("rating.user"), props.getString("rating.password"));
	}

	/**
	 * Runs the block "begin ?:=func(...); end;" and returns the function's value. The driver takes
	 * no PL/SQL block, so it is handed over as the call "{?= call func(...)}"; binds fill the
	 * placeholders from parameter 2 on.
	 */
	public String getValue(String sql, String[] binds) throws Exception {
		try (Connection cn = getConnection();
				CallableStatement stmt = cn.prepareCall(sql.replaceFirst("^begin \\?:=(.*); end;$", "{?= call $1}"))) {
			stmt.registerOutParameter(1, Types.VARCHAR);
			for (int i = 0; i < binds.length; i++)
				stmt.setString(i + 2, binds[i]);
			stmt.execute();
			return stmt.getString(1);
		}
	}

	public String getValue_fun(String sql) throws Exception {
		return getValue(sql, new String[0]);
	}
}
