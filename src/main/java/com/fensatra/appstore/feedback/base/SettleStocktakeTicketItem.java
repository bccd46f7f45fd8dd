/*
 * Settled stocktake summary: its ids, clerk, update time, reference, and month-end flag.
 */
package com.fensatra.appstore.feedback.base;

public class SettleStocktakeTicketItem {
    public String id;
    public String invoice;
    public String clerk_name;
    public String updated;
    public String reference;
    public boolean monthend;
}
