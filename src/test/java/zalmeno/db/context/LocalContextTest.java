package zalmeno.db.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.db.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class LocalContextTest {

	@Test
	void installedContextAnswersInitialContextLookups() throws Exception {
		// One install per JVM, so the three cases share this test.
		LocalContext context = LocalContext.install();
		context.addDataSource("jdbc/main", TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);

		DataSource ds = (DataSource) new InitialContext().lookup("jdbc/main");
		try (Connection db = ds.getConnection(); ResultSet rs = db.createStatement().executeQuery("SELECT 42")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}

		Hashtable<String, Object> env = new Hashtable<>();
		env.put("app/setting", "value");
		assertSame("value", new InitialContext(env).lookup("app/setting"));

		assertThrows(NamingException.class, () -> new InitialContext().lookup("jdbc/unknown"));
	}
}
