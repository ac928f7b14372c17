package com.dorvovik.ui.controller;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.TextProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Single choice (ChoiceInput, packet type 10) and multi choice (MultiChoiceInput, packet type 45).
 */
public class ChoiceInputViewController extends Re4ctorViewController implements InputViewController {

	/** Ids of the selected alternatives. They live outside the views, so a rebuild keeps them. */
	private ArrayList<Integer> selected = new ArrayList<Integer>();
	/** null until checkAlternativeVisibility ran: then every alternative shows. */
	private List<BinaryXmlElement> visibleAlts = null;
	private ArrayList<CompoundButton> buttons = null;
	private boolean selectionEnabled = true;

	public boolean isMultiChoice() {
		return contentObject instanceof MultiChoiceInput;
	}

	private BinaryXmlElement[] getAlternatives() {
		return isMultiChoice() ? ((MultiChoiceInput)contentObject).getAlternatives() : ((ChoiceInput)contentObject).getAlternatives();
	}

	private List<BinaryXmlElement> getVisibleAlternatives() {
		return visibleAlts != null ? visibleAlts : Arrays.asList(getAlternatives());
	}

	/**
	 * The alternatives (`<alt id label if>`) whose `if` is empty or true.
	 */
	static List<BinaryXmlElement> visibleAlternatives(BinaryXmlElement[] alts, SurveyInstance si) {
		ArrayList<BinaryXmlElement> visible = new ArrayList<BinaryXmlElement>();
		for (BinaryXmlElement alt : alts) {
			if (si.expressionEvaluator.expressionResolver.evaluateExpression(alt.getAttribute("if"), null)) {
				visible.add(alt);
			}
		}
		return visible;
	}

	public void checkAlternativeVisibility(SurveyInstance si) {
		visibleAlts = visibleAlternatives(getAlternatives(), si);
		if (hasView()) {
			revalidate();
		}
	}

	/**
	 * The question text (base content) over one radio button or check box per visible alternative.
	 */
	public View createContentView() {
		LinearLayout layout = createTextLayout();
		TextProperties textprops = getTextProperties();
		ArrayList<CompoundButton> new_buttons = new ArrayList<CompoundButton>();
		for (BinaryXmlElement alt : getVisibleAlternatives()) {
			final int alt_id = alt.getIntAttribute("id", 0);
			CompoundButton cb = isMultiChoice() ? new CheckBox(getContext()) : new RadioButton(getContext());
			textprops.setOnTextView(cb);
			if (reactorSection.getReactorController().getReactorConfig().useCompactCheckboxes) {
				cb.setMinHeight(0);
				cb.setPadding(cb.getPaddingLeft(), 0, cb.getPaddingRight(), 0);
			}
			cb.setText(reactorSection.getCompiledText(alt.getAttribute("label", "")));
			cb.setTag(alt_id);
			cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					itemClicked(alt_id);
				}
			});
			new_buttons.add(cb);
			layout.addView(cb);
		}
		buttons = new_buttons;
		updateButtons();
		return layout;
	}

	private void itemClicked(int alt_id) {
		if (selectionEnabled) {
			// Single choice: the clicked alternative stays checked. Multi choice: a click toggles it.
			if (!isMultiChoice()) {
				selected.clear();
			}
			if (!selected.remove(Integer.valueOf(alt_id))) {
				selected.add(alt_id);
			}
		}
		updateButtons();
	}

	private void updateButtons() {
		if (buttons != null) {
			for (CompoundButton cb : buttons) {
				cb.setChecked(selected.contains(cb.getTag()));
				cb.setEnabled(selectionEnabled);
			}
		}
	}

	/** May run on a timer thread (delayed gotonext), so the buttons are updated on the main thread. */
	public void setSelectionEnabled(boolean enabled) {
		selectionEnabled = enabled;
		reactorSection.getReactorController().runOnUiThread(new Runnable() {
			public void run() {
				updateButtons();
			}
		});
	}

	public int getQuizNextDelay() {
		try {
			return Integer.parseInt(contentObject.getPropertyString("quiz-next-delay", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public AnswerPacket getAnswerPacket() {
		return getAnswerPacket(reactorSection.getId());
	}

	/**
	 * Only visible alternatives count. A multi-choice packet lists every visible alternative with
	 * its select flag.
	 */
	public AnswerPacket getAnswerPacket(String section_id) {
		String question_id = contentObject.xmlElement.getAttribute("id");
		List<BinaryXmlElement> alts = getVisibleAlternatives();
		int[] ids = new int[alts.size()];
		boolean[] selects = new boolean[ids.length];
		int count = 0, first = -1;
		for (int i = 0; i < ids.length; i++) {
			ids[i] = alts.get(i).getIntAttribute("id", 0);
			selects[i] = selected.contains(ids[i]);
			if (selects[i] && count++ == 0) {
				first = ids[i];
			}
		}
		if (!isMultiChoice()) {
			return new AnswerPacket(AnswerPacket.TYPE_CHOICE, section_id, question_id, first);
		}
		AnswerPacket ap = new AnswerPacket(section_id, question_id, ids, selects);
		// SurveyHandler saves no packet whose answerNumber is -1, so here it is the number of selections.
		ap.answerNumber = count > 0 ? count : -1;
		return ap;
	}

	/** A choice is required unless the property "optional" is "1". */
	public boolean validateAnswer(boolean show_message) {
		if ("1".equals(contentObject.getProperty("optional")) || getAnswerPacket().answerNumber != -1) {
			return true;
		}
		if (show_message) {
			showMessage(reactorSection.getStyleString("choice-must-select-txt", getStyleClass(), "Please select an answer"));
		}
		return false;
	}

	/** Packets of any other type leave the selection unchanged. */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
		if (ap.getType() == AnswerPacket.TYPE_CHOICE) {
			selected.clear();
			selected.add(ap.answerNumber);
		} else if (ap.getType() == AnswerPacket.TYPE_MULTICHOICE) {
			selected.clear();
			for (int i = 0; i < ap.answerIds.length; i++) {
				if (ap.answerSelects[i]) {
					selected.add(ap.answerIds[i]);
				}
			}
		}
		if (buttons != null) {
			setSelectionEnabled(selectionEnabled);
		}
	}
}
