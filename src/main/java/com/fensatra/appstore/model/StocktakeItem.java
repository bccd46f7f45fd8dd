/*
 * Serializable stocktake line with a float quantity and a boolean status; the constructor's amount
 * argument becomes num.
 */
package com.fensatra.appstore.model;

import java.io.Serializable;

public class StocktakeItem implements Serializable{
	public String id;
	public String name;
	public String unit;
	public float num;
	public String price;
	public String dept_code;
	public boolean status;
	public StocktakeItem(String id ,String name,String unit,float amount, String price,String dept_code,boolean status){
		this.id = id;
		this.name = name;
		this.unit = unit;
		this.num = amount;
		this.price = price;
		this.dept_code = dept_code;
		this.status = status;
	}

	/**
	 * Copies every field into a new item, so num or status can change on the copy alone.
	 */
	@Override
	public StocktakeItem clone() {
		return new StocktakeItem(id,name,unit,num,price,dept_code,status);
	}
}
