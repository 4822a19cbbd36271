/*
 * Holds one note's id, the id of its modreq, a uuid string and the note text, with getters only
 * and no setters.
 */
package de.dravodor.modreq;

public class Note {

	private int id;
	private int modreq_id;
	private String uuid;
	private String note;
	
	public Note(int id, int modreq_id, String uuid, String note) {
		this.id = id;
		this.modreq_id = modreq_id;
		this.uuid = uuid;
		this.note = note;
	}

	public int getId() {
		return id;
	}

	public int getModreq_id() {
		return modreq_id;
	}

	public String getUuid() {
		return uuid;
	}

	public String getNote() {
		return note;
	}
	
}
