package zalmeno.db.sequence;

import zalmeno.db.sequence.exception.DBSequenceException;
import zalmeno.db.utils.Command;
import zalmeno.db.utils.DBUtils;

import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Gestore di sequenze: gestisce il prelievo di numeri di sequenza dal database
 * via jdbc in modo concorrente e thread-safe. Viene chiesto al database un
 * nuovo blocco di numeri quando non si è in grado di soddisfare il comando
 * corrente. In questo caso tutti i thread devono bloccarsi in attesa che l'Id
 * si aggiorni.
 * 
 */
public class DBSequenceManager {
	private HashMap<String, DBSequence> sequences;
	private static Logger logger;
	private DataSource datasource;
	private int numtentativi = 3;
	private String tableName = "sequences";
	private String colSequenceName = "seq_name";
	private String colSequenceCount = "seq_count";
	private String colSequenceOffset = "seq_offset";
	private int defaultOffset = 10;
	private boolean scaleNumberByOffset = false;

	static {
		logger = EllipsLoggerFactory.getLogger("DbSequenceManager");
	}

	/**
	 * Inizializza le sequenze caricando da database tutte le sequenze definite
	 * 
	 * @throws SQLException
	 * @throws DBSequenceException
	 */
	private boolean init() throws SQLException, DBSequenceException {
		Command<Boolean> command = new Command<Boolean>() {
			@Override
			public Boolean command(Object... params) throws SQLException, Throwable {
				return _init();
			}

			@Override
			public Boolean getInternalErrorResult() {
				return Boolean.FALSE;
			}
		};

		logger.debug("command execute init num tentativi " + numtentativi);

		return command.execute(numtentativi);
	}

	private boolean _init() throws SQLException, DBSequenceException {
		boolean retval = false;
		Connection db = null;

		PreparedStatement pst = null;
		PreparedStatement updatest = null;

		ResultSet rs = null;
		// Rebuilt on every attempt, so entries from a failed try are discarded before the next
		// one.
		this.sequences = new HashMap<>();
		Boolean autoCommit = null;
		try {
			db = datasource.getConnection();

			autoCommit = db.getAutoCommit();
			// Auto-commit is off so the row locks taken below hold until the single commit, making
			// the reservation for all sequences atomic.
			db.setAutoCommit(false);

			// Effettua un lock di tutte le righe a sistema
			String selectAll = "SELECT * FROM " + tableName + " FOR UPDATE";
			pst = db.prepareStatement(selectAll);

			// per ogni riga presente nella tabella carica la sequenza
			rs = pst.executeQuery();
			while (rs.next()) {
				String name = rs.getString(colSequenceName);
				Long count = rs.getLong(colSequenceCount);

				int offset = defaultOffset;
				try {
					int columnId = rs.findColumn(colSequenceOffset);
					// getInt returns 0 for a SQL NULL, so only a missing column falls back to
					// defaultOffset; a NULL offset yields 0.
					offset = rs.getInt(columnId);
				} catch (SQLException e) {
					offset = this.defaultOffset;
					if (logger.isDebugEnabled()) {
						logger.debug("Could not retrieve offset for sequence {} ", name);
					}
				}

				logger.debug("sequence " + name + " actual count " + count);
				// aggiorna la riga della sequenza per futuri clienti

				// Non-scaled: stored 100 with offset 10 writes 110 back and keeps 101 in memory.
				// Scaled: the row holds a block number; stored 5 writes 6 and keeps 50 in memory.
				count = count + 1;
				Long seqcounter = count;
				if (!scaleNumberByOffset) {
					seqcounter += offset - 1;
				} else {
					count = (count - 1) * offset;
				}

				logger.debug("update sequence " + name + " new count " + seqcounter);
				DBUtils.closeQuietly(updatest);
				updatest = db.prepareStatement("UPDATE " + tableName + " SET " + colSequenceCount + " = ? WHERE "+ colSequenceName+" = ?");
				updatest.setLong(1, seqcounter);
				updatest.setString(2, name);
				// DBSequenceException is not caught by the SQLException handler below, so the
				// rollback is done here.
				if (updatest.executeUpdate() < 1) {
					db.rollback();
					throw new DBSequenceException("Update sequence " + name + " failed!");
				}

				// memorizza la sequenza nell'oggetto
				DBSequence dbSeq = new DBSequence(name, count, offset);
				this.sequences.put(name, dbSeq);
			}
			db.commit();
			retval = true;
		} catch (SQLException ex) {
			if (db != null)
				db.rollback();
			logger.error(ex.getMessage());
			throw ex;
		} finally {
			try {
				if (pst != null)
					pst.close();
			} catch (SQLException ex) {
				java.util.logging.Logger.getLogger(DBSequenceManager.class.getName()).log(Level.SEVERE, null, ex);
			}
			try {
				if (updatest != null)
					updatest.close();
			} catch (SQLException ex) {
				logger.error(ex.getMessage());
			}
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
				logger.error(ex.getMessage());
			}
			try {
				if (db != null) {
					db.setAutoCommit(autoCommit);
					db.close();
				}
			} catch (SQLException ex) {
				logger.error(ex.getMessage());
			}
		}
		return retval;
	}

	public DBSequenceManager(DataSource datasource, int numtentativi, Logger logger)
			throws ClassNotFoundException, SQLException, DBSequenceException {
		// Nulls and -1 select the defaults: a null or empty name keeps the field's value, and a
		// non-positive retry count or offset keeps 3 or 10.
		this(datasource, numtentativi, logger, null, null, null, null, -1, false);
	}

	public DBSequenceManager(DataSource datasource, int numtentativi, Logger logger, String tableName, String colSeqName, String colSeqCount, String colSeqOffset,
			int defaultOffset, boolean scaleNumberByOffset) throws ClassNotFoundException, SQLException, DBSequenceException {
		this.datasource = datasource;
		if (logger != null)
			DBSequenceManager.logger = logger;

		if (numtentativi > 0)
			this.numtentativi = numtentativi;

		if (tableName != null && !tableName.isEmpty())
			this.tableName = tableName;

		if (colSeqName != null && !colSeqName.isEmpty())
			this.colSequenceName = colSeqName;

		if (colSeqCount != null && !colSeqCount.isEmpty())
			this.colSequenceCount = colSeqCount;

		if (colSeqOffset != null && !colSeqOffset.isEmpty())
			this.colSequenceOffset = colSeqOffset;

		if (defaultOffset > 0)
			this.defaultOffset = defaultOffset;

		this.scaleNumberByOffset = scaleNumberByOffset;

		// Construction touches the database: init reserves a block for every sequence.
		init();
	}

	/**
	 * Richiede un numero di sequenza. Richiede il nome della sequenza
	 * definita nel database. Questo metodo è bloccante per le altre
	 * chiamate concorrenti sulla stessa sequenza
	 * 
	 * @param sequenceName
	 *            nome della sequenza in tabella
	 * @return
	 * @throws DBSequenceException
	 *             quando la sequenza non è definita o il suo aggiornamento
	 *             fallisce
	 */
	public long getNextVal(String sequenceName) throws DBSequenceException {
		long nextVal = -1;
		// The map is written only during construction, so it is read here without locking; only
		// the per-sequence value is guarded.
		if (!this.sequences.containsKey(sequenceName)) {
			throw new DBSequenceException("Sequence for table " + sequenceName + " is not defined!", DBSequenceException.SEQUENCE_NOT_FOUND);
		}
		DBSequence dbSeq = this.sequences.get(sequenceName);
		dbSeq.getLock().lock();
		try {
			long currValue = dbSeq.getCurrentValue();
			long offset = dbSeq.getOffset();
			// Refresh when the block is used up: non-scaled after a multiple of offset, e.g. 110
			// with offset 10; scaled one step earlier, e.g. 59, so multiples of offset are never
			// returned. An offset of 0 throws ArithmeticException here.
			if ((currValue % offset == 0 && !scaleNumberByOffset) || ((currValue + 1) % offset == 0 && scaleNumberByOffset)) {
				logger.debug("sequence for table " + sequenceName + " must be updated. Actual value is :" + currValue);
				// Ha raggiunto il multiplo dell'offset, deve aggiornare la sequenza
				long dbVal = updateSequence(sequenceName, offset);
				// Controllo che nel db il numero sia maggiore
				if ((!scaleNumberByOffset && (dbVal < currValue + offset)) || (scaleNumberByOffset && ((dbVal * offset) < currValue))) {
					// Reached when the database did not advance past the current range; a -1
					// result, the internal-error value of updateSequence, always fails this check
					// for non-negative values.
					throw new DBSequenceException(
							"Update sequence for table " + sequenceName + " failed! Actual value is :" + currValue + ", dbVal is :" + dbVal);
				} else {
					if (!scaleNumberByOffset) {
						// Non-scaled: dbVal 120 with offset 10 gives 110, so 111 is returned next.
						// Scaled: block 7 gives 60, then 61.
						currValue = dbVal - offset;
					} else {
						currValue = (dbVal - 1) * offset;
					}
					logger.debug("sequence for table " + sequenceName + " was updated. New value is :" + currValue);
				}
			}
			nextVal = ++currValue;
			logger.debug("Using Sequence Value : " + nextVal + " for table" + sequenceName);
			// Stored last, so any failure above leaves the in-memory value unchanged.
			dbSeq.setCurrentValue(nextVal);
		} catch (Throwable t) {
			logger.error("Error during try to get next value of sequence {}", sequenceName);
			throw new DBSequenceException(t);
		} finally {
			dbSeq.getLock().unlock();
		}

		return nextVal;
	}

	/**
	 * Restituisce il valore attuale della sequenza
	 * 
	 * @param sequenceName
	 * @return
	 */
	private Long getCurrVal(String sequenceName) {
		return this.sequences.get(sequenceName).getCurrentValue();
	}

	/**
	 * Effettua l'update della sequenza, e restituisce il numero raggiunto. In caso di errore, viene restituito un valore sempre inferiore a quello corrente
	 * 
	 * @param seqName
	 * @param offset
	 * @return
	 */
	private long updateSequence(String seqName, long offset) throws DBSequenceException {

		Command<Long> command = new Command<Long>() {
			@Override
			public Long command(Object... params) throws SQLException, Throwable {
				String seqName = (String) params[0];
				return _updateSequence(seqName, offset);
			}

			@Override
			public Long getInternalErrorResult() {
				return -1L;
			}
		};

		logger.debug("command execute updateSequence tentativi " + numtentativi);

		return command.execute(numtentativi, seqName);
	}

	private long _updateSequence(String seqName, long offset) throws DBSequenceException {
		long index = -1;
		Connection db = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			logger.debug("Updating sequence " + seqName + "...");
			db = this.datasource.getConnection();
			// Exact driver name match; every other driver takes the MySQL path.
			if ("Oracle JDBC driver".equals(db.getMetaData().getDriverName())) {
				index = _updateSequenceOracle(seqName, offset, db, rs, pst);
			} else {
				// Mysql updateSequence
				logger.info("Drive Name {}", db.getMetaData().getDriverName());
				// updateSequenceMysql DO NOT COMMIT
				index = _updateSequenceMysql(seqName, offset, db, rs, pst);
			}
		} catch (SQLException e) {
			// Rollback
			DBUtils.rollbackQuietly(db);

			throw new DBSequenceException("Sequence update generate an error", e);
		} finally {
			// Chiudo pst e rs
			DBUtils.closeQuietly(pst);
			DBUtils.closeQuietly(rs);
			// Chiudo sia che non faccia commit o rollback
			DBUtils.closeQuietly(db);
		}

		return index;
	}

	private long _updateSequenceMysql(String seqName, long seqOffset, Connection db, ResultSet rs, PreparedStatement pst)
			throws SQLException, DBSequenceException {
		// In scaled mode the row holds a block number and advances by 1; otherwise by the offset
		// passed in from memory, not the one stored in the row.
		long offset = 1;
		if (!scaleNumberByOffset) {
			offset = seqOffset;
		}
		// Use the  @counter syntax to assign the value 
		String update = "UPDATE " + tableName + " set " + colSequenceCount + "=" + "@" + seqName + "_id:=" + colSequenceCount + "+" + offset + " where " + colSequenceName + " = ?;";
		pst = db.prepareStatement(update);
		pst.setString(1, seqName);
		// Esegue l'update
		if (pst.executeUpdate() < 1) {
			logger.error("error update sequences no rows affected");
			throw new DBSequenceException("Update sequence " + seqName + " failed!", DBSequenceException.SEQUENCE_NOT_UPDATED);
		}
		pst.close();
		
		// Legge il valore assegnato alla variabile di sessione
		String select = "SELECT @" + seqName + "_id;";
		// The user variable is per MySQL session, so this SELECT must run on the same connection
		// as the UPDATE.
		pst = db.prepareStatement(select);
		rs = pst.executeQuery();
		if (!rs.next()) {
			throw new DBSequenceException("Sequence " + seqName + " is not defined!", DBSequenceException.SEQUENCE_NOT_FOUND);
		}

		long newValue = rs.getLong(1);
		logger.debug("New Value for sequence  " + seqName + " is :" + newValue);
		logger.debug("Offest for sequence " + seqName + "is :" + offset);
		// pst e rs sono copie locali: il finally del chiamante non li vede
		rs.close();
		pst.close();
		return newValue;
	}

	
	private long _updateSequenceOracle(String seqName, long seqOffset, Connection db, ResultSet rs, PreparedStatement pst) throws SQLException, DBSequenceException {
		// Oracle updateSequence
		db.setAutoCommit(false);
		// FOR UPDATE with auto-commit off holds the row lock until commit, serializing refreshes
		// from other processes.
		String selectForUpdate = "SELECT * FROM " + tableName + " WHERE " + colSequenceName + " = ? FOR UPDATE";
		pst = db.prepareStatement(selectForUpdate);
		pst.setString(1, seqName);
		rs = pst.executeQuery();
		if (!rs.next()) {
			throw new DBSequenceException("Sequence " + seqName + " is not defined!", DBSequenceException.SEQUENCE_NOT_FOUND);
		}

		// Deve fare l'update
		// Recupera lo stato della chiave
		long newValue = rs.getLong(colSequenceCount);
		
		// initialize offset with default value
		long offset = defaultOffset;

		// If exist colSequenceOffset in db, use it instead of default offset
		try {
			// Unlike the MySQL path, the offset is re-read from the row; getLong returns 0 for a
			// SQL NULL.
			int columnId = rs.findColumn(colSequenceOffset);
			offset = rs.getLong(columnId);
		} catch (SQLException e) {
			offset = this.defaultOffset;
			if (logger.isDebugEnabled()) {
				logger.debug("Could not retrieve offset for sequence {} ", seqName);
			}
		}
		
		logger.debug("Previouse Value for sequence " + seqName + "was :" + newValue);
		logger.debug("Offest for sequence " + seqName + "is :" + offset);

		// Avanza al successivo multiplo dell'offset, oppure di 1 se scalato
		if (!scaleNumberByOffset) {
			// Advances at least one offset, then rounds up to a multiple: stored 110 with offset
			// 10 gives 120, stored 115 gives 130.
			newValue += offset;
			while ((newValue % offset) != 0) {
				++newValue;
			}
		} else {
			++newValue;
		}
		
		logger.debug("New Value for sequence  " + seqName + " is :" + newValue);
		// Chiudo il result set e la select
		rs.close();
		pst.close();

		// Update
		String update = "UPDATE " + tableName + " SET " + colSequenceCount + " = ? WHERE " + colSequenceName + " = ?";
		pst = db.prepareStatement(update);
		pst.setLong(1, newValue);
		pst.setString(2, seqName);
		// Esegue l'update
		if (pst.executeUpdate() < 1) {
			logger.error("error update sequences no rows affected");
			// Rolled back here because DBSequenceException bypasses the SQLException rollback in
			// _updateSequence.
			DBUtils.rollbackQuietly(db);
			throw new DBSequenceException("Update sequence " + seqName + " failed!", DBSequenceException.SEQUENCE_NOT_UPDATED);
		}

		// Commit
		db.commit();
		// pst è una copia locale: il finally del chiamante non la vede
		pst.close();

		return newValue;
	}

	public void setNumtentativi(int numtentativi) {
		this.numtentativi = numtentativi;
	}
	
	
}
