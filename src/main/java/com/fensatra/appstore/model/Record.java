/*
 * Serializable holder for one record: id, invoice number, amount and code, all kept as strings,
 * amount included.
 */
package com.fensatra.appstore.model;

import java.io.Serializable;

public class Record implements Serializable{
	public String id;
	public String invoice_no;
	public String amount;
	public String code;

	public Record(String id, String invoice_no,String amount,String code){
		this.id = id;
		this.invoice_no = invoice_no;
		this.amount = amount;
		this.code = code;
	}
	
}
