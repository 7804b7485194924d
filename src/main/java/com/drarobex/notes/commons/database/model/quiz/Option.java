/*
 * Carries one answer choice of a quiz question: its type code, text, media path, local path, size
 * and length, plus a per-choice selection flag. Question.prepareQuestion fills these fields by
 * Gson parsing of JSON whose keys must match the field names.
 */
package com.drarobex.notes.commons.database.model.quiz;

/**
 * 
 * Class will be used to store all options along with attachment
 * 
 */

public class Option {

	/**
	 * Type code for a choice that has text only; type holds values like this one.
	 */
	public static final int ONLY_TEXT = 1;
	// Constructor
	public Option(int type) {
		super();
		this.type = type;
	}
	private int type;
	private String content;
	private String mmPath;
	private String mmLocalPath;
	private long mmSize;
	private int mmLength;
	/**
	 * Starts false and is set through setIsThisOptionSelected; Gson fills it only when the JSON
	 * carries this key.
	 */
	private boolean isThisOptionSelected;
	// Getter and Setter
	

	public String getMmLocalPath() {
		return mmLocalPath;
	}
	public void setMmLocalPath(String mmLocalPath) {
		this.mmLocalPath = mmLocalPath;
	}
	public boolean isThisOptionSelected() {
		return isThisOptionSelected;
	}
	public void setIsThisOptionSelected(boolean isThisOptionSelected) {
		this.isThisOptionSelected = isThisOptionSelected;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getMmPath() {
		return mmPath;
	}
	public void setMmPath(String mmPath) {
		this.mmPath = mmPath;
	}
	public long getMmSize() {
		return mmSize;
	}
	public void setMmSize(long mmSize) {
		this.mmSize = mmSize;
	}
	public int getMmLength() {
		return mmLength;
	}
	public void setMmLength(int mmLength) {
		this.mmLength = mmLength;
	}

}
