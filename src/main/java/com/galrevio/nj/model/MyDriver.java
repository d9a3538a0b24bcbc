/*
 * Holds one row of the local called-driver table, with fields named after the columns that DBUtils
 * reads and writes.
 */
package com.galrevio.nj.model;

/**
 * 呼叫过的司机，存在本地数据库中
 */
public class MyDriver {
	public int id;
	public String name;
	public int age;
	public String identity;
	public String phoneNumber;
	public String callTime;
}
