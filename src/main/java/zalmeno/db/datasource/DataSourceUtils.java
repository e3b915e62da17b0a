/*
 * Sends pool teardown and connection counts to the Hikari or C3P0 helpers by looking for a
 * substring in the DataSource's runtime class name. The Hikari check runs first, and a null
 * argument throws NullPointerException from getClass.
 */
package zalmeno.db.datasource;

import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceUtils {

	/**
	 * A subclass whose own name lacks either substring, such as a class MyPool extending
	 * HikariDataSource, matches nothing here and is not closed.
	 */
	public static void disposePool(DataSource ds) {
		// Any other DataSource has no pool to release.
		if (ds.getClass().getName().contains("HikariDataSource")) {
			HikariCPBuilder.disposePool(ds);
		} else if (ds.getClass().getName().contains("ComboPooledDataSource")) {
			C3P0Builder.disposePool(ds);
		}
	}

	/**
	 * Types that are not recognised return 0, so a result of 0 may mean an empty pool or a
	 * DataSource with no pool behind it.
	 */
	public static int getAllocated(DataSource ds) throws SQLException {
		if (ds.getClass().getName().contains("HikariDataSource")) {
			return HikariCPBuilder.getAllocated(ds);
		} else if (ds.getClass().getName().contains("ComboPooledDataSource")) {
			return C3P0Builder.getAllocated(ds);
		} else {
			return 0;
		}
	}

	public static int getBusy(DataSource ds) throws SQLException {
		if (ds.getClass().getName().contains("HikariDataSource")) {
			return HikariCPBuilder.getBusy(ds);
		} else if (ds.getClass().getName().contains("ComboPooledDataSource")) {
			return C3P0Builder.getBusy(ds);
		} else {
			return 0;
		}
	}

	public static int getIdle(DataSource ds) throws SQLException {
		if (ds.getClass().getName().contains("HikariDataSource")) {
			return HikariCPBuilder.getIdle(ds);
		} else if (ds.getClass().getName().contains("ComboPooledDataSource")) {
			return C3P0Builder.getIdle(ds);
		} else {
			return 0;
		}
	}

	/**
	 * Unlike the counters above, this reads the configured ceiling, so it needs no SQL call and
	 * declares no SQLException.
	 */
	public static int getMax(DataSource ds) {
		if (ds.getClass().getName().contains("HikariDataSource")) {
			return HikariCPBuilder.getMax(ds);
		} else if (ds.getClass().getName().contains("ComboPooledDataSource")) {
			return C3P0Builder.getMax(ds);
		} else {
			return 0;
		}
	}
}
