/*
 * Holds a position, a title and a length, set by the constructor and read through getters.
 */
package com.syvolin.library360.songs;

public class SongIdentity {
	int 		position;
	String 	title;
	int 		length;
	
	public SongIdentity(int position, String title, int length) {
		this.position = position;
		this.title = title;
		this.length = length;
	}
	
	public int getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public int getLength() {
		return length;
	}
	
}
