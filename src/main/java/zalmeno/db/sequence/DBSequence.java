package zalmeno.db.sequence;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stato in memoria di una sequenza: l'ultimo valore assegnato e l'offset
 * del blocco riservato sul database. Il lock serializza i prelievi.
 */
class DBSequence {
	private final String name;
	private final long offset;
	private final Lock lock = new ReentrantLock();
	private long currentValue;

	DBSequence(String name, long currentValue, long offset) {
		this.name = name;
		this.currentValue = currentValue;
		this.offset = offset;
	}

	Lock getLock() {
		return lock;
	}

	long getCurrentValue() {
		return currentValue;
	}

	void setCurrentValue(long currentValue) {
		this.currentValue = currentValue;
	}

	long getOffset() {
		return offset;
	}
}
