package com.drarobex.notes.commons.database.model.quiz;

public class QuestionInfo {

	/**
	 * Same layout as Option without the selection flag. Only type is set by the constructor.
	 */
	public static final int ONLY_TEXT = 1;

	public QuestionInfo(int type) {
		super();
		this.type = type;
	}

	private int type;
	private String content;
	private String mmPath;
	private String mmLocalPath;
	private long mmSize;
	private int mmLength;

	// Getter and Setter
	
	public String getMmLocalPath() {
		return mmLocalPath;
	}

	public void setMmLocalPath(String mmLocalPath) {
		this.mmLocalPath = mmLocalPath;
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
