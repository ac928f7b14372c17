/*
 * Runs one survey over its item tree. gotoItem walks folders, loop passes and preconditions from a
 * position until it reaches a question to show, and pushes a frame on questionStack for each
 * question it reaches; gotoNext, gotoPrevious and evaluatePostConditions move on from the active
 * frame. Answers and variables are stored in the active frame, or in baseAnswers when there is
 * none, and getAnswer reads them newest first from activeIndex down. A condition hook can pause
 * navigation: the paused* fields record where it stopped, and pre-/postConditionIndex give the
 * condition to start from next time. checkpoint writes the stack, indexes and answers to a JSON
 * file, resume rebuilds an instance from it, and invalidateCheckpoint deletes it.
 */
package com.dorvovik.survey;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.Form;
import com.dorvovik.content.Menu;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A running survey. questionStack holds one frame per question reached (its answers and the
 * variables set while it was active); activeIndex is the current frame and getAnswer searches
 * from there down, newest first. A question's frame is pushed before its preconditions run, so
 * variables set by them land in it.
 */
public class SurveyInstance {
	/**
	 * An answer whose inputAnswer equals this marker counts as absent: getAnswer returns null for
	 * it, which also hides any older answer with the same id, and getSurveyAnswerPacket drops it.
	 */
	public static final String RESET_ANSWER = "[__resetAnswer:1]";
	/**
	 * Answer section of variables, menu states and the synthesized loop values.
	 */
	public static final String VARIABLE_SECTION = "cvar";
	/**
	 * An answer id "<folder item id>_loop_value" with no stored answer reads as the value of that
	 * folder's current loop pass.
	 */
	public static final String LOOP_VALUE_SUFFIX = "_loop_value";
	/**
	 * Prefix of checkpoint file names; listCheckpoints recognizes checkpoint files by it.
	 */
	static final String CHECKPOINT_PREFIX = "checkpoint_";

	/**
	 * One questionStack frame: a question reached in one loop pass, with the answers and variables
	 * set while it was active.
	 */
	public static class QuestionInstance {
		public String itemId;
		public String mainAnswerId;
		public LoopState loopState;
		public AnswerList answerList = new AnswerList();
		/**
		 * True only while evaluatePostConditions runs this frame's postconditions.
		 */
		public boolean isDoingPostconditions;
		CompassSurveyItem surveyItem;
		/**
		 * Variable names that setActiveQuestionMainAnswer removes from answerList when it stores
		 * the main answer.
		 */
		ArrayList<String> clearOnAnswer = new ArrayList<String>();

		QuestionInstance(CompassSurveyItem item, LoopState loop_state) {
			surveyItem = item;
			loopState = loop_state;
			// Inside a loop both ids get the loop state's prefix, so one question in two passes
			// yields two different ids; pushFrame compares itemId to recognize a frame it can
			// reuse.
			itemId = mainAnswerId = loop_state == null ? item.itemId : loop_state.getPrefixedAnswerId(item.itemId);
		}

		public CompassSurveyItem getSurveyItem() {
			return surveyItem;
		}

		public AnswerPacket getMainAnswer() {
			return getAnswer(mainAnswerId);
		}

		public AnswerPacket getAnswer(String answer_id) {
			return answerList.getAnswerPacket(answer_id);
		}
	}

	public SurveyExpressionEvaluator expressionEvaluator;
	public boolean surveyRunning = false;
	public boolean surveyFinished = false;
	public CompassSurveyObject surveyObject;
	public long surveyStartTime;
	public ReactorSection reactorSection;
	public ArrayList<QuestionInstance> questionStack = new ArrayList<QuestionInstance>();
	/**
	 * Condition to start from on the next evaluation; evaluateConditions reads it and resets it to
	 * 0 on every call.
	 */
	public int preConditionIndex = 0;
	public int postConditionIndex = 0;
	/**
	 * Frame popped when a precondition paused; pushFrame reuses it when the same question is
	 * reached again.
	 */
	public QuestionInstance pausedQuestionInstance;
	/**
	 * Folder, index and loop pass of the item whose preconditions paused.
	 */
	public CompassSurveyItem pausedCurrentFolder;
	public int pausedItemIndex;
	public LoopState pausedLoopState;

	private SurveyHandler surveyHandler;
	/**
	 * -1 while no frame is active, e.g. before the first question.
	 */
	private int activeIndex = -1;
	private QuestionInstance currentlyShowing;
	private AnswerList baseAnswers = new AnswerList(); // variables set while no frame exists
	private String entryType = SurveyHandler.ENTRY_TYPE_PAUSED;
	private String state = "";
	private CompassSurveyItem jumpItem;    // goto target found by the last condition evaluation
	private CompassSurveyItem pendingJump; // a postcondition's goto, taken by the next gotoNext
	private LoopState navLoop;             // loop pass of the position being evaluated

	public SurveyInstance(CompassSurveyObject so, ReactorSection section, SurveyHandler handler) {
		surveyObject = so;
		reactorSection = section;
		surveyHandler = handler;
		expressionEvaluator = new SurveyExpressionEvaluator(this);
	}

	public SurveyInstance(CompassSurveyObject so, SurveyHandler handler) {
		this(so, null, handler);
	}

	public CompassSurveyObject getSurveyObject() {
		return surveyObject;
	}

	public ReactorSection getSection() {
		return reactorSection;
	}

	public SurveyHandler getSurveyHandler() {
		return surveyHandler;
	}

	public SurveyExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public void setEntryType(String entry_type) {
		entryType = entry_type;
	}

	public String getEntryType() {
		return entryType;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	private ReactorSection section() {
		// Falls back to the controller's current section when the instance was built without one.
		return reactorSection != null ? reactorSection : Re4ctorApplication.currentApp.getController().getCurrentSection();
	}

	private void throwHook(String name, HashMap<String, Object> data) {
		ReactorController rc = reactorSection != null ? reactorSection.getReactorController() : Re4ctorApplication.currentApp.getController();
		rc.getHookManager().throwHook(name, data);
	}

	// ---- question stack

	public QuestionInstance getActiveQuestion() {
		// null whenever activeIndex is out of range, including -1.
		return activeIndex >= 0 && activeIndex < questionStack.size() ? questionStack.get(activeIndex) : null;
	}

	public int getActiveQuestionStackIndex() {
		return activeIndex;
	}

	public int getQuestionStackStartSearchPos() {
		// Clamped to the last frame; -1 on an empty stack, so the loops that search downward from
		// it don't run at all.
		return Math.min(activeIndex, questionStack.size() - 1);
	}

	public QuestionInstance getCurrentlyShowingQuestion() {
		return currentlyShowing;
	}

	public void setCurrentlyShowingQuestion(QuestionInstance qi) {
		currentlyShowing = qi;
	}

	/** Drops the frames after index; their answers move into the frame at index (e.g. a menu). */
	public void truncateQuestionStack(int index) {
		// With an index out of range nothing is merged and only the removal runs; index -1 drops
		// every frame. Example: stack [A,B,C], index 0: B's then C's answers are set into A, B and
		// C are removed and activeIndex becomes at most 0.
		QuestionInstance target = index >= 0 && index < questionStack.size() ? questionStack.get(index) : null;
		for (int i = index + 1; target != null && i < questionStack.size(); i++) {
			for (AnswerPacket ap : questionStack.get(i).answerList.answerPackets) {
				target.answerList.setAnswerPacket(ap);
			}
		}
		while (questionStack.size() > index + 1) {
			questionStack.remove(questionStack.size() - 1);
		}
		activeIndex = Math.min(activeIndex, index);
	}

	/** Makes a frame for item the active one: the next frame if it is the same question (after going back), else a new one. */
	private QuestionInstance pushFrame(CompassSurveyItem item, LoopState loop) {
		QuestionInstance qi = new QuestionInstance(item, loop);
		QuestionInstance paused = pausedQuestionInstance;
		pausedQuestionInstance = null;
		// After going back, reaching the following question again reuses its frame with its
		// answers. Example: stack [A,B], activeIndex 0, reaching B again activates the existing
		// frame B instead of a new one.
		if (activeIndex + 1 < questionStack.size() && questionStack.get(activeIndex + 1).itemId.equals(qi.itemId)) {
			qi = questionStack.get(activeIndex + 1);
		} else {
			// A different question comes next, so every frame after the active one is discarded.
			while (questionStack.size() > activeIndex + 1) {
				questionStack.remove(questionStack.size() - 1);
			}
			// The frame popped when its preconditions paused is taken back, so what was set in it
			// before the pause survives.
			if (paused != null && paused.itemId.equals(qi.itemId) && !questionStack.contains(paused)) qi = paused;
			questionStack.add(qi);
		}
		// Every push raises activeIndex; each path that does not show the question must undo it
		// with popFrame.
		activeIndex++;
		return qi;
	}

	private void popFrame() {
		// Removes the active frame and steps back to the one below it.
		questionStack.remove(activeIndex);
		activeIndex--;
	}

	// ---- navigation

	public QuestionInstance startSurvey() {
		questionStack.clear();
		activeIndex = -1;
		baseAnswers = new AnswerList();
		pendingJump = null;
		surveyStartTime = ReactorController.currentTimeMillis();
		surveyRunning = true;
		surveyFinished = false;
		state = "";
		return gotoItem(surveyObject.surveyItemsRoot, 0, null);
	}

	public QuestionInstance gotoNext() {
		pausedQuestionInstance = null;
		// A goto recorded by a postcondition wins over the next sibling; gotoItem(item) clears it.
		if (pendingJump != null) {
			return gotoItem(pendingJump);
		}
		QuestionInstance qi = getActiveQuestion();
		// No active frame: start at the top of the survey.
		if (qi == null) return gotoItem(surveyObject.surveyItemsRoot, 0, null);
		CompassSurveyItem folder = qi.surveyItem.parentFolder;
		// Continues after the active question inside its folder and loop pass; gotoItem climbs out
		// when the index passes the folder's end.
		return gotoItem(folder, folder.children.indexOf(qi.surveyItem) + 1, qi.loopState);
	}

	public QuestionInstance gotoPrevious() {
		pendingJump = null;
		pausedQuestionInstance = null;
		// Starts one frame below the active one; frame 0 is taken without the section check.
		int i = activeIndex - 1;
		// frames whose object is missing in the section were never shown
		while (i > 0 && section().getObject(getInvokeTarget(questionStack.get(i).surveyItem)) == null) i--;
		// Only when activeIndex was 0 or -1; activeIndex then stays as it was.
		if (i < 0) return null;
		activeIndex = i;
		return questionStack.get(i);
	}

	public CompassSurveyItem getItemByReference(String ref) {
		String id = resolveItemReference(ref);
		// Unknown references come back unchanged from resolveItemReference, so findQuestion may
		// still give null.
		return id == null ? null : surveyObject.surveyItemsRoot.findQuestion(id);
	}

	public QuestionInstance gotoItem(CompassSurveyItem item) {
		pendingJump = null;
		pausedQuestionInstance = null;
		if (item == null) {
			// Reported, and the survey stays where it is.
			ErrorReporter.reportSurveyLogicProblem("goto: survey item not found");
			return null;
		}
		QuestionInstance qi = getActiveQuestion();
		// The target's loop passes are derived from the active frame's: passes it shares with the
		// current position are kept, the others start at their first value.
		return gotoItem(item.parentFolder, item.parentFolder.children.indexOf(item), loopStateFor(item.parentFolder, qi == null ? null : qi.loopState));
	}

	/**
	 * Finds the first item to show from position (folder, index) in loop pass loop_state: enters
	 * folders, runs loop passes and preconditions. null at the end (surveyFinished), when a
	 * condition paused (position kept in paused*) or when a condition action moved the survey.
	 */
	public QuestionInstance gotoItem(CompassSurveyItem folder, int index, LoopState loop_state) {
		// Restored on every exit, so after the call getLastLoopState sees the caller's position
		// again.
		LoopState saved_loop = navLoop;
		try {
			LoopState loop = loop_state;
			// At most 10000 steps, so a cycle of gotos ends with the report below instead of
			// looping forever.
			for (int steps = 0; steps < 10000 && folder != null; steps++) {
				// Set before the conditions run, so loop-value lookups during them see this
				// position's pass.
				navLoop = loop;
				if (index >= folder.children.size()) {
					if (folder.parentFolder == null) {
						surveyFinished = true;
						return null;
					}
					// End of one pass of a looping folder: the next pass restarts at index 0; when
					// nextPass gives null the parent loop state takes over and the walk continues
					// after the folder.
					if (loop != null && loop.folder == folder) {
						LoopState next = loop.nextPass();
						if (next != null) {
							loop = next;
							index = 0;
							continue;
						}
						loop = loop.parent;
					}
					index = folder.parentFolder.children.indexOf(folder) + 1;
					folder = folder.parentFolder;
					continue;
				}
				CompassSurveyItem item = folder.children.get(index);
				// Folders get no frame; variables set by their preconditions land in whatever
				// frame is active.
				QuestionInstance qi = item.isFolder ? null : pushFrame(item, loop);
				String r = evaluateConditions(item, false);
				if (r == null) {
					if (qi != null) popFrame(); // kept as pausedQuestionInstance by the pausing handler
					// Records where the walk stopped, so navigation can continue from this item.
					pausedCurrentFolder = folder;
					pausedItemIndex = index;
					pausedLoopState = loop;
					return null;
				} else if (r.equals("abort")) {
					// An action already moved or ended the survey; nothing more happens here.
					return null;
				} else if (r.equals("skip") || r.equals("goto")) {
					if (qi != null) popFrame();
					if (r.equals("skip")) {
						index++;
					} else {
						// Continues at the target itself, so its own preconditions run; its loop
						// passes are re-derived from the current ones.
						folder = jumpItem.parentFolder;
						index = folder.children.indexOf(jumpItem);
						loop = loopStateFor(folder, loop);
					}
				} else if (qi != null) {
					return qi;
				} else {
					if (item.isLoopingFolder(this)) {
						String[] values = getLoopValues(item);
						// A looping folder with no values is skipped as a whole, e.g. a count loop
						// whose value resolves to "0".
						if (values.length == 0) {
							index++;
							continue;
						}
						loop = new LoopState(item, values, 0, loop);
					}
					folder = item;
					index = 0;
				}
			}
			if (folder != null) ErrorReporter.reportSurveyLogicProblem("Survey navigation does not end (goto cycle?) in " + surveyObject.getSurveyId());
			return null;
		} finally {
			navLoop = saved_loop;
		}
	}

	/** The loop passes for a position inside folder: current passes where they apply, else first passes. */
	private LoopState loopStateFor(CompassSurveyItem folder, LoopState current) {
		if (folder == null) return null;
		// Builds the states from the root down, so each level's parent link is the state just made
		// for the level above.
		LoopState parent = loopStateFor(folder.parentFolder, current);
		if (!folder.isLoopingFolder(this)) return parent;
		LoopState ls = current == null ? null : current.getStateOf(folder);
		// The current pass is kept only when its parent chain matches the one just built;
		// otherwise the folder starts again at pass 0.
		if (ls != null && ls.parent == parent) return ls;
		String[] values = getLoopValues(folder);
		// Here a folder without values still gets the single pass "1", whereas gotoItem skips such
		// a folder.
		return new LoopState(folder, values.length == 0 ? new String[] {"1"} : values, 0, parent);
	}

	/** loop_type "list": the resolved "loop" value split by ","; else ("count") "1".."N". */
	private String[] getLoopValues(CompassSurveyItem folder) {
		String loop = folder.xmlElement.getAttribute("loop", "");
		// The loop attribute is resolved as an expression, and the result is trimmed and unquoted.
		String v = expressionEvaluator.resolveFunctionString(loop, true);
		v = v == null ? "" : Script.unquoteString(v.trim());
		ArrayList<String> values = new ArrayList<String>();
		if ("list".equals(folder.xmlElement.getAttribute("loop_type", "count"))) {
			// One pair of outer brackets is removed and empty parts are dropped: "[a, b,,c]" gives
			// "a", "b", "c".
			if (v.length() >= 2 && (v.charAt(0) == '[' || v.charAt(0) == '(')) v = v.substring(1, v.length() - 1);
			for (String s : v.split(",")) {
				if (s.trim().length() > 0) values.add(s.trim());
			}
		} else {
			int n = 0;
			try {
				// Fractions are cut off: "3.7" gives 3, and a count of 3 gives "1", "2", "3".
				n = (int) Double.parseDouble(v);
			} catch (NumberFormatException e) {
				// Second try with the plain value resolver; if that fails too the count stays 0
				// and the folder has no passes.
				String r = expressionEvaluator.expressionResolver.resolveValue(loop);
				try {
					n = (int) Double.parseDouble(r);
				} catch (Exception e2) {
					ErrorReporter.reportSurveyLogicProblem("Loop count of " + folder.itemId + " is not a number: " + loop);
				}
			}
			for (int i = 1; i <= n; i++) values.add(String.valueOf(i));
		}
		return values.toArray(new String[0]);
	}

	// ---- conditions

	/** null when the active question's postconditions paused or moved the survey, so navigation stops. */
	public Object evaluatePostConditions() {
		QuestionInstance qi = getActiveQuestion();
		// Without an active question there is nothing to evaluate, so navigation may go on.
		if (qi == null) return Boolean.TRUE;
		String r;
		// The flag is set only for the evaluation and is reset even when it throws.
		qi.isDoingPostconditions = true;
		try {
			r = evaluateConditions(qi.surveyItem, true);
		} finally {
			qi.isDoingPostconditions = false;
		}
		if (r == null || r.equals("abort")) return null;
		// The goto is not followed here; the next gotoNext takes it.
		if (r.equals("goto")) pendingJump = jumpItem;
		return Boolean.TRUE;
	}

	/**
	 * Runs the pre- or postconditions of item from pre-/postConditionIndex on. Returns null when a
	 * hook paused, "skip", "goto" (jumpItem), "abort" (an action ended or moved the survey) or "".
	 */
	private String evaluateConditions(CompassSurveyItem item, boolean post) {
		BinaryXmlElement[] conditions = item.xmlElement.getSubElements(post ? "postcondition" : "precondition");
		int start = post ? postConditionIndex : preConditionIndex;
		// The start index is used once: the next evaluation begins at the first condition unless
		// it is set again.
		if (post) postConditionIndex = 0; else preConditionIndex = 0;
		// Kept to notice an action that switches to another frame.
		QuestionInstance active = getActiveQuestion();
		for (int i = start; i < conditions.length; i++) {
			String cond = conditions[i].getAttribute("if", "");
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("if_attrib", cond);
			data.put("survey_instance", this);
			data.put("precondition", Boolean.valueOf(!post));
			data.put("postcondition", Boolean.valueOf(post));
			data.put("condition_index", Integer.valueOf(i));
			// condition_index tells handlers which condition is about to run; a handler that sets
			// return_value to "null" pauses the evaluation.
			throwHook("compassEvaluateConditions", data);
			if ("null".equals(data.get("return_value"))) return null;
			boolean holds = expressionEvaluator.expressionResolver.evaluateExpression(cond, null);
			// The "then" actions run when the condition holds, else the "else" actions, in order;
			// the first skip or found goto ends the evaluation.
			for (String action : splitActions(conditions[i].getAttribute(holds ? "then" : "else", ""))) {
				if (action.equals("skip") || action.equals("__skip")) {
					// A skip in a postcondition is ignored.
					if (!post) return "skip";
				} else if (Script.isMacro(action, "goto")) {
					jumpItem = getItemByReference(Script.getFirstParameter(action));
					if (jumpItem != null) return "goto";
					// A goto whose target is missing is reported, and the remaining actions still
					// run.
					ErrorReporter.reportSurveyLogicProblem("Condition target not found: " + action + " in " + item.itemId);
				} else {
					HashMap<String, Object> action_data = new HashMap<String, Object>();
					action_data.put("action", action);
					action_data.put("survey_instance", this);
					action_data.put("is_postcondition", Boolean.valueOf(post));
					throwHook("compassRunConditionAction", action_data);
					// A handler that sets return_action to "continue" handles the action itself;
					// otherwise the section invokes it with a single "__" prefix.
					if (!"continue".equals(action_data.get("return_action"))) {
						section().invokeInternal(action.startsWith("__") ? action : "__" + action, null);
					}
					// The action ended the survey or changed the active frame, so the remaining
					// actions and conditions are dropped.
					if (!surveyRunning || getActiveQuestion() != active) return "abort";
				}
			}
		}
		// Every condition ran and none skipped, jumped or aborted.
		return "";
	}

	/** The non-empty actions of "a;b(x;y);c". */
	static List<String> splitActions(String s) {
		List<String> actions = Script.split(s, ';');
		actions.removeIf(a -> a.length() == 0);
		return actions;
	}

	// ---- items and references

	/** An item id, alias or object id (or a $variable holding one) to the item id; unknown refs come back as they are. */
	public String resolveItemReference(String ref) {
		if (ref == null) return null;
		// Quotes are removed first; a reference starting with "$" is resolved as an expression to
		// the name it holds.
		String r = Script.unquoteString(ref.trim());
		if (r.startsWith("$")) {
			String v = expressionEvaluator.resolveFunctionString(r, true);
			if (v != null) r = Script.unquoteString(v.trim());
		}
		CompassSurveyItem root = surveyObject.surveyItemsRoot;
		// The three lookups are tried in order, and the first hit wins.
		CompassSurveyItem item = root.find(r, 0);
		if (item == null) item = root.find(r, 1);
		if (item == null) item = root.find(r, 2);
		return item != null ? item.itemId : r;
	}

	public String getInvokeTarget(CompassSurveyItem item) {
		return item == null ? null : item.objectId;
	}

	public LoopState getLastLoopState(String folder_item_id) {
		// During navigation the position being evaluated comes first, then the frames from the
		// active one down.
		LoopState ls = findLoop(navLoop, folder_item_id);
		for (int i = getQuestionStackStartSearchPos(); ls == null && i >= 0; i--) {
			ls = findLoop(questionStack.get(i).loopState, folder_item_id);
		}
		return ls;
	}

	private static LoopState findLoop(LoopState ls, String folder_item_id) {
		for (; ls != null; ls = ls.parent) {
			// Walks outward through enclosing loops until the folder matches.
			if (ls.folder.itemId.equals(folder_item_id)) return ls;
		}
		return null;
	}

	public DateInput getDateInputForContentObject(ContentObject co) {
		return getInput(co, DateInput.class);
	}

	public TextInput getTextInputForContentObject(ContentObject co) {
		return getInput(co, TextInput.class);
	}

	private static <T> T getInput(ContentObject co, Class<T> c) {
		// The object itself, or else the first matching field of a Form; null when neither
		// matches.
		if (c.isInstance(co)) return c.cast(co);
		if (co instanceof Form && ((Form) co).fields != null) {
			for (ContentObject f : ((Form) co).fields) {
				if (c.isInstance(f)) return c.cast(f);
			}
		}
		return null;
	}

	public Menu findPreviousMenuOnQuestionstack() {
		for (int i = getQuestionStackStartSearchPos(); i >= 0; i--) {
			// The nearest frame, from the active one down, whose object in the section is a Menu.
			ContentObject co = section().getObject(getInvokeTarget(questionStack.get(i).surveyItem));
			if (co instanceof Menu) return (Menu) co;
		}
		return null;
	}

	// ---- answers and variables

	/** The newest answer with this id from the active frame down; a reset answer reads as null. */
	public AnswerPacket getAnswer(String answer_id) {
		AnswerPacket ap = null;
		// Frames from the active one down, then baseAnswers, then a synthesized loop value.
		// Example: "colors_loop_value" with no stored answer, while the loop of folder "colors" is
		// at value "red", gives a cvar packet with value "red".
		for (int i = getQuestionStackStartSearchPos(); ap == null && i >= 0; i--) {
			ap = questionStack.get(i).getAnswer(answer_id);
		}
		if (ap == null) ap = baseAnswers.getAnswerPacket(answer_id);
		if (ap == null && answer_id != null && answer_id.endsWith(LOOP_VALUE_SUFFIX)) {
			LoopState ls = getLastLoopState(answer_id.substring(0, answer_id.length() - LOOP_VALUE_SUFFIX.length()));
			if (ls != null) ap = new AnswerPacket(VARIABLE_SECTION, answer_id, ls.getValue());
		}
		return isResetAnswerPacket(ap) ? null : ap;
	}

	public static boolean isResetAnswerPacket(AnswerPacket ap) {
		return ap != null && RESET_ANSWER.equals(ap.inputAnswer);
	}

	/** Stored under the active question's answer id; variables set "clear on answer" in this frame are dropped. */
	public void setActiveQuestionMainAnswer(AnswerPacket ap) {
		QuestionInstance qi = getActiveQuestion();
		if (qi == null || ap == null) return;
		// The id is overwritten with the frame's, which carries the loop prefix inside loops.
		ap.answerId = qi.mainAnswerId;
		setAnswerSection(ap);
		// Variables marked clear-on-answer are removed before the answer is stored, and the list
		// is emptied, so each mark applies to one answer.
		for (String id : qi.clearOnAnswer) {
			qi.answerList.removeAnswerPacket(id);
		}
		qi.clearOnAnswer.clear();
		qi.answerList.setAnswerPacket(ap);
	}

	/** Screens answer in their own section; a survey's answers belong to its answer section. */
	private void setAnswerSection(AnswerPacket ap) {
		ap.answerSection = surveyObject.getAnswerSectionId();
		// Nested packets get the same section; null entries are skipped.
		for (int i = 0; ap.ansPackets != null && i < ap.ansPackets.length; i++) {
			if (ap.ansPackets[i] != null) setAnswerSection(ap.ansPackets[i]);
		}
	}

	public void setActiveQuestionSubAnswer(AnswerPacket ap) {
		// Without an active frame the sub-answer goes to baseAnswers.
		QuestionInstance qi = getActiveQuestion();
		(qi == null ? baseAnswers : qi.answerList).setAnswerPacket(ap);
	}

	public void setVariable(String name, String value, boolean clear_on_answer) {
		setVariable(getActiveQuestion(), name, value, clear_on_answer);
	}

	private void setVariable(QuestionInstance qi, String name, String value, boolean clear_on_answer) {
		AnswerPacket ap = new AnswerPacket(VARIABLE_SECTION, name, value);
		// Without a frame the value goes to baseAnswers and clear_on_answer has no effect.
		if (qi == null) {
			baseAnswers.setAnswerPacket(ap);
			return;
		}
		qi.answerList.setAnswerPacket(ap);
		// A name is listed once however often it is set.
		if (clear_on_answer && !qi.clearOnAnswer.contains(name)) qi.clearOnAnswer.add(name);
	}

	// ---- menu states: variable "<menu>.<item>" = state, variable "<menu>" = "<menu>.<item>.<state>" (last set)

	public String getMenuStateFromAnswer(String menu_id, String item_id, boolean clear_on_answer) {
		AnswerPacket ap = getAnswer(menu_id + "." + item_id);
		// Empty when no state is set or the state was reset.
		return ap == null ? "" : ap.getValueString();
	}

	public void setMenuState(String menu_id, String item_id, String state_id, boolean clear_on_answer) {
		// kept in the menu's own frame, so that going back to the menu keeps the states
		QuestionInstance qi = getActiveQuestion();
		// The menu question's nearest frame from the active one down; if there is none, the active
		// frame, or baseAnswers when none is active.
		for (int i = getQuestionStackStartSearchPos(); i >= 0; i--) {
			if (questionStack.get(i).surveyItem.itemId.equals(menu_id)) {
				qi = questionStack.get(i);
				break;
			}
		}
		setVariable(qi, menu_id + "." + item_id, state_id, clear_on_answer);
		// Example: menu "m", item "i2", state "on" set m.i2 = "on" and m = "m.i2.on".
		setVariable(qi, menu_id, menu_id + "." + item_id + "." + state_id, clear_on_answer);
	}

	public void setAllMenuStates(String menu_id, String state_id, boolean clear_on_answer) {
		ReactorSection section = section();
		CompassSurveyItem item = surveyObject.surveyItemsRoot.findQuestion(menu_id);
		// The object of the menu question, or the object with id menu_id; failing a Menu, the
		// first section menu whose ls-menu-id equals menu_id.
		ContentObject co = section.getObject(item != null ? item.objectId : menu_id);
		for (ContentObject o : section.getObjects(ContentObject.TYPE_MENU)) {
			if (!(co instanceof Menu) && menu_id.equals(o.getProperty("ls-menu-id"))) co = o;
		}
		if (!(co instanceof Menu)) {
			ErrorReporter.reportSurveyLogicProblem("setallmenustates: menu not found: " + menu_id);
			return;
		}
		for (TargetedMenuItem tmi : ((Menu) co).menuItems) {
			ContentObject mi = section.getObject(tmi.itemId);
			String ls_item_id = mi == null ? null : mi.getProperty("ls-item-id");
			// Only items with an ls-item-id property get a state.
			if (ls_item_id != null) setMenuState(menu_id, ls_item_id, state_id, clear_on_answer);
		}
	}

	// ---- whole survey

	/** Composite (type 37) of the newest answers of the frames up to the active one, plus what hook handlers add. */
	public AnswerPacket getSurveyAnswerPacket() {
		AnswerList answers = new AnswerList();
		// baseAnswers first, then frames 0 up to the active one; frames after it, left by going
		// back, are not included.
		for (AnswerPacket ap : baseAnswers.answerPackets) {
			answers.setAnswerPacket(ap);
		}
		for (int i = 0; i <= getQuestionStackStartSearchPos(); i++) {
			for (AnswerPacket ap : questionStack.get(i).answerList.answerPackets) {
				answers.setAnswerPacket(ap);
			}
		}
		// Removes from the end so the indexes still to visit stay valid.
		for (int i = answers.answerPackets.size() - 1; i >= 0; i--) {
			if (isResetAnswerPacket(answers.answerPackets.get(i))) answers.answerPackets.remove(i);
		}
		// Added after the reset filter, so it is always present.
		answers.setAnswerPacket(new AnswerPacket("meta", "entry_type", entryType));
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("survey_instance", this);
		data.put("answers", answers);
		// Handlers may change the answers list before the composite is built from it.
		throwHook("compassGetSurveyAnswerPacket", data);
		return new AnswerPacket(surveyObject.getAnswerSectionId(), surveyObject.getSurveyId(), answers.answerPackets.toArray(new AnswerPacket[0]));
	}

	public void resetSurvey(ReactorSection section) {
		reactorSection = section;
		// The old checkpoint is deleted before the restart.
		invalidateCheckpoint();
		QuestionInstance qi = startSurvey();
		// Shows the first question, if any, through the handler with "next".
		if (qi != null) surveyHandler.invokeSurveyItem(this, qi, "next");
	}

	public void dumpSurveyStatus() {
		StringBuilder sb = new StringBuilder("Survey " + surveyObject.getSurveyId() + ":");
		for (int i = 0; i < questionStack.size(); i++) {
			AnswerPacket ap = questionStack.get(i).getMainAnswer();
			// "*" marks the active frame; "-" means the frame has no main answer.
			sb.append(i == activeIndex ? " *" : " ").append(questionStack.get(i).itemId).append('=').append(ap == null ? "-" : ap.getValueString());
		}
		Console.println(sb.toString());
	}

	// ---- checkpoints: checkpoint_<survey id>.json in the LC folder

	static File getCheckpointFile(String survey_id) {
		// The id is URL-encoded into the file name; listCheckpoints decodes it.
		return new File(LumiCompassLibPlugin.createLCFolder(), CHECKPOINT_PREFIX + URLEncoder.encode(survey_id, StandardCharsets.UTF_8) + ".json");
	}

	public void checkpoint() {
		try {
			JSONObject o = new JSONObject();
			o.put("start_time", surveyStartTime);
			o.put("active", activeIndex);
			// -1 when nothing is showing or the shown frame is not on the stack.
			o.put("showing", questionStack.indexOf(currentlyShowing));
			o.put("base", baseAnswers.toJSON());
			JSONArray stack = new JSONArray();
			for (QuestionInstance qi : questionStack) {
				JSONObject f = new JSONObject();
				f.put("item", qi.surveyItem.itemId);
				// A loop state is stored only for frames inside a loop.
				if (qi.loopState != null) f.put("loop", qi.loopState.toJSON());
				f.put("answers", qi.answerList.toJSON());
				f.put("clear", new JSONArray(qi.clearOnAnswer));
				stack.put(f);
			}
			o.put("stack", stack);
			// Overwrites any earlier checkpoint of the same survey.
			FileOutputStream out = new FileOutputStream(getCheckpointFile(surveyObject.getSurveyId()));
			out.write(o.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Console.println("Could not save checkpoint of " + surveyObject.getSurveyId(), e);
		}
	}

	public void invalidateCheckpoint() {
		getCheckpointFile(surveyObject.getSurveyId()).delete();
	}

	/** The instance saved by checkpoint(), or null when there is none (or it no longer fits the survey). */
	public static SurveyInstance resume(CompassSurveyObject so, ReactorSection section, SurveyHandler handler) {
		File file = getCheckpointFile(so.getSurveyId());
		if (!file.exists()) return null;
		try {
			JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			SurveyInstance si = new SurveyInstance(so, section, handler);
			CompassSurveyItem root = so.surveyItemsRoot;
			si.surveyStartTime = o.getLong("start_time");
			si.baseAnswers = AnswerList.fromJSON(o.optJSONArray("base"));
			JSONArray stack = o.getJSONArray("stack");
			for (int i = 0; i < stack.length(); i++) {
				JSONObject f = stack.getJSONObject(i);
				CompassSurveyItem item = root.findQuestion(f.getString("item"));
				// A stored item that is no longer a question throws, so the catch below deletes
				// the checkpoint.
				if (item == null || item.isFolder) throw new JSONException("No question " + f.getString("item"));
				QuestionInstance qi = new QuestionInstance(item, LoopState.fromJSON(f.optJSONObject("loop"), root));
				qi.answerList = AnswerList.fromJSON(f.optJSONArray("answers"));
				JSONArray clear = f.optJSONArray("clear");
				for (int j = 0; clear != null && j < clear.length(); j++) {
					qi.clearOnAnswer.add(clear.getString(j));
				}
				si.questionStack.add(qi);
			}
			// Clamped to the restored stack; an empty stack gives -1, and the check below then
			// returns null.
			si.activeIndex = Math.min(o.getInt("active"), si.questionStack.size() - 1);
			int showing = o.optInt("showing", -1);
			// An out-of-range index leaves nothing marked as showing.
			si.currentlyShowing = showing >= 0 && showing < si.questionStack.size() ? si.questionStack.get(showing) : null;
			if (si.getActiveQuestion() == null) return null;
			si.surveyRunning = true;
			return si;
		} catch (Exception e) {
			Console.println("Could not resume survey " + so.getSurveyId(), e);
			// A checkpoint that cannot be restored is deleted, so it is not tried again.
			file.delete();
			return null;
		}
	}

	/** Survey ids that have a checkpoint. */
	public static List<String> listCheckpoints() {
		List<String> ids = new ArrayList<String>();
		String[] names = LumiCompassLibPlugin.createLCFolder().list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith(CHECKPOINT_PREFIX) && names[i].endsWith(".json")) {
				// Removes the prefix and the 5 characters of ".json", then decodes the id.
				ids.add(URLDecoder.decode(names[i].substring(CHECKPOINT_PREFIX.length(), names[i].length() - 5), StandardCharsets.UTF_8));
			}
		}
		return ids;
	}
}
