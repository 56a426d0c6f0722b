/*
 * Holds one feed type as a bean, with a getter and setter per column of uc_feed_type.
 * UserFeedTypeRepository builds it from that table, and encodes it into and decodes it from its
 * memcached text; that round trip must keep every field.
 */
package cn.melneria.usercenter.domain;

/**
 * 新鲜事类型
 * 
 */
public class UserFeedType {
	private long id;
	private String name;
	private String appName;
	private String iconUrl;
	private int selfTemplateId;
	private int otherTemplateId;
	private int selfByOtherTemplateId;
	/**
	 * When true, a new feed of this type folds into the creator's latest feed as another repeat
	 * row, if that feed is recent and of this type; when false, each call adds a feed.
	 */
	private boolean combinable;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getSelfTemplateId() {
		return selfTemplateId;
	}

	public void setSelfTemplateId(int selfTemplateId) {
		this.selfTemplateId = selfTemplateId;
	}

	public int getOtherTemplateId() {
		return otherTemplateId;
	}

	public void setOtherTemplateId(int otherTemplateId) {
		this.otherTemplateId = otherTemplateId;
	}

	public int getSelfByOtherTemplateId() {
		return selfByOtherTemplateId;
	}

	public void setSelfByOtherTemplateId(int selfByOtherTemplateId) {
		this.selfByOtherTemplateId = selfByOtherTemplateId;
	}

	public boolean isCombinable() {
		return combinable;
	}

	public void setCombinable(boolean combinable) {
		this.combinable = combinable;
	}
}
