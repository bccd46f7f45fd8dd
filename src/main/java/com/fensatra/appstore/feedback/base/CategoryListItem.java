/*
 * Category payload: categories with their active flags, plus the refreshed token and its expiry.
 */
package com.fensatra.appstore.feedback.base;

public class CategoryListItem {
    public CategoryItem[] categories;
    public String st_token;
    public String st_token_expiry;
}
