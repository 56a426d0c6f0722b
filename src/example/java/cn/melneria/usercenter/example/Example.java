package cn.melneria.usercenter.example;

import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.mock.web.MockHttpServletRequest;

import cn.melneria.usercenter.client.UcHttpClient;
import cn.melneria.usercenter.client.User;
import cn.melneria.usercenter.stub.UserCenterStub;

/**
 * The library's start: a caller's part, run against the stand-in user center of stubs/.
 */
public class Example {

	/**
	 * Wires a UcHttpClient as a caller does: its own HttpClient, and the caller's request (server
	 * name localhost) whose cookies are forwarded to the user center.
	 */
	public static UcHttpClient connect(UserCenterStub userCenter, Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("localhost");
		request.setCookies(cookies);
		UcHttpClient client = new UcHttpClient();
		client.setHttpClient(new HttpClient(), request);
		client.setUcServer(userCenter.url());
		return client;
	}

	public static void main(String[] args) throws Exception {
		UserCenterStub userCenter = new UserCenterStub();
		try {
			// H1: zhangsan (1001) is the caller's logged-in user
			UcHttpClient client = connect(userCenter, new Cookie(UserCenterStub.SESSION_COOKIE, userCenter.session(1001)));
			System.out.println("H2 sendMessage: " + client.sendMessage(1002, "你好", "周末一起爬山吗？"));
			System.out.println("H2 stored: " + userCenter.messages);
			System.out.println("H3 sendAppMessage: " + client.sendAppMessage(1001, 1002, "相册", "张三上传了3张照片", 7, true, "http://localhost/app", 600, 400));
			System.out.println("H3 stored: " + userCenter.appMessages);
			System.out.println("H4 createUserFeed: " + client.createUserFeed(1001, 1002, 5, "{\"photo\":\"山顶.jpg\"}"));
			System.out.println("H4 stored: " + userCenter.feeds);
			User user = client.getUser(1002);
			System.out.println("H5 getUser(1002): " + user.getId() + " " + user.getUserName() + " " + user.getNickName() + "; getUser(9999): " + client.getUser(9999));
			System.out.println("H7 isActived(1002): " + client.isActived(1002));
			System.out.println("H6 activateUser(1002): " + client.activateUser(1002));
			System.out.println("H7 isActived(1002): " + client.isActived(1002));
			System.out.println("H8 isLocked(1002): " + client.isLocked(1002) + ", isLocked(1003): " + client.isLocked(1003));
			System.out.println("H9 getRootDomain: " + UcHttpClient.getRootDomain("my.pcuser.com.cn") + " " + UcHttpClient.getRootDomain("localhost"));
		} finally {
			userCenter.stop();
		}
	}
}
