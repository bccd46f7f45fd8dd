/*
 * One department: the code sent with a stocktake and the name shown in the picker.
 */
package com.fensatra.appstore.feedback.base;

public class DeptsItem {
    public String code;
    public String name;
}
