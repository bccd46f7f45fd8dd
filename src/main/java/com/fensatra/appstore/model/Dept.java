/*
 * Serializable pair of a department id and its display name.
 */
package com.fensatra.appstore.model;

import java.io.Serializable;

public class Dept implements Serializable{
	public String id;
	public String name;
	
	public Dept(String id ,String name){
		this.id = id;
		this.name = name;
	}
}
