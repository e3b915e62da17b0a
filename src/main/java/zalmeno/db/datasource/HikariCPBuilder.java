package zalmeno.db.datasource;

import com.zaxxer.hikari.HikariDataSource;

import java.beans.PropertyVetoException;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Builder per la connection pool di tipo HIKARI
 * 
 */
class HikariCPBuilder implements DataSourceBuilder {
	private PoolBuilder builder;
	/**
	 * One pool object per builder, returned by build(). With the no-arg constructor Hikari starts
	 * the pool on the first getConnection, so the configuration in build() must come before it.
	 */
	private HikariDataSource datasource = new HikariDataSource();

	/**
	 * Costruttore
	 * 
	 */
	HikariCPBuilder(PoolBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Definisce i parametri per la connection pool di tipo HIKARI
	 * 
	 */
	@Override
	public DataSource build() throws IllegalAccessException, InstantiationException, PropertyVetoException {

		// Stringa di connessione
		datasource.setJdbcUrl(this.builder.getUrl());
		datasource.setDriverClassName(this.builder.getDrive());
		datasource.setUsername(this.builder.getUser());
		datasource.setPassword(this.builder.getPwd());

		// Tempo di attesa prima di generare errore sui prelievi senza risposta
		// Abilitato solo se il datasource è in modalita debug
		if (this.builder.isDebug()) {
			// Tempo dopo il quale un oggetto dal datasource é considerato con
			// errori
			datasource.setLeakDetectionThreshold(this.builder.getUnreturnedConnectionTimeout() * 1000);
		}

		// Numero massimo di connessioni
		datasource.setMaximumPoolSize(this.builder.getMaxPoolSize());

		// Numero minimo di connessioni
		datasource.setMinimumIdle(this.builder.getMinPoolSize());

		// Il timeout, in millisecondi, di inattività consentito per una connessione al pool.
		datasource.setIdleTimeout(this.builder.getMaxIdleTime() * 1000);

		// Timout in millisecondi dopo il quale una richiesta getConnection
		// viene rigettata
		datasource.setConnectionTimeout(this.builder.getCheckoutTimeout() * 1000);

		// Tempo di vita delle connessioni, dopo il quale sono espulse dal pool
		datasource.setMaxLifetime(this.builder.getMaxConnectionAge() * 1000);

		// Massimo intervallo di controllo della connessione
		datasource.setValidationTimeout(this.builder.getConnectionValidationTimeout() * 1000);

		// Every timing above multiplies the builder's seconds by 1000 because Hikari expects
		// milliseconds: a max idle time of 300 becomes an idle timeout of 300000. Leak detection
		// is set only in debug mode.
		return datasource;
	}

	/**
	 * Rilascia la connectionPool associata al datasource
	 * 
	 * @param ds
	 */
	static void disposePool(DataSource ds) {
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
		// Precondition: the pool has started, since the MXBean is created with it; ds must be a
		// HikariDataSource or the cast throws.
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
		// Configured maximum, not a live count.
		return hds.getMaximumPoolSize();
	}
}
