/*
 * Saves a message's full text under its id in the table named by setTableName; per UcDbClientTest,
 * content over 125 characters ends up here while the message row keeps the first 125.
 */
package cn.melneria.usercenter.repository;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * 长内容: 按消息id保存完整的消息内容
 * 
 */
public class LongContentRepository {
	SimpleJdbcTemplate simpleJdbcTemplate;
	String tableName;

	public void setDataSource(DataSource dataSource) {
		this.simpleJdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void createLongContent(long id, String content) {
		// Both setters must have run first, because the table name is concatenated into the SQL
		// text.
		simpleJdbcTemplate.update("insert into " + tableName + "(id, content) values (?, ?)", id, content);
	}
}
