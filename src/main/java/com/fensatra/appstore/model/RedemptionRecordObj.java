/*
 * Serializable row for one redemption record, holding the member, coupon, staff and date as plain
 * strings alongside its id, with no parsing or checks.
 */
package com.fensatra.appstore.model;

import java.io.Serializable;

public class RedemptionRecordObj implements Serializable{
    public String id;
    public String member;
    public String coupon;
    public String staff;
    public String date;

    public RedemptionRecordObj(String id, String member, String coupon, String staff, String date){
        this.id = id;
        this.member = member;
        this.coupon = coupon;
        this.staff = staff;
        this.date = date;
    }

}
