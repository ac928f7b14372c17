package com.dorvovik.ui.controller;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.Form;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.TextProperties;

import java.util.Arrays;

/**
 * A Form of TextInput/DateInput fields, or a lone TextInput or DateInput: one EditText per field.
 */
public class FormViewController extends Re4ctorViewController implements InputViewController {

	/** Field texts. They live outside the views, because getAnswerPacket may run on a timer thread. */
	private String[] values;

	public void initController() {
		values = new String[getFields().length];
		Arrays.fill(values, "");
	}

	private ContentObject[] getFields() {
		return contentObject instanceof Form ? ((Form)contentObject).fields : new ContentObject[] { contentObject };
	}

	public View createContentView() {
		LinearLayout layout = createTextLayout();
		TextProperties textprops = getTextProperties();
		ContentObject[] fields = getFields();
		for (int i = 0; i < fields.length; i++) {
			final int index = i;
			if (contentObject instanceof Form) {
				TextView label = new TextView(getContext());
				textprops.setOnTextView(label);
				label.setText(reactorSection.getCompiledText(fields[i].xmlElement.getAttribute("text", fields[i].xmlElement.getAttribute("title", ""))));
				layout.addView(label);
			}
			EditText et = new EditText(getContext());
			if (fields[i] instanceof DateInput) {
				et.setInputType(InputType.TYPE_CLASS_DATETIME);
				et.setHint("yyyy-MM-dd");
			} else if (fields[i].getObjectType() == ContentObject.TYPE_NUMERIC_INPUT) {
				et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
			et.setText(values[i]);
			et.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					values[index] = s.toString();
				}
			});
			layout.addView(et);
		}
		return layout;
	}

	private static Integer parseNumber(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * For a Form a composite packet whose sub-packets carry the field object ids; for a lone field
	 * the field's own packet. Text gives a text packet, numeric type 11, a date a date packet.
	 */
	public AnswerPacket getAnswerPacket() {
		String section_id = reactorSection.getId();
		String question_id = contentObject.xmlElement.getAttribute("id");
		ContentObject[] fields = getFields();
		AnswerPacket[] subs = new AnswerPacket[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String id = contentObject instanceof Form ? fields[i].objectId : question_id;
			Integer number = parseNumber(values[i]);
			if (fields[i] instanceof DateInput) {
				subs[i] = new AnswerPacket(section_id, id, DateInput.stringToDate(values[i].trim()));
			} else if (fields[i].getObjectType() == ContentObject.TYPE_NUMERIC_INPUT && number != null) {
				subs[i] = new AnswerPacket(AnswerPacket.TYPE_NUMERIC, section_id, id, number.intValue());
			} else {
				subs[i] = new AnswerPacket(section_id, id, values[i]);
			}
		}
		return contentObject instanceof Form ? new AnswerPacket(section_id, question_id, subs) : subs[0];
	}

	/** Every field must be filled; numeric fields must parse as integers, date fields as dates. */
	public boolean validateAnswer(boolean show_message) {
		ContentObject[] fields = getFields();
		for (int i = 0; i < fields.length; i++) {
			String value = values[i].trim(), alert = null;
			if (value.length() == 0) {
				alert = reactorSection.getStyleString("form-empty-field-txt", getStyleClass(), "Please fill in every field");
			} else if (fields[i] instanceof DateInput && DateInput.stringToDate(value) == null) {
				alert = reactorSection.getStyleString("form-invalid-date-txt", getStyleClass(), "Please enter a date (yyyy-MM-dd)");
			} else if (fields[i].getObjectType() == ContentObject.TYPE_NUMERIC_INPUT && parseNumber(value) == null) {
				alert = reactorSection.getStyleString("form-invalid-number-txt", getStyleClass(), "Please enter a number");
			}
			if (alert != null) {
				if (show_message) {
					showMessage(alert);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * A lone packet on a form (as __setans stores it) fills the field that __setans means: the
	 * first date input for a date, else the first text input.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
		ContentObject[] fields = getFields();
		boolean lone = ap.getType() != AnswerPacket.TYPE_COMPOSITE;
		for (int i = 0; i < fields.length; i++) {
			AnswerPacket sub = contentObject instanceof Form ? ap.getAnswerPacketWithObjectId(fields[i].objectId) : ap;
			if (sub == null && lone && (fields[i] instanceof DateInput) == (ap.getType() == AnswerPacket.TYPE_DATE)) {
				sub = ap;
				lone = false;
			}
			if (sub != null && sub.getValueString() != null) {
				values[i] = sub.getValueString();
			}
		}
		if (hasView()) {
			revalidate();
		}
	}
}
