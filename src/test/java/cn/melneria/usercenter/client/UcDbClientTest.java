/*
 * Checks UcDbClient against the databases and memcached wired by example-context.xml. It covers
 * message and application-message routing across data sources, the 125-character split into
 * long-content tables, id uniqueness across shard tables, and feed folding. Each test uses a fresh
 * title and creator, so rows from earlier runs never match its queries, and seed makes sure feed
 * types 1 and 2 exist before any feed is written.
 */
package cn.melneria.usercenter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import cn.melneria.usercenter.example.Example;

import com.whalin.MemCached.MemCachedClient;

/**
 * Through the example's context, on the services that services.sh starts.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:example-context.xml")
public class UcDbClientTest {
	@Autowired
	UcDbClient ucDbClient;
	/**
	 * There are several DataSource beans, so Spring settles each of these fields by its name;
	 * renaming a field points it at another database.
	 */
	@Autowired
	DataSource ucDataSource;
	@Autowired
	DataSource ucDataSource1;
	@Autowired
	DataSource appDataSource1;
	@Autowired
	MemCachedClient memCachedClient;
	SimpleJdbcTemplate uc;
	/** A creator and a title no earlier run has used. */
	long creator = System.nanoTime();
	String title = "t" + creator;

	@Before
	public void seed() {
		uc = new SimpleJdbcTemplate(ucDataSource);
		Example.seedFeedTypes(uc);
	}

	static String repeat(int n) {
		return new String(new char[n]).replace('\0', '山');
	}

	@Test
	public void sendMessageWritesInboxByReceiverAndOutboxBySender() {
		// Receiver 1002 is even, so the inbox row lands in uc_message on ucDataSource. Sender 1001
		// is odd, so the outbox row lands in uc_outmessage_1 on ucDataSource1.
		ucDbClient.sendMessage(1001, 1002, title, "周末一起爬山吗？");
		Map<String, Object> inbox = uc.queryForMap("select * from uc_message where title = ?", title);
		assertEquals(1001L, inbox.get("senderid"));
		assertEquals(1002L, inbox.get("receiverid"));
		assertEquals("周末一起爬山吗？", inbox.get("content"));
		Map<String, Object> outbox = new SimpleJdbcTemplate(ucDataSource1).queryForMap("select * from uc_outmessage_1 where title = ?", title);
		assertEquals(1002L, outbox.get("receiverid"));
		assertEquals("周末一起爬山吗？", outbox.get("content"));
	}

	@Test
	public void sendApplicationMessageWritesByReceiverAndKeepsLongContentWhole() {
		// Receiver 1003 is odd, so the row is in uc_app_message_1 on appDataSource1. The
		// 126-character content is cut to 125 with longmessage 1, and the whole text is in
		// uc_app_message_long on ucDataSource.
		long id = ucDbClient.sendApplicationMessage(1001, 1003, title, repeat(126), 7, true, "http://localhost/app", 600, 400);
		Map<String, Object> row = new SimpleJdbcTemplate(appDataSource1).queryForMap("select * from uc_app_message_1 where id = ?", id);
		assertEquals(title, row.get("title"));
		assertEquals(repeat(125), row.get("content"));
		assertEquals("http://localhost/app", row.get("iframeurl"));
		assertEquals(400, ((Number) row.get("iframeheight")).intValue());
		assertEquals(1, ((Number) row.get("longmessage")).intValue());
		assertEquals(repeat(126), uc.queryForObject("select content from uc_app_message_long where id = ?", String.class, id));
	}

	@Test
	public void contentOver125IsKeptWholeByLongContentRepository() {
		// The boundary: 125 characters stay in the row with longmessage 0 and no long row, while
		// 126 are cut to 125 with longmessage 1 and the whole text is kept by id.
		ucDbClient.sendMessage(1001, 1002, title, repeat(125));
		ucDbClient.sendMessage(1001, 1002, title + "L", repeat(126));
		Map<String, Object> inline = uc.queryForMap("select * from uc_message where title = ?", title);
		assertEquals(repeat(125), inline.get("content"));
		assertEquals(0, ((Number) inline.get("longmessage")).intValue());
		assertEquals(0, uc.queryForInt("select count(*) from uc_message_long where id = ?", inline.get("id")));
		Map<String, Object> cut = uc.queryForMap("select * from uc_message where title = ?", title + "L");
		assertEquals(repeat(125), cut.get("content"));
		assertEquals(1, ((Number) cut.get("longmessage")).intValue());
		assertEquals(repeat(126), uc.queryForObject("select content from uc_message_long where id = ?", String.class, cut.get("id")));
	}

	@Test
	public void idsStayUniqueAcrossShardTables() {
		// Receivers 1002 to 1005 put two rows in uc_message and two in uc_message_1 on another
		// data source. The set drops duplicates, so a size of 4 shows that no id repeats across
		// the tables.
		for (long receiver = 1002; receiver < 1006; receiver++) {
			ucDbClient.sendMessage(1001, receiver, title, "c");
		}
		Set<Long> ids = new HashSet<Long>(uc.getJdbcOperations().queryForList("select id from uc_message where title = ?", Long.class, title));
		ids.addAll(new SimpleJdbcTemplate(ucDataSource1).getJdbcOperations().queryForList("select id from uc_message_1 where title = ?", Long.class, title));
		assertEquals(4, ids.size());
	}

	int feeds() {
		return uc.queryForInt("select count(*) from uc_feed where creatorId = ?", creator);
	}

	int repeatsOfLatestFeed() {
		return uc.queryForInt("select count(*) from uc_feed_repeat where feedId = (select max(id) from uc_feed where creatorId = ?)", creator);
	}

	@Test
	public void createFeedFoldsACombinableFeedIntoTheLatestOne() {
		ucDbClient.createFeed(creator, 1002, "{\"photo\":\"a.jpg\"}", 2);
		long feedId = uc.queryForLong("select max(id) from uc_feed where creatorId = ?", creator);
		// This marks the feed's cache key; folding into this feed must delete it.
		memCachedClient.set("UserFeed-" + feedId, "cached");
		ucDbClient.createFeed(creator, 1002, "{\"photo\":\"b.jpg\"}", 2);
		assertEquals(1, feeds());
		// The fold adds a second repeat row to the same feed instead of creating a new feed.
		assertEquals(2, repeatsOfLatestFeed());
		assertNull(memCachedClient.get("UserFeed-" + feedId));
	}

	@Test
	public void createFeedAddsAFeedForOtherTypesOrOutsideTheWindow() {
		// Type 1 is not combinable: two feeds, and no repeat rows for either.
		ucDbClient.createFeed(creator, 1002, "a", 1);
		ucDbClient.createFeed(creator, 1002, "b", 1);
		assertEquals(2, feeds());
		assertEquals(0, repeatsOfLatestFeed());
		// Type 2 does not fold into a latest feed of type 1; it starts a new feed with one repeat
		// row.
		ucDbClient.createFeed(creator, 1002, "c", 2);
		assertEquals(3, feeds());
		assertEquals(1, repeatsOfLatestFeed());
		// Ages every feed of this creator past the folding window, so the next type-2 feed starts
		// a fourth feed instead of folding.
		uc.update("update uc_feed set createTime = now() - interval 31 minute where creatorId = ?", creator);
		ucDbClient.createFeed(creator, 1002, "d", 2);
		assertEquals(4, feeds());
		assertEquals(1, repeatsOfLatestFeed());
	}

	@Test
	public void createFeedOfAnUnknownTypeWritesNothing() {
		try {
			// An unknown type fails with EmptyResultDataAccessException and leaves no feed row
			// behind.
			ucDbClient.createFeed(creator, 1002, "a", 999999);
			fail("expected the unknown type to throw");
		} catch (EmptyResultDataAccessException e) {
			assertEquals(0, feeds());
		}
	}
}
