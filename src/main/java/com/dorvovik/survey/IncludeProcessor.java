package com.dorvovik.survey;

import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.net.AnswerPacket;

import java.util.ArrayList;

/**
 * Narrows a grid question's rows to the alternatives chosen in an earlier question.
 */
public class IncludeProcessor {
	private SurveyInstance surveyInstance;

	public IncludeProcessor(SurveyInstance si) {
		surveyInstance = si;
	}

	/**
	 * With the property "include-rows-from" = a question's answer id, keeps only the rows whose
	 * ids were selected in that answer (multi choice ids, or the single choice number). Without
	 * it every row comes back.
	 */
	public void processGridQuestionIncludes(GridQuestion gq) {
		String from = gq.getProperty("include-rows-from");
		if (from == null || from.length() == 0) {
			gq.setRows(gq.getAllRows());
			return;
		}
		AnswerPacket ap = surveyInstance.getAnswer(from);
		ArrayList<String> chosen = new ArrayList<String>();
		if (ap != null && ap.getType() == AnswerPacket.TYPE_MULTICHOICE) {
			for (int i = 0; i < ap.answerIds.length; i++) {
				if (ap.answerSelects[i]) {
					chosen.add(String.valueOf(ap.answerIds[i]));
				}
			}
		} else if (ap != null && ap.getType() == AnswerPacket.TYPE_CHOICE) {
			chosen.add(String.valueOf(ap.answerNumber));
		}
		ArrayList<GridChoiceItem> rows = new ArrayList<GridChoiceItem>();
		for (GridChoiceItem row : gq.getAllRows()) {
			if (chosen.contains(row.getId())) {
				rows.add(row);
			}
		}
		gq.setRows(rows.toArray(new GridChoiceItem[rows.size()]));
	}
}
