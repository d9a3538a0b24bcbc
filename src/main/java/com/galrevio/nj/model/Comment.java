/*
 * Holds one comment as Gson fills it by field name; the fields are only read through getters and
 * have no setters.
 */
package com.galrevio.nj.model;

/**
 * 一条评论，由Gson按字段名填充
 */
public class Comment {

	private String usersphone;
	private String fenshu;
	private String createtime;
	private String pinglun;

	public String getUsersphone() {
		return usersphone;
	}

	public String getFenshu() {
		return fenshu;
	}

	public String getCreatetime() {
		return createtime;
	}

	public String getPinglun() {
		return pinglun;
	}
}
