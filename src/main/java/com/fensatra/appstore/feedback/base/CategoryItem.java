/*
 * One category: display name, a slug sent to the server, and an active flag.
 */
package com.fensatra.appstore.feedback.base;

public class CategoryItem {

    public String name;
    public String slug;
    public boolean status;
}
