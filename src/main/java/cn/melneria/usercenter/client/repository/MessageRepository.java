/*
 * Writes a message row into the shard that ModXDB picks from xid, using an id drawn from
 * IdGenerator under the base table name, and moves text over 125 characters into
 * LongContentRepository.
 */
package cn.melneria.usercenter.client.repository;

import cn.melneria.usercenter.repository.IdGenerator;
import cn.melneria.usercenter.repository.LongContentRepository;

public class MessageRepository {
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

	public long createMessage(long senderId, long receiverId, String title, String orgContent, long xid){
    	long id = idGenerator.generate(xdb.getTableName(), "id");
		// 长内容检查
		boolean longContent = false;
		String content = orgContent;
		// For 200 characters of content, the full text goes to the long content store, the row
		// keeps characters 0 to 124, and longmessage is true; a null content throws here.
		if(content.length() > 125){
			longContent = true;
			longContentRepository.createLongContent(id, orgContent);
			content= orgContent.substring(0, 125);
		}
		
		xdb.getSimpleJdbcTemplate(xid).update(
			new StringBuilder("insert into ").append(xdb.getTableName(xid)).append("(id, title, content,")
				.append("senderid, sendtime, receiverid, sessionid, longmessage, multireceiver, isread) ")
				.append("values(?,?,?,?,now(),?,?,?,?,0)").toString()
				,id, title, content, senderId, receiverId, 0, longContent, 0);

		return id;
    }
}
