/*
 * Checks ModXDB routing with three data sources: the xid mod 3 picks both the data source and the
 * table, and xsql rewrites SQL to name the routed table.
 */
package cn.melneria.usercenter.client.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class ModXDBTest {

	@Test
	public void routesByXidModTheNumberOfDataSources() {
		DataSource[] dataSources = { new DriverManagerDataSource(), new DriverManagerDataSource(), new DriverManagerDataSource() };
		ModXDB xdb = new ModXDB();
		xdb.setTableName("uc_message");
		xdb.setDataSources(Arrays.asList(dataSources));
		// 11 mod 3 = 2 gives data source 2 and uc_message_2; 9 mod 3 = 0 gives data source 0 and
		// the bare name uc_message.
		assertEquals(2, xdb.getTableIndex(11));
		assertSame(dataSources[2], ((JdbcTemplate) xdb.getSimpleJdbcTemplate(11).getJdbcOperations()).getDataSource());
		assertSame(dataSources[0], ((JdbcTemplate) xdb.getSimpleJdbcTemplate(9).getJdbcOperations()).getDataSource());
		assertEquals("uc_message_2", xdb.getTableName(11));
		assertEquals("uc_message", xdb.getTableName(9));
		String sql = "select * from uc_message where id in (select id from uc_message)";
		// 10 mod 3 = 1. Only the first uc_message is renamed and the one in the subquery stays,
		// while for index 0 the SQL is unchanged.
		assertEquals("select * from uc_message_1 where id in (select id from uc_message)", xdb.xsql(10, sql));
		assertEquals(sql, xdb.xsql(9, sql));
	}
}
