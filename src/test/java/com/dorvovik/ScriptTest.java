/*
 * Checks the script helpers that split a macro call into its name and parameters, and a section's
 * text compilation and style lookups. The first test passes strings straight to static Script
 * methods. The second registers a plugin that resolves some text variables and builds a section
 * from inline XML with three style classes. It then checks that lookups fall through to a later
 * class, to the default class, or to the caller's default value.
 */
package com.dorvovik;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.widget.TextView;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.TextProperties;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

	@Test
	public void macroNamesAndParametersKeepNestedBracketsAndQuotes() {
		// Commas inside nested brackets, parentheses and quotes do not split a parameter, so
		// "'c,d'" and "\"e)f\"" stay whole, while spaces around the call and around each parameter
		// are trimmed.
		String t = " __a(__b(x,y), 'c,d' ,[1,2],\"e)f\") ";
		assertEquals("a", Script.getMacroName(t));
		assertEquals("[__b(x,y), 'c,d', [1,2], \"e)f\"]", Arrays.toString(Script.getParameters(t)));
		assertEquals("back", Script.getMacroName("__back"));
		assertNull(Script.getMacroName("obj_1"));
		// An unclosed parenthesis means the text is not a macro at all, so the name is null.
		assertNull(Script.getMacroName("__a(x"));
		assertEquals(0, Script.getParameters("__a( )").length);
		// A trailing comma yields an empty last parameter, while blank parentheses yield no
		// parameters.
		assertEquals("[x, ]", Arrays.toString(Script.getParameters("__a(x,)")));
		assertNull(Script.getSecondParameter("__a(x)"));
		assertEquals(5, Script.getIntParameter("__a( 5 ,x)", 0, -1));
		// Parameter 1 is "x", which is not a number, so the default -1 is returned.
		assertEquals(-1, Script.getIntParameter("__a( 5 ,x)", 1, -1));
		assertTrue(Script.isQuoted("\"a\"") && Script.isQuoted("''"));
		assertFalse(Script.isQuoted("'a\"") || Script.isQuoted("'") || Script.isQuoted(null));
		assertEquals("a,b", Script.unquoteString("'a,b'"));
		// A lone quote is too short to be a quoted pair, so it comes back unchanged.
		assertEquals("'", Script.unquoteString("'"));
		assertNull(Script.unquoteString(null));
	}

	@Test
	public void compiledTextAndStylesFallBack() {
		ReactorController c = Re4ctorApplication.currentApp.getController();
		c.registerPlugin(new Re4ctorPlugin() {
			public String getTextVariable(String var, ReactorSection section) {
				// Only "$name" and names beginning "$fn" resolve; null for any other leaves that
				// variable as written in the text.
				return var.equals("$name") || var.startsWith("$fn") ? "<" + var + ">" : null;
			}
		});
		ReactorSection s = new ReactorSection(c, BinaryXmlElement.parse("<section id='t'>"
				+ "<style class='default'><item key='color' value='#ff0000'/></style>"
				+ "<style class='title'><item key='color' value='#00ff00'/><item key='font' value='16 bold'/><item key='bad' value='x'/></style>"
				+ "<style class='big'><item key='font' value='20'/></style></section>"));
		// Traced: "$name" resolves; "$fn(a,(b))" is taken whole with its nested parentheses;
		// "$nope" gets null and stays; "$name_x" is read as one name the plugin rejects; "$5"
		// stays; the unclosed "$fn(a" resolves as "$fn" alone, leaving "(a".
		assertEquals("<$name>. <$fn(a,(b))>! $nope $name_x $5 <$fn>(a",
				s.getCompiledText("$name. $fn(a,(b))! $nope $name_x $5 $fn(a"));

		// Classes are searched in the order listed: "big" has no color, so title's green is used,
		// while for font "big" comes first and gives "20".
		assertEquals("#00ff00", s.getStyleValue("color", "big title"));
		assertEquals("20", s.getStyleValue("font", "big title"));
		// With no classes the default class supplies the color.
		assertEquals("#ff0000", s.getStyleValue("color", null));
		assertEquals("d", s.getStyleString("none", "title", "d"));
		// "#00ff00" parses to the opaque ARGB value 0xff00ff00.
		assertEquals(0xff00ff00, s.getStyleColor("color", "title", 7));
		assertEquals(7, s.getStyleColor("bad", "title", 7));
		TextProperties dflt = new TextProperties();
		// An unparsable font value returns the very default object passed in.
		assertSame(dflt, s.getStyleFont("bad", "title", dflt));
		TextView tv = new TextView(RuntimeEnvironment.getApplication());
		s.getStyleFont("font", "title", dflt).setOnTextView(tv);
		// The "bold" part of "16 bold" selects the bold typeface.
		assertSame(Typeface.DEFAULT_BOLD, tv.getTypeface());
		assertEquals(20f, s.getStyleFont("font", "big", dflt).getPointSize(), 0);
	}
}
