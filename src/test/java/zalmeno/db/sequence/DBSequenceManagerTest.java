package zalmeno.db.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.db.TestDatabase;
import zalmeno.db.datasource.DataSourceMap;
import zalmeno.db.datasource.PoolBuilder.PoolType;
import zalmeno.db.sequence.exception.DBSequenceException;
import zalmeno.db.stubs.OracleStandInDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DBSequenceManagerTest {

	private static void createTable(String table, String name, String count, String offset, String sequence, long stored)
			throws Exception {
		TestDatabase.update("DROP TABLE IF EXISTS " + table);
		TestDatabase.update("CREATE TABLE " + table + " (" + name + " VARCHAR(64) PRIMARY KEY, " + count + " BIGINT NOT NULL, " + offset + " INT)");
		TestDatabase.update("INSERT INTO " + table + " VALUES (?, ?, ?)", sequence, stored, 10);
	}

	/** Takes the given count of numbers, checking that each is above the one before. */
	private static long takeIncreasing(DBSequenceManager manager, String sequence, int count) throws Exception {
		long previous = 0;
		for (int i = 0; i < count; i++) {
			long value = manager.getNextVal(sequence);
			assertTrue(value > previous, value + " after " + previous);
			previous = value;
		}
		return previous;
	}

	/** Counts, in open, the statements that are still open when their connection is closed. */
	private static DataSource countingOpenStatements(DataSource real, AtomicInteger open) {
		return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class }, (p, method, args) -> {
			Connection db = (Connection) method.invoke(real, args);
			List<Statement> statements = new ArrayList<>();
			return Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (c, call, callArgs) -> {
				if (call.getName().equals("close"))
					for (Statement statement : statements)
						if (!statement.isClosed())
							open.incrementAndGet();
				try {
					Object result = call.invoke(db, callArgs);
					if (result instanceof Statement)
						statements.add((Statement) result);
					return result;
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
		});
	}

	@Test
	void dataSourceMapRegistersAManagerThatHandsOutIncreasingNumbers() throws Exception {
		createTable("sequences", "seq_name", "seq_count", "seq_offset", "orders", 100);
		AtomicInteger open = new AtomicInteger();
		DataSource ds = countingOpenStatements(TestDatabase.pool(PoolType.HIKARI), open);
		DataSourceMap.addDataSource("main", ds, null);
		assertSame(ds, DataSourceMap.getDataSource("main"));

		DBSequenceManager manager = DataSourceMap.getSequenceManager("main");
		long last = takeIncreasing(manager, "orders", 25);
		// Two block refreshes on the MySQL path: the row went from 110 to 130.
		long stored = TestDatabase.queryLong("SELECT seq_count FROM sequences WHERE seq_name = ?", "orders");
		assertEquals(130, stored);
		assertTrue(last > 100 && last <= stored);

		DBSequenceException e = assertThrows(DBSequenceException.class, () -> manager.getNextVal("unknown"));
		assertEquals(DBSequenceException.SEQUENCE_NOT_FOUND, e.getCode());
		assertEquals(0, open.get(), "statements left open");
	}

	@Test
	void scaledManagersOnOwnTableShareNoNumberAcrossThreadsAndSkipMultiplesOfTheOffset() throws Exception {
		createTable("own_seq", "name", "block", "size", "tickets", 5);
		DataSource ds = TestDatabase.pool(PoolType.C3P0);
		DBSequenceManager first = new DBSequenceManager(ds, 3, null, "own_seq", "name", "block", "size", -1, true);
		DBSequenceManager second = new DBSequenceManager(ds, 3, null, "own_seq", "name", "block", "size", -1, true);

		// Two threads on each manager, as two processes with two callers each.
		Set<Long> seen = ConcurrentHashMap.newKeySet();
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<?>> done = new ArrayList<>();
		for (DBSequenceManager manager : new DBSequenceManager[] { first, second, first, second }) {
			done.add(threads.submit(() -> {
				for (int i = 0; i < 20; i++) {
					long value = manager.getNextVal("tickets");
					assertTrue(seen.add(value), "repeated " + value);
					assertNotEquals(0, value % 10, "multiple of the offset " + value);
				}
				return null;
			}));
		}
		for (Future<?> thread : done)
			thread.get();
		threads.shutdown();
	}

	@Test
	void oraclePathAdvancesTheRowToTheNextMultipleOfTheOffset() throws Exception {
		createTable("ora_seq", "seq_name", "seq_count", "seq_offset", "invoices", 105);
		AtomicInteger open = new AtomicInteger();
		DataSource ds = OracleStandInDataSource.wrap(countingOpenStatements(TestDatabase.pool(PoolType.C3P0), open));
		DBSequenceManager manager = new DBSequenceManager(ds, 3, null, "ora_seq", null, null, null, -1, false);

		// The start leaves 115 in the row; the fifth number needs a refresh, which rounds 125 up
		// to 130, where the MySQL path would store 125.
		takeIncreasing(manager, "invoices", 6);
		assertEquals(130, TestDatabase.queryLong("SELECT seq_count FROM ora_seq WHERE seq_name = ?", "invoices"));
		assertEquals(0, open.get(), "statements left open");
	}
}
