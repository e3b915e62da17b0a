/*
 * Keeps two static registries, shared by the whole process and safe for concurrent access, that
 * map a name to a DataSource and to a DBSequenceManager built on it; lookups of unregistered names
 * return null.
 */
package zalmeno.db.datasource;

import zalmeno.db.sequence.DBSequenceManager;
import zalmeno.db.sequence.exception.DBSequenceException;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class DataSourceMap {

	private static ConcurrentHashMap<String,DataSource> datasources = new ConcurrentHashMap<String,DataSource>();
	private static ConcurrentHashMap<String,DBSequenceManager> sequenceManager = new ConcurrentHashMap<String,DBSequenceManager>();

	public static DataSource getDataSource(String name) {
		return datasources.get(name);
	}

	public static DBSequenceManager getSequenceManager(String name) {
		return sequenceManager .get(name);
	}

	public static void addDataSource(String name, DataSource dataSource, Logger logger) throws DBSequenceException,
			SQLException, ClassNotFoundException {
		// The manager is built before either put, with 10 as its attempt count, so if its
		// constructor fails while loading sequences neither map changes; reusing a name replaces
		// both entries.
		DBSequenceManager manager = new DBSequenceManager(dataSource, 10, logger);
		datasources.put(name, dataSource);
		sequenceManager.put(name, manager);
	}

}
