/*
 * Holds one named unit of work: a name, an untyped data payload, a numeric id and a session
 * identifier, each replaceable through its setter.
 */
package com.dalnonex.android.touchtest.taskhandler;

public class Task {
	private String name;
	private Object data;
	private long id;
	private String sessionID; 
	
	/**
	 * Leaves name, data and sessionID null and id zero until the setters fill them.
	 */
	public Task(){
		
	}
	
	public Task(String strName, Object oData, long lID, String sessionID){
		this.name = strName;
		this.data = oData;
		this.id = lID;
		this.sessionID = sessionID;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String strName) {
		this.name = strName;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object oData) {
		this.data = oData;
	}

	public long getID() {
		return id;
	}

	public void setID(long lID) {
		this.id = lID;
	}
	
	public String getSessionID() {
		return sessionID;
	}
		
	public void setSessionID(String _sessionID) {
		this.sessionID = _sessionID;
	}

	/**
	 * Labels follow each other with no separators, so name "a" and id 5 give "[name: aid:
	 * 5sessionID: ...", and null fields print as "null".
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("name: " + this.getName());
		builder.append("id: " + this.getID());
		builder.append("sessionID: " + this.getSessionID());
		builder.append("data: " + this.getData());
		builder.append("]");
		
		return builder.toString();
	}
}
