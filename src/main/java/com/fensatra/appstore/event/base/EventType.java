/*
 * String constants used as EventObject types; STOCKTAKE_INIT resets the stocktake form.
 */
package com.fensatra.appstore.event.base;

//View Event
public class EventType {
    
    public static final String STOCKTAKE_INIT = "StocktakeInit";
}
