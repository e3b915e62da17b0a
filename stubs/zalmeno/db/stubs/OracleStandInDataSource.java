package zalmeno.db.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

/**
 * Stand-in for an Oracle database, which can't be had here: a DataSource over a real one whose
 * connections' DatabaseMetaData answer getDriverName() with "Oracle JDBC driver". Every other
 * call goes to the real connection, so DBSequenceManager's Oracle path runs its SQL on it.
 */
public class OracleStandInDataSource {
	public static DataSource wrap(DataSource real) {
		return proxy(DataSource.class, real);
	}

	private static <T> T proxy(Class<T> type, Object target) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
			if (method.getName().equals("getDriverName"))
				return "Oracle JDBC driver";
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result instanceof Connection)
				return proxy(Connection.class, result);
			if (result instanceof DatabaseMetaData)
				return proxy(DatabaseMetaData.class, result);
			return result;
		}));
	}
}
