/*
 * Shows one labelled text field per visible alternative of a multiple text question and turns the
 * typed texts into a composite answer. Each field's watcher writes into the values map, keyed by
 * alternative id, and the view, the answer and the check all read that map rather than the fields.
 * setInitialValueFromAnswerPacket copies saved answers back into the map, and both it and
 * checkAlternativeVisibility rebuild the view through revalidate when one exists. Values of hidden
 * alternatives stay in the map but are left out of the answer and the check.
 */
package com.dorvovik.ui.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.TextProperties;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A multiple text question (`<multitext>` with `<alt id label if>`): one EditText per alternative.
 */
public class MultipleTextViewController extends Re4ctorViewController implements InputViewController {

	/** Text per alternative id, kept outside the views (getAnswerPacket may run on a timer thread). */
	private ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();
	/** null until checkAlternativeVisibility ran: then every alternative shows. */
	private List<BinaryXmlElement> visibleAlts = null;

	/**
	 * Alternatives are taken in document order until a visibility list has been set.
	 */
	private List<BinaryXmlElement> getVisibleAlternatives() {
		return visibleAlts != null ? visibleAlts : Arrays.asList(contentObject.xmlElement.getSubElements("alt"));
	}

	public void checkAlternativeVisibility(SurveyInstance si) {
		// The list from ChoiceInputViewController for this survey instance replaces any earlier
		// one.
		visibleAlts = ChoiceInputViewController.visibleAlternatives(contentObject.xmlElement.getSubElements("alt"), si);
		// Without a built view there is nothing to rebuild; the next getView uses the new list.
		if (hasView()) {
			revalidate();
		}
	}

	private String getValue(BinaryXmlElement alt) {
		// An alternative without an id is stored under "", so two such alternatives share one
		// value.
		String value = values.get(alt.getAttribute("id", ""));
		return value == null ? "" : value;
	}

	public View createContentView() {
		LinearLayout layout = createTextLayout();
		TextProperties textprops = getTextProperties();
		for (BinaryXmlElement alt : getVisibleAlternatives()) {
			final String alt_id = alt.getAttribute("id", "");
			TextView label = new TextView(getContext());
			textprops.setOnTextView(label);
			label.setText(reactorSection.getCompiledText(alt.getAttribute("label", "")));
			layout.addView(label);
			EditText et = new EditText(getContext());
			// The field starts from the stored value, so a rebuilt view keeps what was typed or
			// restored.
			et.setText(getValue(alt));
			et.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					// Writing on every edit keeps the map current without reading the EditText off
					// the UI thread.
					values.put(alt_id, s.toString());
				}
			});
			layout.addView(et);
		}
		return layout;
	}

	/** A composite packet with a text packet "<question id>.<alt id>" per visible alternative. */
	public AnswerPacket getAnswerPacket() {
		String section_id = reactorSection.getId();
		String question_id = contentObject.xmlElement.getAttribute("id");
		List<BinaryXmlElement> alts = getVisibleAlternatives();
		AnswerPacket[] subs = new AnswerPacket[alts.size()];
		for (int i = 0; i < subs.length; i++) {
			// Example: question "q1" with alternatives "a" and "b" gives sub-packets "q1.a" and
			// "q1.b"; an untouched field gives "".
			subs[i] = new AnswerPacket(section_id, question_id + "." + alts.get(i).getAttribute("id", ""), getValue(alts.get(i)));
		}
		return new AnswerPacket(section_id, question_id, subs);
	}

	/** Every visible alternative must be filled unless the property "optional" is "1". */
	public boolean validateAnswer(boolean show_message) {
		if (!"1".equals(contentObject.getProperty("optional"))) {
			for (BinaryXmlElement alt : getVisibleAlternatives()) {
				// Trimming makes a field of only spaces count as empty.
				if (getValue(alt).trim().length() == 0) {
					if (show_message) {
						showMessage(reactorSection.getStyleString("multitext-empty-field-txt", getStyleClass(), "Please fill in every field"));
					}
					return false;
				}
			}
		}
		return true;
	}

	/** Sub-answer ids have the form "<question id>.<alt id>". Other packet types are ignored. */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
		if (ap.getType() == AnswerPacket.TYPE_COMPOSITE) {
			String prefix = contentObject.xmlElement.getAttribute("id") + ".";
			for (AnswerPacket sub : ap.ansPackets) {
				// Example: with prefix "q1." a sub id "q1.a" is stored under "a"; null subs, other
				// questions' subs and subs without a string value are skipped.
				if (sub != null && sub.answerId != null && sub.answerId.startsWith(prefix) && sub.getValueString() != null) {
					values.put(sub.answerId.substring(prefix.length()), sub.getValueString());
				}
			}
			// The rebuilt fields then show the restored values.
			if (hasView()) {
				revalidate();
			}
		}
	}
}
