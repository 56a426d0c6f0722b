/*
 * Runs the user-center client library end to end in two phases. First UcHttpClient, wired by
 * connect, calls a UserCenterStub HTTP server on a loopback port, and each reply is printed next
 * to what the server recorded. Then a Spring context built from example-context.xml supplies
 * UcDbClient and UserFeedTypeRepository, and their writes are read back with plain SQL on the same
 * data sources. Each phase frees its resource in a finally, and the server is stopped before the
 * context opens. The tests share seedFeedTypes and call it before any feed is created.
 */
package cn.melneria.usercenter.example;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

import cn.melneria.usercenter.client.UcDbClient;
import cn.melneria.usercenter.client.UcHttpClient;
import cn.melneria.usercenter.client.User;
import cn.melneria.usercenter.client.repository.UserFeedTypeRepository;
import cn.melneria.usercenter.domain.UserFeedType;
import cn.melneria.usercenter.stub.UserCenterStub;

/**
 * The library's start: a caller's part. UcHttpClient runs against the stand-in user center of
 * stubs/; UcDbClient against the databases of example-context.xml, started by services.sh.
 */
public class Example {

	/**
	 * Wires a UcHttpClient as a caller does: its own HttpClient, and the caller's request (server
	 * name localhost) whose cookies are forwarded to the user center.
	 */
	public static UcHttpClient connect(UserCenterStub userCenter, Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("localhost");
		// The client reads the caller's cookies from this request, so the session cookie passed
		// here decides which user the server treats as logged in; with no cookies, nobody is
		// logged in.
		request.setCookies(cookies);
		UcHttpClient client = new UcHttpClient();
		// The request goes in with the HttpClient, and setRequest can replace it later; the
		// cookies sent are those of the request set last.
		client.setHttpClient(new HttpClient(), request);
		client.setUcServer(userCenter.url());
		return client;
	}

	public static void main(String[] args) throws Exception {
		UserCenterStub userCenter = new UserCenterStub();
		try {
			// zhangsan (1001) is the caller's logged-in user
			UcHttpClient client = connect(userCenter, new Cookie(UserCenterStub.SESSION_COOKIE, userCenter.session(1001)));
			// The sender is not an argument: the server takes it from the forwarded session
			// cookie, which is 1001 here.
			System.out.println("sendMessage: " + client.sendMessage(1002, "你好", "周末一起爬山吗？"));
			System.out.println("stored message: " + userCenter.messages);
			System.out.println("sendAppMessage: " + client.sendAppMessage(1001, 1002, "相册", "张三上传了3张照片", 7, true, "http://localhost/app", 600, 400));
			System.out.println("stored app message: " + userCenter.appMessages);
			System.out.println("createUserFeed: " + client.createUserFeed(1001, 1002, 5, "{\"photo\":\"山顶.jpg\"}"));
			System.out.println("stored feed: " + userCenter.feeds);
			User user = client.getUser(1002);
			// The server answers an unknown id with id 0, and getUser gives null for it, so the
			// second half prints null.
			System.out.println("getUser(1002): " + user.getId() + " " + user.getUserName() + " " + user.getNickName() + "; getUser(9999): " + client.getUser(9999));
			System.out.println("isActived(1002): " + client.isActived(1002));
			// Activation lives only in the server's memory, so the two isActived calls around this
			// one can differ, and each new UserCenterStub starts again from users.txt.
			System.out.println("activateUser(1002): " + client.activateUser(1002));
			System.out.println("isActived(1002): " + client.isActived(1002));
			System.out.println("isLocked(1002): " + client.isLocked(1002) + ", isLocked(1003): " + client.isLocked(1003));
			System.out.println("getRootDomain: " + UcHttpClient.getRootDomain("my.pcuser.com.cn") + " " + UcHttpClient.getRootDomain("localhost"));
		} finally {
			userCenter.stop();
		}

		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
		try {
			UcDbClient db = context.getBean(UcDbClient.class);
			SimpleJdbcTemplate uc = new SimpleJdbcTemplate(context.getBean("ucDataSource", DataSource.class));
			SimpleJdbcTemplate uc1 = new SimpleJdbcTemplate(context.getBean("ucDataSource1", DataSource.class));
			SimpleJdbcTemplate app = new SimpleJdbcTemplate(context.getBean("appDataSource", DataSource.class));
			// Feed types 1 and 2 must exist before createFeed, which fails on an unknown type.
			seedFeedTypes(uc);
			// 1002 is even, so the inbox copy goes to data source 0; 1001 is odd, so the outbox copy goes to _1
			db.sendMessage(1001, 1002, "你好", "周末一起爬山吗？" + new String(new char[120]).replace('\0', '山'));
			System.out.println("inbox: " + uc.queryForList("select * from uc_message where receiverid = 1002 order by id desc limit 1"));
			System.out.println("outbox: " + uc1.queryForList("select * from uc_outmessage_1 where senderid = 1001 order by id desc limit 1"));
			System.out.println("long content: " + uc.queryForList("select * from uc_message_long order by id desc limit 1"));
			// Receiver 1002 again picks the unsuffixed table, uc_app_message on appDataSource, and
			// the returned id finds the row.
			long id = db.sendApplicationMessage(1001, 1002, "相册", "张三上传了3张照片", 7, true, "http://localhost/app", 600, 400);
			System.out.println("application message: " + app.queryForList("select * from uc_app_message where id = ?", id));
			// Two feeds of combinable type 2 come in quick succession, so the second folds into
			// the first: one feed with two repeat rows, as the next two queries show.
			db.createFeed(1001, 1002, "{\"photo\":\"山顶.jpg\"}", 2);
			db.createFeed(1001, 1002, "{\"photo\":\"山脚.jpg\"}", 2);
			System.out.println("feed: " + uc.queryForList("select * from uc_feed where creatorId = 1001 order by id desc limit 1"));
			System.out.println("feed repeats: " + uc.queryForList("select * from uc_feed_repeat where feedId = (select max(id) from uc_feed where creatorId = 1001)"));
			UserFeedTypeRepository types = context.getBean(UserFeedTypeRepository.class);
			// find reads the database on a miss and fills memcached, so findFromCache right after
			// it returns the cached copy.
			UserFeedType type = types.find(2);
			System.out.println("find(2): " + type.getName() + " " + type.getAppName() + " combinable " + type.isCombinable() + "; from memcached: " + types.findFromCache(2).getName());
		} finally {
			context.close();
		}
	}

	/**
	 * The example's feed types, where missing: 1 adds a feed each time, 2 is combinable.
	 */
	public static void seedFeedTypes(SimpleJdbcTemplate uc) {
		// Both rows use template ids 1, 2 and 3. Insert ignore lets this run before every test
		// without failing on rows that an earlier run left.
		String insert = "insert ignore into uc_feed_type(id, name, appName, iconUrl, selfTemplateId, otherTemplateId, selfByOtherTemplateId, combinable) values (?, ?, ?, ?, 1, 2, 3, ?)";
		uc.update(insert, 1, "日志", "blog", "http://localhost/blog.png", 0);
		uc.update(insert, 2, "照片", "album", "http://localhost/album.png", 1);
	}
}
