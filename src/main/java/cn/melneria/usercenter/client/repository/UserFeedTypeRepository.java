/*
 * Loads feed type definitions from uc_feed_type with a memcached cache in front. find tries the
 * key UserFeedType-<id>; on a miss it reads the row and writes it back as a string built by
 * EncodeBuilder. Cached strings become objects again when DecodeUtils feeds their items to
 * UserFeedTypeDecodeHandler. The Field names serve both as column names in the row mapper and as
 * item names in the cached string, so renaming a constant changes both.
 */
package cn.melneria.usercenter.client.repository;

import cn.melneria.usercenter.domain.UserFeedType;
import cn.melneria.usercenter.repository.DecodeUtils;
import cn.melneria.usercenter.repository.EncodeBuilder;
import cn.melneria.usercenter.repository.IdGenerator;

import com.whalin.MemCached.MemCachedClient;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * <p>
 * 新鲜事类型缓存数据库操作类
 * </p>
 * 
 */
public class UserFeedTypeRepository {

	/**
	 * Spelling must match the database columns and any strings already in the cache, since
	 * decoding looks constants up by name.
	 */
	enum Field {
		id, name, appName, iconUrl, selfTemplateId, otherTemplateId, selfByOtherTemplateId, combinable
	}

	SimpleJdbcTemplate simpleJdbcTemplate;
	IdGenerator idGenerator;
	MemCachedClient memCachedClient;

	public void setDataSource(DataSource dataSource) {
		this.simpleJdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}

	public void setIdGenerator(IdGenerator idGenerator) {
		this.idGenerator = idGenerator;
	}

	public void setMemCachedClient(MemCachedClient memCachedClient) {
		this.memCachedClient = memCachedClient;
	}

	protected UserFeedType findFromDb(long id) {
		// Spring's queryForObject expects exactly one row, so an unknown id throws instead of
		// returning null.
		return simpleJdbcTemplate.queryForObject("select * from uc_feed_type where id = ?", userFeedTypeRowMapper, id);
	}

	protected UserFeedType decode(String value) {
		UserFeedTypeDecodeHandler handler = new UserFeedTypeDecodeHandler();
		DecodeUtils.decode(value, handler);
		return handler.getUserFeedType();
	}

	protected String encode(UserFeedType userFeedType) {
		EncodeBuilder eb = new EncodeBuilder();
		eb.append(Field.id, userFeedType.getId());
		// Null strings are stored as empty strings, so an object read back from the cache has ""
		// where the database row had null.
		eb.append(Field.name, userFeedType.getName() == null ? "" : userFeedType.getName());
		eb.append(Field.appName, userFeedType.getAppName() == null ? "" : userFeedType.getAppName());
		eb.append(Field.iconUrl, userFeedType.getIconUrl() == null ? "" : userFeedType.getIconUrl());
		eb.append(Field.selfTemplateId, userFeedType.getSelfTemplateId());
		eb.append(Field.otherTemplateId, userFeedType.getOtherTemplateId());
		eb.append(Field.selfByOtherTemplateId, userFeedType.getSelfByOtherTemplateId());
		// combinable is written as 1 or 0 and decodes as true only for the exact text 1, matching
		// the row mapper's == 1 test.
		eb.append(Field.combinable, userFeedType.isCombinable()?1:0);
		return eb.toString();
	}

	protected long getKey(UserFeedType obj) {
		return obj.getId();
	}

	static ParameterizedRowMapper<UserFeedType> userFeedTypeRowMapper = new ParameterizedRowMapper<UserFeedType>() {
		public UserFeedType mapRow(ResultSet rs, int index) throws SQLException {
			UserFeedType userFeedType = new UserFeedType();
			userFeedType.setId(rs.getLong(Field.id.name()));
			userFeedType.setName(rs.getString(Field.name.name()));
			userFeedType.setAppName(rs.getString(Field.appName.name()));
			userFeedType.setIconUrl(rs.getString(Field.iconUrl.name()));
			userFeedType.setSelfTemplateId(rs.getInt(Field.selfTemplateId.name()));
			userFeedType.setOtherTemplateId(rs.getInt(Field.otherTemplateId.name()));
			userFeedType.setSelfByOtherTemplateId(rs.getInt(Field.selfByOtherTemplateId.name()));
			userFeedType.setCombinable(rs.getInt(Field.combinable.name()) == 1);
			return userFeedType;
		}
	};

	static class UserFeedTypeDecodeHandler implements DecodeUtils.ItemHandler {
		UserFeedType userFeedType = new UserFeedType();

		public UserFeedType getUserFeedType() {
			return userFeedType;
		}

		public void handle(String name, String value, DecodeUtils.Type type) {
			// valueOf throws IllegalArgumentException for a name with no matching constant, so a
			// cached string with an unknown item fails the whole decode; numeric items likewise
			// throw NumberFormatException if they do not parse.
			Field f = Field.valueOf(name);
			switch (f) {
			case id:
				userFeedType.setId(Long.parseLong(value));
				break;
			case name:
				userFeedType.setName(value);
				break;
			case appName:
				userFeedType.setAppName(value);
				break;
			case iconUrl:
				userFeedType.setIconUrl(value);
				break;
			case selfTemplateId:
				userFeedType.setSelfTemplateId(Integer.parseInt(value));
				break;
			case otherTemplateId:
				userFeedType.setOtherTemplateId(Integer.parseInt(value));
				break;
			case selfByOtherTemplateId:
				userFeedType.setSelfByOtherTemplateId(Integer.parseInt(value));
				break;
			case combinable:
				userFeedType.setCombinable("1".equals(value));
				break;
			}
		}
	}

	public UserFeedType find(long id) {
		UserFeedType obj = findFromCache(id);
		if (obj == null) {
			obj = findFromDb(id);
			// The cache is filled only on a miss, so later changes to the row are not seen while
			// the cached string exists.
			putToCache(obj);
		}
		return obj;
	}

	public UserFeedType findFromCache(long id) {
		String key = UserFeedType.class.getSimpleName() + "-" + id;
		String value = (String) memCachedClient.get(key);
		if (value == null)
			return null;
		return decode(value);
	}

	public void putToCache(UserFeedType obj) {
		// Built from the runtime class name, this key equals the one findFromCache reads only when
		// obj is exactly UserFeedType, which is what the row mapper and decoder create.
		String key = obj.getClass().getSimpleName() + "-" + getKey(obj);
		memCachedClient.set(key, encode(obj));
	}

}
