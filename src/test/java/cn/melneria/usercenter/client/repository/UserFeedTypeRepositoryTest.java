package cn.melneria.usercenter.client.repository;

import static org.junit.Assert.assertEquals;

import cn.melneria.usercenter.domain.UserFeedType;

import org.junit.Test;

public class UserFeedTypeRepositoryTest {

	@Test
	public void cacheTextDecodesToWhatWasEncoded() {
		UserFeedType type = new UserFeedType();
		type.setId(12345678901L);
		type.setName("");
		type.setAppName("相册");
		type.setIconUrl("http://img:8080/a:3:b.png");
		type.setSelfTemplateId(-1);
		type.setOtherTemplateId(22);
		type.setSelfByOtherTemplateId(333);
		type.setCombinable(true);
		UserFeedTypeRepository repository = new UserFeedTypeRepository();
		UserFeedType back = repository.decode(repository.encode(type));
		assertEquals(12345678901L, back.getId());
		assertEquals("", back.getName());
		assertEquals("相册", back.getAppName());
		assertEquals("http://img:8080/a:3:b.png", back.getIconUrl());
		assertEquals(-1, back.getSelfTemplateId());
		assertEquals(22, back.getOtherTemplateId());
		assertEquals(333, back.getSelfByOtherTemplateId());
		assertEquals(true, back.isCombinable());
	}
}
