package zalmeno.db.datasource;

import com.zaxxer.hikari.HikariDataSource;

import java.beans.PropertyVetoException;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Interfaccia comune delle classi che costruiscono i datasource
 * dell'applicazione sulla connection pool adottata
 * 
 */
interface DataSourceBuilder {
	/**
	 * Costruisce il DataSource secondo i parametri configurati
	 * 
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws PropertyVetoException
	 * @throws NamingException
	 */
	public DataSource build()
			throws IllegalAccessException, InstantiationException, PropertyVetoException, NamingException;

	/**
	 * Rilascia la connectionPool associata al datasource
	 * 
	 * @param ds
	 */
	static void disposePool(DataSource ds) {
		// Static interface methods are not inherited, so C3P0Builder's methods of the same name do
		// not override these; called as DataSourceBuilder methods they always cast to
		// HikariDataSource, and a c3p0 pool throws ClassCastException.
		HikariDataSource hds = (HikariDataSource) ds;
		hds.close();
	}

	/**
	 * Restituisce il numero di connessioni allocate nel pool
	 * 
	 * @param ds
	 * @return
	 * @throws SQLException
	 */
	static int getAllocated(DataSource ds) throws SQLException {
		HikariDataSource hds = (HikariDataSource) ds;
		// Hikari creates the pool MXBean only once the pool has started, which for a no-arg
		// HikariDataSource is the first getConnection.
		return hds.getHikariPoolMXBean().getTotalConnections();
	}

	/**
	 * Restituisce il numero di connessioni in uso nel pool
	 * 
	 * @param ds
	 * @return
	 * @throws SQLException
	 */
	static int getBusy(DataSource ds) throws SQLException {
		HikariDataSource hds = (HikariDataSource) ds;
		return hds.getHikariPoolMXBean().getActiveConnections();
	}

	/**
	 * Restituisce il numero di connessioni libere nel pool
	 * 
	 * @param ds
	 * @return
	 * @throws SQLException
	 */
	static int getIdle(DataSource ds) throws SQLException {
		HikariDataSource hds = (HikariDataSource) ds;
		return hds.getHikariPoolMXBean().getIdleConnections();
	}

	/**
	 * Restituisce il numero massimo di connessioni ammesse dal pool
	 * 
	 * @param ds
	 * @return
	 */
	static int getMax(DataSource ds) {
		HikariDataSource hds = (HikariDataSource) ds;
		return hds.getMaximumPoolSize();
	}
}
