/*
 * Records user activity feeds in uc_feed and, for feed types marked combinable, their repeated
 * entries in uc_feed_repeat. create looks up the type through UserFeedTypeRepository. It then
 * either inserts a new feed, or, when the creator's latest feed has the same type and is recent
 * enough, adds a repeat row to it, refreshes its time in the database and drops its memcached
 * entry. Ids come from IdGenerator per table, and every setter must run before create.
 */
package cn.melneria.usercenter.client.repository;

import cn.melneria.usercenter.domain.UserFeedType;
import cn.melneria.usercenter.repository.IdGenerator;

import com.whalin.MemCached.MemCachedClient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * <p>
 * 新鲜事数据库操作类
 * </p>
 * 
 */
public class UserFeedRepository {

	SimpleJdbcTemplate simpleJdbcTemplate;
	IdGenerator idGenerator;
	MemCachedClient memCachedClient;
	UserFeedTypeRepository feedTypeRepository;
	/**
	 * Window in minutes within which a new combinable feed joins the creator's latest feed instead
	 * of starting a new one.
	 */
	int userFeedCombineTimeInMin;

	public void setDataSource(DataSource dataSource) {
		this.simpleJdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}

	public void setIdGenerator(IdGenerator idGenerator) {
		this.idGenerator = idGenerator;
	}

	public void setMemCachedClient(MemCachedClient memCachedClient) {
		this.memCachedClient = memCachedClient;
	}

	public void setFeedTypeRepository(UserFeedTypeRepository feedTypeRepository) {
		this.feedTypeRepository = feedTypeRepository;
	}

	public void setUserFeedCombineTimeInMin(int userFeedCombineTimeInMin) {
		this.userFeedCombineTimeInMin = userFeedCombineTimeInMin;
	}

	public void create(long creatorId, long targetUserId, String content, int typeId) {

		UserFeed feed = new UserFeed();
		feed.setCreatorId(creatorId);
		feed.setResource(content);
		feed.setTargetUserId(targetUserId);
		feed.setTypeId(typeId);
		feed.setCreateTime(new Date());
		// Only the type's combinable flag is read here; it decides whether repeats are tracked.
		UserFeedType feedType = feedTypeRepository.find(typeId);

		// 不可叠加的每条都新建，如叠加则与最新一条判断重复
		if (!feedType.isCombinable()) {
			createUserFeed(feed);
		} else {
			long id = 0;
			UserFeed lastFeed = findLastFeedByCreator(feed.getCreatorId());
			// 如果与最后一条相同 则添加一条repeat记录，否则正常添加
			if (lastFeed != null && lastFeed.getTypeId() == feed.getTypeId() && (feed.getCreateTime().getTime() - lastFeed.getCreateTime().getTime()) < userFeedCombineTimeInMin * 60 * 1000) {
				createUserFeedRepeat(lastFeed.getId(), feed.getResource());
				lastFeed.setCreateTime(new Date());
				this.updateUserFeed(lastFeed.getId());
			} else {
				id = createUserFeed(feed);
				// A new combinable feed also gets a first repeat row holding its own content, so
				// the repeat table lists every entry of the group, the first one included.
				createUserFeedRepeat(id, feed.getResource());
			}
		}

	}

	private long createUserFeed(UserFeed feed) {
		long id = idGenerator.generate("uc_feed", "id");
		simpleJdbcTemplate.update("insert into uc_feed(id,creatorId,targetUserId,createTime,resource,typeId) values (?, ? ,? , now() ,? ,?)",
				id, feed.getCreatorId(), feed.getTargetUserId(), feed.getResource(), feed.getTypeId());
		return id;
	}

	private void createUserFeedRepeat(long feedId, String content) {
		long id = idGenerator.generate("uc_feed_repeat", "id");
		simpleJdbcTemplate.update("insert into uc_feed_repeat(id,feedId,repeatContent,createTime) values (?, ? ,? ,now())",
				id, feedId, content);
	}

	private void updateUserFeed(long feedId) {
		simpleJdbcTemplate.update("update uc_feed set createTime = now() where id = ?",
				feedId);
		// Drops the cached copy under UserFeed-<id>, so the cache no longer holds the pre-update
		// row under that key.
		String key = UserFeed.class.getSimpleName() + "-" + feedId;
		memCachedClient.delete(key);
	}

	private UserFeed findLastFeedByCreator(long creatorId) {
		UserFeed feed = null;
		long lastFeedId = 0;
		try {
			// Treats the creator's highest id as the latest feed; with no rows, max yields null,
			// which reads as 0 here, so the second query is skipped.
			lastFeedId = simpleJdbcTemplate.queryForLong("select max(id) from uc_feed where creatorId = ?", creatorId);
			if (lastFeedId > 0) {
				feed = simpleJdbcTemplate.queryForObject("select * from uc_feed where id = ?", new ParameterizedRowMapper<UserFeed>() {
					public UserFeed mapRow(ResultSet rs, int rowNum) throws SQLException {
						UserFeed feed = new UserFeed();
						feed.setId(rs.getLong("id"));
						feed.setCreatorId(rs.getLong("creatorId"));
						feed.setTargetUserId(rs.getLong("targetUserId"));
						feed.setTypeId(rs.getLong("typeId"));
						feed.setCreateTime(rs.getTimestamp("createTime"));
						feed.setResource(rs.getString("resource"));
						return feed;
					}
				}, lastFeedId);
			}
		} catch (Exception e) {
		}
		// Any exception from either query is swallowed, so the caller gets null and creates a
		// fresh feed.
		return feed;
	}

	/**
	 * Holds one uc_feed row; typeId is a long here while create passes an int type id.
	 */
	public static class UserFeed {
		private long id;
		private long creatorId;
		private long targetUserId;
		private Date createTime;
		private String resource;
		private long typeId;

		public Date getCreateTime() {
			return createTime;
		}

		public void setCreateTime(Date createTime) {
			this.createTime = createTime;
		}

		public long getCreatorId() {
			return creatorId;
		}

		public void setCreatorId(long creatorId) {
			this.creatorId = creatorId;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getTargetUserId() {
			return targetUserId;
		}

		public void setTargetUserId(long targetUserId) {
			this.targetUserId = targetUserId;
		}

		public long getTypeId() {
			return typeId;
		}

		public void setTypeId(long typeId) {
			this.typeId = typeId;
		}
		
		public String getResource() {
			return resource;
		}

		public void setResource(String resource) {
			this.resource = resource;
		}

	}

}
