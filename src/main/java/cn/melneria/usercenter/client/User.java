/*
 * Plain holder for one user-center user (id, user name and nick name), filled through setters;
 * UcHttpClient.getUser returns one, or null for an id the server doesn't know.
 */
package cn.melneria.usercenter.client;

/**
 * 用户基本信息
 * 
 */
public class User {
	private long id;
	private String userName;
	private String nickName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
