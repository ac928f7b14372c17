/*
 * Tests the survey expression evaluator against survey s1 loaded from the stub XML. setUp
 * registers a plugin that answers the compassResolveFunction hook for probe calls and records each
 * call, so tests can see which operands were resolved. It then starts the survey, answers the
 * active question with choice 2 and sets variable n to 10. is and value pass expressions to the
 * evaluator's resolver for a boolean or a value.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.drabevan.lc.LumiCompassLibPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {
	private List<String> calls = new ArrayList<String>(); // functions asked of the hook
	private SurveyInstance si;

	@Before
	public void setUp() throws Exception {
		ReactorController c = Re4ctorApplication.currentApp.getController();
		c.registerPlugin(new Re4ctorPlugin() {
			public void handleHook(String name, Map<String, Object> data) {
				String f = (String) data.get("function");
				// Only calls that are exactly the probe function are handled; other hooks and
				// functions are left alone for the evaluator.
				if (name.equals("compassResolveFunction") && SurveyExpressionEvaluator.isFunction(f, "probe")) {
					calls.add(f);
					// probe(x) resolves to its first parameter, so probe(7) has the value 7.
					data.put("value", si.expressionEvaluator.new OperandValue(Script.getFirstParameter(f)));
				}
			}
		});
		ReactorSection section = new ReactorSection(c, BinaryXmlElement.parse(new String(Files.readAllBytes(Paths.get("stubs/data/surveys/s1.xml")), "UTF-8")));
		si = new SurveyInstance((CompassSurveyObject) section.getObject("obj_s1"), section, LumiCompassLibPlugin.getSurveyHandler());
		si.startSurvey();
		si.setActiveQuestionMainAnswer(new AnswerPacket(AnswerPacket.TYPE_CHOICE, null, null, 2)); // q_mood
		si.setVariable("n", "10", false);
	}

	private boolean is(String expr) {
		return si.expressionEvaluator.expressionResolver.evaluateExpression(expr, null);
	}

	private String value(String expr) {
		return si.expressionEvaluator.expressionResolver.resolveValue(expr);
	}

	@Test
	public void andBindsTighterThanOrNotTighterThanAndAndSkippedSidesAreNotResolved() {
		// "and" binds before "or": 1 or (0 and 0) is true, while left-to-right reading would give
		// false.
		assertTrue(is("1 or 0 and 0"));
		// "not" binds before "and": (not 0) and 0 is false.
		assertFalse(is("not 0 and 0"));
		assertTrue(is("not $q_mood == 3"));
		assertFalse(is("probe(0) && probe(1)"));
		assertTrue(is("probe(1) or (probe(2) and probe(3))"));
		assertTrue(is("0 || probe(4)"));
		// Traced: probe(0) is false, so probe(1) after && is skipped; probe(1) is true, so the
		// bracketed or-side is skipped; 0 is false, so probe(4) is asked.
		assertEquals("[probe(0), probe(1), probe(4)]", calls.toString());
	}

	@Test
	public void comparisonsArithmeticReferencesAndFunctions() {
		// Quoted digits compare as numbers, since '10' > '9' holds, while letters compare as text.
		assertTrue(is("'10' > '9'") && is("$n > 9"));
		assertTrue(is("'b' > 'a'"));
		assertEquals("it's and b", value("\"it's\" + ' and b'"));
		// A bare question id refers to its answer, and an unknown bare word equals its own text,
		// yet on its own it is false.
		assertTrue(is("q_mood = 2") && is("nosuch == 'nosuch'"));
		assertFalse(is("nosuch"));
		assertEquals("14", value("2 + 3 * 4"));
		assertEquals("20", value("(2 + 3) * 4"));
		// Subtraction groups from the left: (7 - 2) - 1 = 4.
		assertEquals("4", value("7 - 2 - 1"));
		// Division keeps the fraction: 10 / 4 gives "2.5".
		assertEquals("2.5", value("10 / 4"));
		// 10 + -1 + 2 = 11, with the unary minus and the answer to q_mood.
		assertEquals("11", value("$n + -1 + q_mood"));
		// Text plus a number concatenates.
		assertEquals("a1", value("'a' + 1"));
		// Division by zero and an unknown variable both give null rather than a value.
		assertNull(value("1 / 0"));
		assertNull(value("$nosuch + 1"));
		assertFalse(is("1 +"));
		// An incomplete expression is false, while a blank one is true.
		assertTrue(is(" "));
		assertEquals("8", value("probe(7) + 1"));
		// An unknown function gives null, and its $ form is false as a condition.
		assertNull(value("nobody(1)"));
		assertFalse(is("$nobody(1)"));
	}

	@Test
	public void functionNamesMatchExactly() {
		// A parenthesis inside a quoted parameter does not end the call, and both "$" and "__"
		// prefixes are accepted.
		assertTrue(SurveyExpressionEvaluator.isFunction("$dblookup(a,'b)')", "dblookup"));
		assertTrue(SurveyExpressionEvaluator.isFunction("__dblookup(a)", "dblookup"));
		assertFalse(SurveyExpressionEvaluator.isFunction("offlinedblookupexists(a)", "dblookup"));
		assertFalse(SurveyExpressionEvaluator.isFunction("dblookupexists(a)", "dblookup"));
		// Two calls joined by an operator, or the bare name without parentheses, are not a single
		// call.
		assertFalse(SurveyExpressionEvaluator.isFunction("dblookup(a)+dblookup(b)", "dblookup"));
		assertFalse(SurveyExpressionEvaluator.isFunction("dblookup", "dblookup"));
	}
}
