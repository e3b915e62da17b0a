package zalmeno.db.context;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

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
	 * Crea un LocalContext e lo installa come InitialContextFactoryBuilder:
	 * da quel momento ogni new InitialContext() risponde da questo contesto.
	 * Si può chiamare una sola volta per JVM.
	 * 
	 * @return il contesto installato
	 * @throws NamingException
	 */
	public static LocalContext install() throws NamingException {
		LocalContext context = new LocalContext();
		NamingManager.setInitialContextFactoryBuilder(context);
		return context;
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
	 * Cerca tra i datasource registrati e le voci dell'ambiente.
	 * 
	 * @see javax.naming.InitialContext#lookup(java.lang.String)
	 */
	@Override
	public Object lookup(String name) throws NamingException {
		Object ret = dataSources.get(name);
		// A name absent from the map throws NameNotFoundException: handing it to super.lookup
		// would come back here through the installed builder.
		if (ret == null)
			throw new NameNotFoundException(name);
		return ret;
	}
}
