package com.dorvovik.ui.controller;

import com.dorvovik.net.AnswerPacket;

/**
 * A screen that answers a question.
 */
public interface InputViewController {
	public boolean validateAnswer(boolean show_message);

	public AnswerPacket getAnswerPacket();

	public void setInitialValueFromAnswerPacket(AnswerPacket ap);
}
