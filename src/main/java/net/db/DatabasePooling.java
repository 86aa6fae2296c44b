package net.db;

import java.sql.Connection;

import net.conf.Props;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Pooled connections to the billing database (billing.* in conf/config.properties). The pool is
 * built once; closing a connection hands it back.
 */
public class DatabasePooling {

	private static BasicDataSource pool;

	public Connection getConnection() throws Exception {
		synchronized (DatabasePooling.class) {
			if (pool == null) {
				Props props = Props.loadProperties("conf/config.properties");
				BasicDataSource ds = new BasicDataSource();
				ds.setUrl(props.getString("billing.url"));
				ds.setUsername(props.getString("billing.user"));
				ds.setPassword(props.getString("billing.password"));
				pool = ds;
			}
		}
		return pool.getConnection();
	}
}
