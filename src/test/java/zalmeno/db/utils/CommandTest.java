package zalmeno.db.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import zalmeno.db.TestDatabase;

import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CommandTest {

	/** Fails with the given error on its first calls, then answers from the database. */
	private static Command<Long> failing(int failures, Exception error, AtomicInteger calls) {
		return new Command<Long>() {
			@Override
			public Long command(Object... params) throws Throwable {
				if (calls.incrementAndGet() <= failures)
					throw error;
				return TestDatabase.queryLong("SELECT ?", params);
			}

			@Override
			public Long getInternalErrorResult() {
				return -1L;
			}
		};
	}

	@Test
	void transientFailureIsRetriedAndItsResultReturned() {
		AtomicInteger calls = new AtomicInteger();
		assertEquals(7L, failing(1, new SQLTransactionRollbackException("deadlock", "40001"), calls).execute(3, 7L));
		assertEquals(2, calls.get());

		// A transient SQLException wrapped in a RuntimeException is retried too.
		calls.set(0);
		assertEquals(8L, failing(1, new RuntimeException(new SQLException("deadlock", "40001")), calls).execute(3, 8L));
		assertEquals(2, calls.get());
	}

	@Test
	void failureThatIsNotTransientOrOutlastsTheAttemptsGivesTheInternalErrorResult() {
		AtomicInteger calls = new AtomicInteger();
		assertEquals(-1L, failing(1, new SQLException("no such table", "42S02"), calls).execute(3, 7L));
		assertEquals(1, calls.get());

		calls.set(0);
		assertEquals(-1L, failing(5, new SQLException("deadlock", "40001"), calls).execute(2, 7L));
		assertEquals(2, calls.get());
	}
}
