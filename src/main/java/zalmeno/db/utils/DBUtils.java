package zalmeno.db.utils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Operazioni jdbc che non propagano errori: accettano null e ignorano le
 * eccezioni
 */
public class DBUtils {

	/**
	 * Esegue il rollback della connessione, se presente
	 * 
	 * @param db
	 */
	public static void rollbackQuietly(Connection db) {
		try {
			if (db != null)
				db.rollback();
		} catch (SQLException e) {
			// Non interessa
		}
	}

	/**
	 * Chiude la risorsa jdbc (Connection, Statement, ResultSet), se presente
	 * 
	 * @param resource
	 */
	public static void closeQuietly(AutoCloseable resource) {
		try {
			if (resource != null)
				resource.close();
		} catch (Exception e) {
			// Non interessa
		}
	}
}
