package zalmeno.db.context;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;

/**
 * Crea un contesto locale in base a una configurazione. Permette di simulare
 * l'esistenza di un initialContext senza averlo per davvero.
 */
public class LocalContext extends InitialContext implements InitialContextFactoryBuilder, InitialContextFactory {
	/**
	 * Elenco dei datasource factories registrati
	 */
	Map<Object, Object> dataSources = new HashMap<Object, Object>();

	/**
	 * Costruttore
	 */
	LocalContext() throws NamingException {
		super();
	}

	/**
	 * Registra un datasource
	 * 
	 * @param name
	 *            Il nome JNDI del datasource
	 * @param connectionString
	 *            La stringa di connessione del datasource
	 * @param username
	 *            L'utente del datasource
	 * @param password
	 *            La password del datasource
	 */
	public void addDataSource(String name, String connectionString, String username, String password) {
		dataSources.put(name, new LocalDataSource(connectionString, username, password));
	}

	/**
	 * Registra le voci dell'ambiente e restituisce questa istanza di
	 * LocalContext come factory.
	 * 
	 * @see InitialContextFactoryBuilder
	 */
	@Override
	public InitialContextFactory createInitialContextFactory(Hashtable<?, ?> env) throws NamingException {
		// Every environment entry becomes resolvable through lookup, not only datasources; an
		// entry whose key equals a name registered with addDataSource replaces it.
		dataSources.putAll(env);
		return this;
	}

	/**
	 * Restituisce a se stesso
	 *
	 * @see InitialContextFactory
	 */
	@Override
	public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
		// The environment is ignored: every context built through this factory is this same
		// instance and shares one map.
		return this;
	}

	/**
	 * Cerca prima tra i datasource registrati, altrimenti delega al supporto
	 * JNDI.
	 * 
	 * @see javax.naming.InitialContext#lookup(java.lang.String)
	 */
	@Override
	public Object lookup(String name) throws NamingException {
		Object ret = dataSources.get(name);
		// Registered entries shadow JNDI; a name absent from the map goes to the real naming
		// lookup, which may throw NamingException.
		return (ret != null) ? ret : super.lookup(name);
	}
}
