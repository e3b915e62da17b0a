package zalmeno.db.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.db.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class PoolBuilderTest {

	@ParameterizedTest
	@EnumSource(PoolBuilder.PoolType.class)
	void poolHandsOutConnectionsReportsItsCountsAndIsReleased(PoolBuilder.PoolType type) throws Exception {
		DataSource ds = TestDatabase.pool(type);
		try (Connection held = ds.getConnection(); ResultSet rs = held.createStatement().executeQuery("SELECT 42")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			assertEquals(1, DataSourceUtils.getBusy(ds));
			assertTrue(DataSourceUtils.getIdle(ds) < DataSourceUtils.getAllocated(ds));
			assertEquals(4, DataSourceUtils.getMax(ds));
		}
		DataSourceUtils.disposePool(ds);
		assertThrows(SQLException.class, ds::getConnection);
	}
}
