package zalmeno.db.datasource;

import java.beans.PropertyVetoException;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Raccoglie i parametri della connection pool e costruisce il datasource sul
 * tipo di pool scelto (C3P0 o HIKARI). I valori predefiniti sono quelli di
 * C3P0; i tempi sono espressi in secondi.
 */
public class PoolBuilder {
	public enum PoolType {
		C3P0, HIKARI
	}

	private PoolType poolType = PoolType.C3P0;
	private String url;
	private String drive;
	private String user;
	private String pwd;
	private String testSql;
	private boolean debug;
	private int unreturnedConnectionTimeout;
	private int maxPoolSize = 15;
	private int minPoolSize = 3;
	private int initialPoolSize = 3;
	private int maxIdleTime;
	private int idleConnectionTestPeriod;
	private int checkoutTimeout;
	private int acquireIncrement = 3;
	private int acquireRetryAttempts = 30;
	private int acquireRetryDelay = 1000;
	private String contextClassLoaderSource = "caller";
	private boolean forceSynchronousCheckins;
	private int maxConnectionAge;
	private int maxIdleTimeExcessConnections;
	private int maxStatements;
	private int maxStatementsPerConnection;
	private int numHelperThreads = 3;
	private int statementCacheNumDeferredCloseThreads;
	private boolean privilegeSpawnedThread;
	private String automaticTestTable;
	private boolean testConnectionOnCheckin;
	private boolean testConnectionOnCheckout;
	private String connectionTesterClassName = "com.mchange.v2.c3p0.impl.DefaultConnectionTester";
	private int connectionValidationTimeout = 5;

	/**
	 * Costruisce il datasource secondo i parametri configurati. Il pool
	 * restituito resta aperto e si rilascia con DataSourceUtils.disposePool
	 * 
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws PropertyVetoException
	 * @throws NamingException
	 */
	public DataSource build() throws IllegalAccessException, InstantiationException, PropertyVetoException, NamingException {
		DataSourceBuilder builder = (poolType == PoolType.HIKARI) ? new HikariCPBuilder(this) : new C3P0Builder(this);
		return builder.build();
	}

	public PoolType getPoolType() {
		return poolType;
	}

	public void setPoolType(PoolType poolType) {
		this.poolType = poolType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDrive() {
		return drive;
	}

	public void setDrive(String drive) {
		this.drive = drive;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getTestSql() {
		return testSql;
	}

	public void setTestSql(String testSql) {
		this.testSql = testSql;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getUnreturnedConnectionTimeout() {
		return unreturnedConnectionTimeout;
	}

	public void setUnreturnedConnectionTimeout(int unreturnedConnectionTimeout) {
		this.unreturnedConnectionTimeout = unreturnedConnectionTimeout;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getInitialPoolSize() {
		return initialPoolSize;
	}

	public void setInitialPoolSize(int initialPoolSize) {
		this.initialPoolSize = initialPoolSize;
	}

	public int getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(int maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public int getIdleConnectionTestPeriod() {
		return idleConnectionTestPeriod;
	}

	public void setIdleConnectionTestPeriod(int idleConnectionTestPeriod) {
		this.idleConnectionTestPeriod = idleConnectionTestPeriod;
	}

	public int getCheckoutTimeout() {
		return checkoutTimeout;
	}

	public void setCheckoutTimeout(int checkoutTimeout) {
		this.checkoutTimeout = checkoutTimeout;
	}

	public int getAcquireIncrement() {
		return acquireIncrement;
	}

	public void setAcquireIncrement(int acquireIncrement) {
		this.acquireIncrement = acquireIncrement;
	}

	public int getAcquireRetryAttempts() {
		return acquireRetryAttempts;
	}

	public void setAcquireRetryAttempts(int acquireRetryAttempts) {
		this.acquireRetryAttempts = acquireRetryAttempts;
	}

	public int getAcquireRetryDelay() {
		return acquireRetryDelay;
	}

	public void setAcquireRetryDelay(int acquireRetryDelay) {
		this.acquireRetryDelay = acquireRetryDelay;
	}

	public String getContextClassLoaderSource() {
		return contextClassLoaderSource;
	}

	public void setContextClassLoaderSource(String contextClassLoaderSource) {
		this.contextClassLoaderSource = contextClassLoaderSource;
	}

	public boolean isForceSynchronousCheckins() {
		return forceSynchronousCheckins;
	}

	public void setForceSynchronousCheckins(boolean forceSynchronousCheckins) {
		this.forceSynchronousCheckins = forceSynchronousCheckins;
	}

	public int getMaxConnectionAge() {
		return maxConnectionAge;
	}

	public void setMaxConnectionAge(int maxConnectionAge) {
		this.maxConnectionAge = maxConnectionAge;
	}

	public int getMaxIdleTimeExcessConnections() {
		return maxIdleTimeExcessConnections;
	}

	public void setMaxIdleTimeExcessConnections(int maxIdleTimeExcessConnections) {
		this.maxIdleTimeExcessConnections = maxIdleTimeExcessConnections;
	}

	public int getMaxStatements() {
		return maxStatements;
	}

	public void setMaxStatements(int maxStatements) {
		this.maxStatements = maxStatements;
	}

	public int getMaxStatementsPerConnection() {
		return maxStatementsPerConnection;
	}

	public void setMaxStatementsPerConnection(int maxStatementsPerConnection) {
		this.maxStatementsPerConnection = maxStatementsPerConnection;
	}

	public int getNumHelperThreads() {
		return numHelperThreads;
	}

	public void setNumHelperThreads(int numHelperThreads) {
		this.numHelperThreads = numHelperThreads;
	}

	public int getStatementCacheNumDeferredCloseThreads() {
		return statementCacheNumDeferredCloseThreads;
	}

	public void setStatementCacheNumDeferredCloseThreads(int statementCacheNumDeferredCloseThreads) {
		this.statementCacheNumDeferredCloseThreads = statementCacheNumDeferredCloseThreads;
	}

	public boolean isPrivilegeSpawnedThread() {
		return privilegeSpawnedThread;
	}

	public void setPrivilegeSpawnedThread(boolean privilegeSpawnedThread) {
		this.privilegeSpawnedThread = privilegeSpawnedThread;
	}

	public String getAutomaticTestTable() {
		return automaticTestTable;
	}

	public void setAutomaticTestTable(String automaticTestTable) {
		this.automaticTestTable = automaticTestTable;
	}

	public boolean isTestConnectionOnCheckin() {
		return testConnectionOnCheckin;
	}

	public void setTestConnectionOnCheckin(boolean testConnectionOnCheckin) {
		this.testConnectionOnCheckin = testConnectionOnCheckin;
	}

	public boolean isTestConnectionOnCheckout() {
		return testConnectionOnCheckout;
	}

	public void setTestConnectionOnCheckout(boolean testConnectionOnCheckout) {
		this.testConnectionOnCheckout = testConnectionOnCheckout;
	}

	public String getConnectionTesterClassName() {
		return connectionTesterClassName;
	}

	public void setConnectionTesterClassName(String connectionTesterClassName) {
		this.connectionTesterClassName = connectionTesterClassName;
	}

	public int getConnectionValidationTimeout() {
		return connectionValidationTimeout;
	}

	public void setConnectionValidationTimeout(int connectionValidationTimeout) {
		this.connectionValidationTimeout = connectionValidationTimeout;
	}
}
