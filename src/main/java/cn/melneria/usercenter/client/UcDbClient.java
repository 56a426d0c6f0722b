package cn.melneria.usercenter.client;

import cn.melneria.usercenter.client.repository.ApplicationMessageRepository;
import cn.melneria.usercenter.client.repository.MessageRepository;
import cn.melneria.usercenter.client.repository.UserFeedRepository;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 直接操作用户中心数据库访问的实现 1.发送短消息 2.发送应用消息 3.创建用户动态
 * 
 */
public class UcDbClient {

	@Autowired
	MessageRepository messageRepository;

	/**
	 * Same type as messageRepository. If several MessageRepository beans exist, Spring falls back
	 * to matching by field name, so bean names must match these fields. sendMessage writes the
	 * inbox copy first and the outbox copy second, and nothing here undoes the first if the second
	 * throws.
	 */
	@Autowired
	MessageRepository outMessageRepository;

	@Autowired
	ApplicationMessageRepository applicationMessageRepository;

	@Autowired
	UserFeedRepository userFeedRepository;

	/**
	 * 发送应用消息
	 * 
	 * @param senderId
	 *            发送端用户id
	 * @param receiverId
	 *            接收端用户id
	 * @param title
	 *            消息标题
	 * @param content
	 *            消息内容
	 * @param applicationId
	 *            应用id
	 * @param isIframe
	 *            内容是否显示在iframe中
	 * @param iframeUrl
	 *            iframe中显示的内容链接地址
	 * @param iframeWidth
	 *            应用框宽度
	 * @param iframeHeight
	 *            应用框高度
	 */
	public long sendApplicationMessage(long senderId, long receiverId, String title, String content, int applicationId, boolean isIframe, String iframeUrl, int iframeWidth, int iframeHeight) {
		// No checks are made here; arguments go to the repository as given.
		return applicationMessageRepository.createMessage(senderId, receiverId, title, content, applicationId, isIframe, iframeUrl, iframeWidth, iframeHeight);
	}

	/**
	 * 发送短消息
	 * 
	 * @param senderId
	 *            发送端用户id
	 * @param receiverId
	 *            接收端用户id
	 * @param title
	 *            消息标题
	 * @param content
	 *            消息内容
	 */
	public void sendMessage(long senderId, long receiverId, String title, String content) {
		// 收件箱
		messageRepository.createMessage(senderId, receiverId, title, content, receiverId);
		// 发件箱
		outMessageRepository.createMessage(senderId, receiverId, title, content, senderId);
	}

	/**
	 * 创建用户动态
	 * 
	 * @param creatorId
	 *            产生动态的用户
	 * @param targetUserId
	 *            对应用户
	 * @param content
	 *            动态内容
	 * @param typeId
	 *            动态类型
	 */
	public void createFeed(long creatorId, long targetUserId, String content, int typeId) {
		// No checks are made here; arguments go to the repository as given.
		userFeedRepository.create(creatorId, targetUserId, content, typeId);
	}
}
