/*
 * Wraps a <survey> element as a content object, reading its settings from attributes each time
 * they are asked for and building the survey item tree once at construction. Accessors fall back
 * to defaults when an attribute is absent: the answer section id defaults to the survey id, which
 * itself defaults to the object id.
 */
package com.dorvovik.survey;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;

import java.util.Date;

import org.json.JSONObject;

/**
 * The <survey> content object: attributes, the item tree and the survey's other XML lists.
 */
public class CompassSurveyObject extends ContentObject {
	public CompassSurveyItem surveyItemsRoot;
	private JSONObject quota;

	public CompassSurveyObject(BinaryXmlElement e) {
		super(e, ContentObject.TYPE_COMPASS_SURVEY);
		BinaryXmlElement items = e.getSubElement("items");
		// Without an <items> child the tree is built from a new empty element, so surveyItemsRoot
		// is never null after construction.
		surveyItemsRoot = new CompassSurveyItem(items != null ? items : new BinaryXmlElement("items"), null);
	}

	public String getSurveyId() {
		return xmlElement.getAttribute("survey_id", objectId);
	}

	public String getSurveyName() {
		return xmlElement.getAttribute("name", "");
	}

	public String getAnswerSectionId() {
		return xmlElement.getAttribute("answer_section", getSurveyId());
	}

	public String getEndTarget() {
		return xmlElement.getAttribute("end_target");
	}

	public boolean isOneTimeSurvey() {
		return xmlElement.getBooleanAttribute("one_time", false);
	}

	public boolean isDiary() {
		return xmlElement.getBooleanAttribute("diary", false);
	}

	public boolean isStartGPS() {
		return xmlElement.getBooleanAttribute("start_gps", false);
	}

	public Date getStopPublish() {
		String s = xmlElement.getAttribute("stop_publish");
		// An absent attribute gives null; otherwise parsing is left to DateInput.
		return s == null ? null : DateInput.stringToDate(s);
	}

	public void setQuota(JSONObject quota) {
		this.quota = quota;
	}

	public BinaryXmlElement getSurveyXml() {
		return xmlElement;
	}

	public BinaryXmlElement getGlobalVariableListXml() {
		return xmlElement.getSubElement("globalvariablelist");
	}

	public BinaryXmlElement getResourceListXml() {
		return xmlElement.getSubElement("resources");
	}

	public SurveyReminder[] getSurveyReminders() {
		BinaryXmlElement r = xmlElement.getSubElement("reminders");
		// A survey without a <reminders> element yields an empty array, not null.
		BinaryXmlElement[] es = r == null ? new BinaryXmlElement[0] : r.getSubElements("reminder");
		SurveyReminder[] reminders = new SurveyReminder[es.length];
		for (int i = 0; i < es.length; i++) {
			reminders[i] = new SurveyReminder(es[i]);
		}
		return reminders;
	}
}
