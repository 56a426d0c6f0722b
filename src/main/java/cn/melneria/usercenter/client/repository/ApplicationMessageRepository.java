/*
 * Stores an application message in the shard that ModXDB picks from the receiver id, after taking
 * a new id from IdGenerator under the base table name. Text over 125 characters goes in full to
 * LongContentRepository under the same id, and the row keeps a truncated copy. All three setters
 * must run before createMessage.
 */
package cn.melneria.usercenter.client.repository;

import cn.melneria.usercenter.repository.IdGenerator;
import cn.melneria.usercenter.repository.LongContentRepository;

public class ApplicationMessageRepository {
	IdGenerator idGenerator;
	ModXDB xdb;
	LongContentRepository longContentRepository;
	
	public void setIdGenerator(IdGenerator idGenerator){
		this.idGenerator = idGenerator;
	}

	public void setXdb(ModXDB xdb){
		this.xdb = xdb;
	}

	public void setLongContentRepository(LongContentRepository longContentRepository){
		this.longContentRepository = longContentRepository;
	}

	public long createMessage(long senderId, long receiverId, String title, String orgContent, int applicationId,  boolean isIframe, String iframeUrl, int iframeWidth, int iframeHeight){
    	// The id is generated first because the long content record below is keyed by it.
    	long id = idGenerator.generate(xdb.getTableName(), "id");
		// 长内容检查
		boolean longContent = false;
		String content = orgContent;
		if(content.length() > 125){
			longContent = true;
			longContentRepository.createLongContent(id, orgContent);
			content= orgContent.substring(0, 125);
		}
		
		xdb.getSimpleJdbcTemplate(receiverId).update(
			new StringBuilder("insert into ").append(xdb.getTableName(receiverId)).append("(id, title, content,")
				.append("receiverid, receivetime, iframe, iframeurl, read, senderid, iframewidth, iframeheight, longmessage) ")
				.append("values(?,?,?,?,sysdate,?,?,0,?,?,?,?)").toString()
				,id, title, content, receiverId, isIframe, iframeUrl, senderId, iframeWidth, iframeHeight, longContent);

		return id;
    }

}
