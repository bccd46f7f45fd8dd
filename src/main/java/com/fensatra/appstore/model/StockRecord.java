/*
 * Serializable stock record holding its id, date, department, person, invoice number and history
 * id as strings, copied unchanged from the constructor arguments.
 */
package com.fensatra.appstore.model;

import java.io.Serializable;

public class StockRecord implements Serializable{
	public String id;
	public String date;
	public String dept;
	public String person;
	public String invoiceno;
	public String historyId;

	public StockRecord(String id ,String date,String dept,String person,String invoiceno,String historyId){
		this.id = id;
		this.date = date;
		this.dept = dept;
		this.person = person;
		this.invoiceno = invoiceno;
		this.historyId = historyId;
	}
	
}
