package cn.melneria.usercenter.repository;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * 主键生成器: 每个表名和列名在计数表uc_id_generator中有一个计数
 * 
 */
public class IdGenerator {
	SimpleJdbcTemplate simpleJdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		this.simpleJdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}

	/**
	 * Next unused id of tableName.columnName. The counter only moves on when nobody moved it
	 * since it was read, so two callers never get the same id.
	 */
	public long generate(String tableName, String columnName) {
		simpleJdbcTemplate.update("insert ignore into uc_id_generator(tableName, columnName, lastId) values (?, ?, 0)", tableName, columnName);
		while (true) {
			long lastId = simpleJdbcTemplate.queryForLong("select lastId from uc_id_generator where tableName = ? and columnName = ?", tableName, columnName);
			if (simpleJdbcTemplate.update("update uc_id_generator set lastId = ? where tableName = ? and columnName = ? and lastId = ?", lastId + 1, tableName, columnName, lastId) == 1) {
				return lastId + 1;
			}
		}
	}
}
