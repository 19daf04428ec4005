/*
 * Mutable record of one friend: id, name, whether installed, and the selected and pending flags,
 * all cleared by reset before the fields are set.
 */
package com.norratro.ticket.facebook;

public final class FriendItem {
	String id;
	String name;
	boolean installed=false;
	boolean selected=false;
	boolean pending=false;
    
	private void reset(){
		installed=false;
		selected=false;
		pending=false;
	}
	
	FriendItem(){
		reset();
	}
	
	FriendItem(String fid, String fname, boolean fInstalled){
		reset();
		this.id = fid;
		this.name = fname;
		this.installed = fInstalled;
	}
	
}
