package zalmeno.db.datasource;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Builder per la connection pool di tipo C3P0
 * 
 */
class C3P0Builder implements DataSourceBuilder {
	/**
	 * Field initializers run before the constructor body and in declaration order, so this must
	 * stay above datasource, which instantiates the loaded class. A missing class surfaces as the
	 * constructor's NamingException.
	 */
	private Class<ComboPooledDataSource> datasourceclass = (Class<ComboPooledDataSource>) loadDatasourceClass();
	private PoolBuilder builder;
	/**
	 * One pool object per builder: build() configures and returns this same instance, so calling
	 * it twice yields the same object. newInstance failures are the constructor's
	 * IllegalAccessException and InstantiationException.
	 */
	private ComboPooledDataSource datasource = datasourceclass.newInstance();

	/**
	 * Costruttore
	 * 
	 */
	C3P0Builder(PoolBuilder builder) throws IllegalAccessException, InstantiationException, NamingException {
		this.builder = builder;
	}

	/**
	 * Definisce i parametri per la connection pool di tipo C3P0
	 * 
	 */
	@Override
	public DataSource build() throws PropertyVetoException {
		// Descrizione
		datasource.setDescription("DB Connection");

		// Stringa di connessione
		datasource.setJdbcUrl(this.builder.getUrl());
		// setDriverClass can raise PropertyVetoException, which is why build declares it.
		datasource.setDriverClass(this.builder.getDrive());
		datasource.setUser(this.builder.getUser());
		datasource.setPassword(this.builder.getPwd());

		// Test della connessione
		datasource.setPreferredTestQuery(this.builder.getTestSql());

		// Tempo di attesa prima di generare errore sui prelievi senza risposta
		// Abilitato solo se il datasource è in modalita debug
		if (this.builder.isDebug()) {
			// Tempo dopo il quale una connessione prelevata dal pool se non
			// utilizzata viene
			// rilasciata
			datasource.setUnreturnedConnectionTimeout(this.builder.getUnreturnedConnectionTimeout());
			// Abilita le stacktrace per le connessioni non rilasciate. Consiste
			// nella
			// registrazione di un avvertimento con una stracktrace quando
			// vengono prelevate
			// le connessioni
			datasource.setDebugUnreturnedConnectionStackTraces(true);
		}

		// Numero massimo di connessioni
		datasource.setMaxPoolSize(this.builder.getMaxPoolSize());

		// Numero minimo di connessioni
		datasource.setMinPoolSize(this.builder.getMinPoolSize());

		// Tempo minimo dopo il quale le connessioni inattive vengono chiuse
		datasource.setMaxIdleTime(this.builder.getMaxIdleTime());

		// Intervallo dopo il quale una connessione inutilizzata viene provata.
		// Le connessioni che non passano la prova vengono marcate come non
		// valide
		datasource.setIdleConnectionTestPeriod(this.builder.getIdleConnectionTestPeriod());

		// Timout dopo il quale una richiesta getConnection
		// viene
		// rigettata
		datasource.setCheckoutTimeout(this.builder.getCheckoutTimeout());

		// Il numero di connessioni da provare ad incrementare atomicamente
		datasource.setAcquireIncrement(this.builder.getAcquireIncrement());

		// Numero di tentativi che un datasource prova a connettersi prima di
		// arrendersi
		datasource.setAcquireRetryAttempts(this.builder.getAcquireRetryAttempts());

		// Intervallo di tentativi di connessione
		datasource.setAcquireRetryDelay(this.builder.getAcquireRetryDelay());

		// Indica i caricatore ClassLoader da usare alla ricerca del codice
		// delle
		// classi usate dal datasource
		datasource.setContextClassLoaderSource(this.builder.getContextClassLoaderSource());

		// Indica se forzare il checkin sincrono delle connessioni
		datasource.setForceSynchronousCheckins(this.builder.isForceSynchronousCheckins());

		// Numero di connessioni che un pool acquisisce durante l'inizializzazione
		datasource.setInitialPoolSize(this.builder.getInitialPoolSize());

		// Tempo di vita delle connessioni
		datasource.setMaxConnectionAge(this.builder.getMaxConnectionAge());

		// Tempo di vita di una connessione inattiva oltre la dimensione minima del pool.
		// Connections that have been idle for longer than maxIdleTimeExcessConnections will
		// be purged
		datasource.setMaxIdleTimeExcessConnections(this.builder.getMaxIdleTimeExcessConnections());

		// Numero di PreparedStatement in cache
		datasource.setMaxStatements(this.builder.getMaxStatements());

		// Max numero di PreparedStatement in cache per una connessione
		datasource.setMaxStatementsPerConnection(this.builder.getMaxStatementsPerConnection());

		// Numero di threads in background che devono essere utilizzati per
		// l'esecuzione delle operazioni asincrone del pool
		datasource.setNumHelperThreads(this.builder.getNumHelperThreads());

		// Numero di threads in background necessarie per eseguire/diffedire
		// operazioni di chiusura dei PrepareStatement
		datasource.setStatementCacheNumDeferredCloseThreads(this.builder.getStatementCacheNumDeferredCloseThreads());

		// Se true, i threads creati dal pool vengono generati con privilegi propri
		datasource.setPrivilegeSpawnedThreads(this.builder.isPrivilegeSpawnedThread());

		// Tabella utilizzata dal pool per la verifica della connessione come alternativa al preferredTestQuery
		datasource.setAutomaticTestTable(this.builder.getAutomaticTestTable());

		// Indica se il pool deve testare la connessione quando restituita al pool
		datasource.setTestConnectionOnCheckin(this.builder.isTestConnectionOnCheckin());

		// Indica se il pool deve testare la connessione quando ottenuta dal pool
		datasource.setTestConnectionOnCheckout(this.builder.isTestConnectionOnCheckout());

		// Indica la classe da utilizzare per il testare le connessioni
		datasource.setConnectionTesterClassName(this.builder.getConnectionTesterClassName());

		// The returned pool stays open; the caller owns it and releases it through disposePool.
		return datasource;
	}

	/**
	 * Carica la classe del datasource tramite il context class loader del
	 * thread corrente, se presente, altrimenti con Class.forName
	 */
	private Class<?> loadDatasourceClass() throws NamingException {
		Class<?> datasourceclass = null;
		ClassLoader tcl = Thread.currentThread().getContextClassLoader();

		if (tcl != null) {
			try {
				// If a context class loader exists but cannot find the class, Class.forName is not
				// tried; the null reaches the NamingException below.
				datasourceclass = tcl.loadClass(ComboPooledDataSource.class.getName());
			} catch (ClassNotFoundException e) {
				datasourceclass = null;
			}
		} else {
			try {
				// Used only when the thread has no context class loader; a failure here is printed
				// and also ends in the NamingException below.
				datasourceclass = Class.forName(ComboPooledDataSource.class.getName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Both lookup failures end here, so callers see one NamingException instead of
		// ClassNotFoundException.
		if (datasourceclass == null) {
			throw new NamingException("Class not found: " + ComboPooledDataSource.class.getName());
		}
		return datasourceclass;
	}

	/**
	 * Rilascia la connectionPool associata al datasource
	 * 
	 * @param ds
	 */
	static void disposePool(DataSource ds) {
		// Precondition: ds must be a ComboPooledDataSource, otherwise this cast throws
		// ClassCastException. DataSourceUtils checks the class name before calling.
		ComboPooledDataSource cds = (ComboPooledDataSource) ds;
		cds.close();
	}

	/**
	 * Restituisce il numero di connessioni allocate nel pool
	 * 
	 * @param ds
	 * @return
	 * @throws SQLException
	 */
	static int getAllocated(DataSource ds) throws SQLException {
		ComboPooledDataSource cds = (ComboPooledDataSource) ds;
		// c3p0 reports this count for the pool of the default user and password.
		return cds.getNumConnections();
	}

	/**
	 * Restituisce il numero di connessioni in uso nel pool
	 * 
	 * @param ds
	 * @return
	 * @throws SQLException
	 */
	static int getBusy(DataSource ds) throws SQLException {
		ComboPooledDataSource cds = (ComboPooledDataSource) ds;
		return cds.getNumBusyConnections();
	}

	/**
	 * Restituisce il numero di connessioni libere nel pool
	 * 
	 * @param ds
	 * @return
	 * @throws SQLException
	 */
	static int getIdle(DataSource ds) throws SQLException {
		ComboPooledDataSource cds = (ComboPooledDataSource) ds;
		return cds.getNumIdleConnections();
	}

	/**
	 * Restituisce il numero massimo di connessioni ammesse dal pool
	 * 
	 * @param ds
	 * @return
	 */
	static int getMax(DataSource ds) {
		ComboPooledDataSource cds = (ComboPooledDataSource) ds;
		// Configured maximum, not a live count, so no SQLException is declared.
		return cds.getMaxPoolSize();
	}

}
