package zalmeno.db;

import zalmeno.db.datasource.PoolBuilder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The test database: URL, user and password come from the settings db.url, db.user and
 * db.password, whose defaults point at the MariaDB that .ci/test starts on this machine.
 */
public class TestDatabase {
	public static final String URL = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/zalmeno_test");
	public static final String USER = System.getProperty("db.user", "zalmeno");
	public static final String PASSWORD = System.getProperty("db.password", "zalmeno");

	public static DataSource pool(PoolBuilder.PoolType type) throws Exception {
		PoolBuilder builder = new PoolBuilder();
		builder.setPoolType(type);
		builder.setUrl(URL);
		builder.setDrive("org.mariadb.jdbc.Driver");
		builder.setUser(USER);
		builder.setPwd(PASSWORD);
		builder.setMaxPoolSize(4);
		return builder.build();
	}

	public static void update(String sql, Object... params) throws SQLException {
		try (Connection db = DriverManager.getConnection(URL, USER, PASSWORD); PreparedStatement pst = prepare(db, sql, params)) {
			pst.executeUpdate();
		}
	}

	public static long queryLong(String sql, Object... params) throws SQLException {
		try (Connection db = DriverManager.getConnection(URL, USER, PASSWORD); PreparedStatement pst = prepare(db, sql, params);
				ResultSet rs = pst.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static PreparedStatement prepare(Connection db, String sql, Object... params) throws SQLException {
		PreparedStatement pst = db.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			pst.setObject(i + 1, params[i]);
		return pst;
	}
}
