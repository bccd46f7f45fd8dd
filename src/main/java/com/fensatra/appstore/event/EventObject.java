/*
 * Carries a string event type and an untyped payload; subscribers branch on the type.
 */
package com.fensatra.appstore.event;

public class EventObject {
	
	public String type;
	public Object data;

	
	public EventObject(String _type, Object _data){
	    this.type = _type;
	    this.data = _data;
	}
}
