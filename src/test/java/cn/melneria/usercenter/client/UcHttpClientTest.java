/*
 * Exercises UcHttpClient over HTTP against one UserCenterStub shared by the whole class. It checks
 * what the server recorded for each call, the return values, the argument checks, and how failures
 * surface as UcClientException. The server's lists and user flags persist from test to test, so
 * checks read the newest recorded entry instead of a fixed index.
 */
package cn.melneria.usercenter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import cn.melneria.usercenter.example.Example;
import cn.melneria.usercenter.stub.UserCenterStub;

public class UcHttpClientTest {
	static UserCenterStub userCenter;

	@BeforeClass
	public static void start() throws Exception {
		userCenter = new UserCenterStub();
	}

	@AfterClass
	public static void stop() {
		userCenter.stop();
	}

	/**
	 * Builds a client whose forwarded session cookie logs in uid.
	 */
	static UcHttpClient loggedIn(long uid) {
		return Example.connect(userCenter, new Cookie(UserCenterStub.SESSION_COOKIE, userCenter.session(uid)));
	}

	static Map<String, String> last(java.util.List<Map<String, String>> sent) {
		return sent.get(sent.size() - 1);
	}

	static String repeat(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	/**
	 * Passes only when call throws a UcClientException whose message contains the given text; a
	 * normal return fails.
	 */
	static void assertRefused(String message, Call call) {
		try {
			call.run();
			fail("expected UcClientException: " + message);
		} catch (UcClientException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * Unlike Runnable, run may throw the checked UcClientException, so the lambdas below can call
	 * the client directly.
	 */
	interface Call {
		void run() throws UcClientException;
	}

	@Test
	public void forwardsTheCookiesOfTheRequestSetLast() throws Exception {
		UcHttpClient client = loggedIn(1001);
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("localhost");
		request.setCookies(new Cookie(UserCenterStub.SESSION_COOKIE, userCenter.session(1003)));
		// This replaces the request from connect, so the sender recorded is 1003, from this
		// request's cookie, not 1001.
		client.setRequest(request);
		client.sendMessage(1002, "hi", "from wangwu");
		assertEquals("1003", last(userCenter.messages).get("senderId"));
	}

	@Test
	public void sendMessage() throws Exception {
		// Characters that mean something in a form body (&, =, + and %) must arrive unchanged; 0
		// is the success return.
		assertEquals(0, loggedIn(1001).sendMessage(1002, "你好 & =", "周末一起爬山吗？+%"));
		Map<String, String> message = last(userCenter.messages);
		assertEquals("1001", message.get("senderId"));
		assertEquals("1002", message.get("receiverId"));
		assertEquals("你好 & =", message.get("title"));
		assertEquals("周末一起爬山吗？+%", message.get("content"));
	}

	@Test
	public void sendAppMessage() throws Exception {
		assertEquals(0, loggedIn(1001).sendAppMessage(1001, 1002, "相册", "张三上传了照片", 7, true, "http://localhost/app?id=7", 600, 400));
		Map<String, String> message = last(userCenter.appMessages);
		assertEquals("true", message.get("isIframe"));
		assertEquals("http://localhost/app?id=7", message.get("iframeUrl"));
		assertEquals("600", message.get("iframeWidth"));
		assertEquals("400", message.get("iframeHeight"));
		assertEquals("1001", message.get("senderId"));
		assertEquals("7", message.get("applicationId"));
		assertEquals("张三上传了照片", message.get("content"));
	}

	@Test
	public void createUserFeed() throws Exception {
		assertTrue(loggedIn(1001).createUserFeed(1001, 0, 5, "{\"photo\":\"山顶.jpg\"}"));
		Map<String, String> feed = last(userCenter.feeds);
		assertEquals("1001", feed.get("creatorId"));
		assertEquals("5", feed.get("typeId"));
		assertEquals("{\"photo\":\"山顶.jpg\"}", feed.get("resource"));
	}

	@Test
	public void getUserGivesTheUserOrNull() throws Exception {
		User user = loggedIn(1001).getUser(1003);
		assertEquals(1003, user.getId());
		assertEquals("wangwu", user.getUserName());
		assertEquals("Wang Wu", user.getNickName());
		// 9999 is not a user, so the result is null rather than an empty User.
		assertNull(loggedIn(1001).getUser(9999));
	}

	@Test
	public void activateUserThenIsActived() throws Exception {
		UcHttpClient client = loggedIn(1001);
		// Activation lives in the server's memory, and only this test activates 1002, so 1002
		// starts inactive.
		assertFalse(client.isActived(1002));
		assertTrue(client.activateUser(1002));
		assertTrue(client.isActived(1002));
		// An unknown id cannot be activated: the result is false, not an exception.
		assertFalse(client.activateUser(9999));
	}

	@Test
	public void isLocked() throws Exception {
		assertTrue(loggedIn(1001).isLocked(1003));
		assertFalse(loggedIn(1001).isLocked(1001));
	}

	@Test
	public void getRootDomain() {
		assertEquals(".pcuser.com.cn", UcHttpClient.getRootDomain("my.pcuser.com.cn"));
		assertEquals("www.example.com", UcHttpClient.getRootDomain("www.example.com"));
	}

	@Test
	public void argumentsAreChecked() throws Exception {
		final UcHttpClient client = loggedIn(1001);
		// The accepted calls sit at the limits: an 80-character title, 250 characters of message
		// content, and 251 of application-message content, which is accepted. Each refused call
		// goes one step over, or passes an empty content, or a zero or negative id.
		final String title80 = repeat('题', 80);
		final String content251 = repeat('文', 251);
		assertEquals(0, client.sendMessage(1002, title80, repeat('文', 250)));
		assertEquals(0, client.sendAppMessage(1001, 1002, title80, content251, 1, false, null, 0, 0));
		assertRefused("parameter errors", () -> client.sendMessage(1002, title80 + "x", "c"));
		assertRefused("parameter errors", () -> client.sendMessage(1002, "t", content251));
		assertRefused("parameter errors", () -> client.sendMessage(0, "t", "c"));
		assertRefused("parameter errors", () -> client.sendAppMessage(1001, 1002, title80 + "x", "c", 1, false, null, 0, 0));
		assertRefused("parameter errors", () -> client.sendAppMessage(1001, 1002, "t", "", 1, false, null, 0, 0));
		assertRefused("parameter errors", () -> client.sendAppMessage(1001, 1002, "t", "c", 0, false, null, 0, 0));
		assertRefused("parameter errors", () -> client.createUserFeed(0, 1002, 5, null));
		assertRefused("parameter errors", () -> client.createUserFeed(1001, 1002, 0, null));
		assertRefused("parameter errors", () -> client.getUser(0));
		assertRefused("parameter errors", () -> client.activateUser(0));
		assertRefused("parameter errors", () -> client.isActived(-1));
		assertRefused("parameter errors", () -> client.isLocked(0));
	}

	@Test
	public void failuresTheUserCenterReportsAreRaised() throws Exception {
		final UcHttpClient client = loggedIn(1001);
		// Failures the server reports in its reply, as opposed to argument checks, also raise
		// UcClientException carrying the server's text.
		assertRefused("no such receiver", () -> client.sendMessage(9999, "t", "c"));
		assertRefused("no such receiver", () -> client.sendAppMessage(1001, 9999, "t", "c", 1, false, null, 0, 0));
		assertRefused("no such creator", () -> client.createUserFeed(9999, 1002, 5, "{}"));
		// With no cookies there is no session, so the server refuses the message.
		final UcHttpClient anonymous = Example.connect(userCenter);
		assertRefused("not logged in", () -> anonymous.sendMessage(1002, "t", "c"));
	}

	@Test
	public void aReplyThatIsNot200IsRaisedWithTheUrl() throws Exception {
		final UcHttpClient client = loggedIn(1001);
		// The server answers this path with 404, and the exception names the full url that was
		// called.
		client.setUcServer(userCenter.url() + "/nowhere");
		assertRefused("url:" + userCenter.url() + "/nowhere/intf/isLocked.jsp", () -> client.isLocked(1001));
	}
}
