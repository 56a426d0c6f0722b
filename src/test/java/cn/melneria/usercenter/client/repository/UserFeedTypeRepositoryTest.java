/*
 * Checks UserFeedTypeRepository on the example context. Its memcached text must decode back to the
 * same type. find must fill the cache from the database once, then keep answering from memcached
 * even after the row changes.
 */
package cn.melneria.usercenter.client.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.sql.DataSource;

import cn.melneria.usercenter.domain.UserFeedType;
import cn.melneria.usercenter.example.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:example-context.xml")
public class UserFeedTypeRepositoryTest {
	@Autowired
	UserFeedTypeRepository userFeedTypeRepository;
	@Autowired
	DataSource ucDataSource;

	static void assertSameType(UserFeedType expected, UserFeedType actual) {
		assertEquals(expected.getId(), actual.getId());
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getAppName(), actual.getAppName());
		assertEquals(expected.getIconUrl(), actual.getIconUrl());
		assertEquals(expected.getSelfTemplateId(), actual.getSelfTemplateId());
		assertEquals(expected.getOtherTemplateId(), actual.getOtherTemplateId());
		assertEquals(expected.getSelfByOtherTemplateId(), actual.getSelfByOtherTemplateId());
		assertEquals(expected.isCombinable(), actual.isCombinable());
	}

	@Test
	public void cacheTextDecodesToWhatWasEncoded() {
		UserFeedType type = new UserFeedType();
		// The values are picked to strain the encoding: an id beyond int range, an empty name,
		// non-ASCII text, colons with digits between them inside the icon url, and a negative
		// number.
		type.setId(12345678901L);
		type.setName("");
		type.setAppName("相册");
		type.setIconUrl("http://img:8080/a:3:b.png");
		type.setSelfTemplateId(-1);
		type.setOtherTemplateId(22);
		type.setSelfByOtherTemplateId(333);
		type.setCombinable(true);
		assertSameType(type, userFeedTypeRepository.decode(userFeedTypeRepository.encode(type)));
	}

	@Test
	public void findReadsTheDatabaseOnceThenMemcached() {
		SimpleJdbcTemplate uc = new SimpleJdbcTemplate(ucDataSource);
		Example.seedFeedTypes(uc);
		// Clears the cached copy so that find must start from the database.
		userFeedTypeRepository.memCachedClient.delete("UserFeedType-2");
		assertNull(userFeedTypeRepository.findFromCache(2));
		UserFeedType fromDb = userFeedTypeRepository.findFromDb(2);
		assertSameType(fromDb, userFeedTypeRepository.find(2));
		assertSameType(fromDb, userFeedTypeRepository.findFromCache(2));
		// The row changes but the cache does not, so find still returns the old name, which shows
		// it read memcached. The finally puts the old name back for later runs.
		uc.update("update uc_feed_type set name = ? where id = 2", "changed");
		try {
			assertSameType(fromDb, userFeedTypeRepository.find(2));
		} finally {
			uc.update("update uc_feed_type set name = ? where id = 2", fromDb.getName());
		}
	}
}
