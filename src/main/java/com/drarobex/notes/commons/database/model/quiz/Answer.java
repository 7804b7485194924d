package com.drarobex.notes.commons.database.model.quiz;

/**
 * 
 * Class will be used to store answers
 * 
 */

public class Answer {

	// correct option for quiz/poll
	private int[] correctoption;

	// answer for fill in the blank
	private String blankValue;



	/**
	 * Each constructor sets only one of the two fields, and the other stays null.
	 */
	public Answer(int[] correctoption) {
		super();
		this.correctoption = correctoption;
	}

	


	public Answer(String blankValue) {
		super();
		this.blankValue = blankValue;
	}




	public int[] getCorrectoption() {
		return correctoption;
	}

	public void setCorrectoption(int[] correctoption) {
		this.correctoption = correctoption;
	}

}
