/*
 * Maps a numeric key onto one of several data sources and a matching table name, using the key
 * modulo the number of sources. Shard 0 uses the plain table name, and shard n appends an
 * underscore and n.
 */
package cn.melneria.usercenter.client.repository;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

class ModXDB {
	private List<SimpleJdbcTemplate> simpleJdbcTemplates; 
	private String tableName;
	/**
	 * Builds one template per source in list order, so the list order fixes which key lands on
	 * which database; an empty list makes every later modulo divide by zero.
	 */
	public void setDataSources(List<DataSource> dataSources){
		simpleJdbcTemplates = new ArrayList<SimpleJdbcTemplate>();
		for (DataSource d: dataSources){
			SimpleJdbcTemplate simpleJdbcTemplate = new SimpleJdbcTemplate(d);
			simpleJdbcTemplates.add(simpleJdbcTemplate);
		}
	}
	
	public void setTableName(String tableName){
		this.tableName = tableName;
	}
	
	public SimpleJdbcTemplate getSimpleJdbcTemplate(long xid){
		int index = (int) (xid % simpleJdbcTemplates.size());
		return simpleJdbcTemplates.get(index);
	}
	public String xsql(long xid, String sql){
		int index = (int) (xid % simpleJdbcTemplates.size());
		if(index ==0) return sql;
		
		// With tableName msg, two sources and xid 5, index is 1, and the first occurrence of msg
		// becomes msg_1.
		int pos = sql.indexOf(tableName);
		int pos2 = pos + tableName.length();
		StringBuilder buf = new StringBuilder(sql.substring(0, pos));
		buf.append(sql.substring(pos, pos2)).append('_').append(index);
		buf.append(sql.substring(pos2));
		return buf.toString();
	}
	public String getTableName() {
		return tableName;
	}
	
	public String getTableName(long xid) {
		int index = (int) (xid % simpleJdbcTemplates.size());
		if(index ==0){
			return tableName;
		}
		else return tableName + "_" + index;
	}
	
	public int getTableIndex(long xid){
		return (int) (xid % simpleJdbcTemplates.size());
	}

}
