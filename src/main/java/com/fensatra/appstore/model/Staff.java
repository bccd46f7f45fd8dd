/*
 * Serializable staff entry with id, number, department, name and phone. It is the one type
 * DataManager.getJsonDataByKey decodes from stored JSON into itself.
 */
package com.fensatra.appstore.model;

import java.io.Serializable;

public class Staff implements Serializable{
	public String id;
	public String number;
	public String dept;
	public String name;
	public String phone;

	public Staff(String id ,String number,String dept,String name,String phone){
		this.id = id;
		this.number = number;
		this.dept = dept;
		this.name = name;
		this.phone = phone;
	}
	
}
