package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.Script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates survey expressions:
 *   or:  a || b, a or b        and: a && b, a and b        not: !a, not a
 *   compare: == (or =) != (or <>) < > <= >= ; numeric when both sides are numbers, else text
 *   arithmetic: + - * / and unary -; "+" joins texts when a side is not a number
 *   operands: numbers, 'text' or "text", ( ... ), $name and name (answer or variable, see
 *   SurveyExpressionEvaluator), $fn(args) and fn(args).
 * A name that resolves to nothing stands for its own text (alone it is false); a $name or
 * function that resolves to nothing is "". Truth: "", "0", "false" and zero are false. && and || skip their right side
 * when the left decides.
 */
public class ExpressionResolver {
	private static final String DATE_TIME = "\\d{4}-\\d{1,2}-\\d{1,2}([ T].*)?";
	private SurveyExpressionEvaluator evaluator;

	public ExpressionResolver(SurveyExpressionEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	/** data (may be null) reaches hook compassResolveFunction as "in_data". Empty = true; an error = false. */
	public boolean evaluateExpression(String expr, HashMap<String, Object> data) {
		if(expr == null || expr.trim().length() == 0) return true;
		try {
			return isTrue(new Parser(expr, data, true).parse());
		} catch (Exception e) {
			Console.println("Could not evaluate expression '"+expr+"': "+e.getMessage());
			return false;
		}
	}

	/** The value of an expression, or null when it cannot be parsed or a reference in it is unresolved. */
	public String resolveValue(String value) {
		return resolve(value, true);
	}

	/** Arithmetic over numbers, $names and functions; s itself when that does not apply. */
	public String resolveArithmeticExpressions(String s) {
		String value = resolve(s, false);
		return value == null ? s : value;
	}

	private String resolve(String s, boolean bare_names) {
		// a date such as 2026-01-01 is a value, not a subtraction
		if(s == null || s.trim().matches(DATE_TIME)) return null;
		try {
			Parser p = new Parser(s, null, bare_names);
			String value = p.parse();
			return p.unresolved ? null : value;
		} catch (Exception e) {
			return null;
		}
	}

	static boolean isTrue(String v) {
		if(v == null) return false;
		v = v.trim();
		Double d = number(v);
		if(d != null) return d.doubleValue() != 0;
		return v.length() > 0 && !v.equalsIgnoreCase("false");
	}

	static Double number(String s) {
		if(s == null || !s.trim().matches("-?(\\d+\\.?\\d*|\\.\\d+)")) return null;
		return Double.valueOf(s.trim());
	}

	static String format(double d) {
		if(d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long)d);
		return String.valueOf(d);
	}

	/** Token types: n number, s text, f function call, r $name, i name, o operator. */
	private class Parser {
		private List<String[]> tokens = new ArrayList<String[]>();
		private int pos;
		private Map<String, Object> data;
		private boolean bareNames;
		private boolean skip;
		private int bareMiss = -1; // index of the last name token that resolved to nothing
		boolean unresolved;

		Parser(String s, Map<String, Object> data, boolean bare_names) {
			this.data = data;
			bareNames = bare_names;
			int i = 0;
			while(i < s.length()) {
				char c = s.charAt(i);
				if(Character.isWhitespace(c)) {
					i++;
				} else if(c == '\'' || c == '"') {
					int end = s.indexOf(c, i + 1);
					if(end < 0) throw new IllegalArgumentException("unclosed quote");
					tokens.add(new String[] {"s", s.substring(i + 1, end)});
					i = end + 1;
				} else if(c == '$' || isWordChar(c)) {
					int start = c == '$' ? i + 1 : i;
					int end = start;
					while(end < s.length() && isWordChar(s.charAt(end))) end++;
					String word = s.substring(start, end);
					int next = end;
					while(next < s.length() && Character.isWhitespace(s.charAt(next))) next++;
					String lower = word.toLowerCase();
					if(c != '$' && (lower.equals("and") || lower.equals("or") || lower.equals("not"))) {
						tokens.add(new String[] {"o", lower.equals("and") ? "&&" : lower.equals("or") ? "||" : "!"});
					} else if(word.length() > 0 && next < s.length() && s.charAt(next) == '(' && !Character.isDigit(word.charAt(0))) {
						int close = Script.closingBracket(s, next);
						if(close < 0) throw new IllegalArgumentException("unclosed bracket");
						tokens.add(new String[] {"f", word + s.substring(next, close + 1)});
						end = close + 1;
					} else if(word.length() == 0) {
						throw new IllegalArgumentException("$ without a name");
					} else {
						tokens.add(new String[] {c == '$' ? "r" : number(word) != null ? "n" : "i", word});
					}
					i = end;
				} else {
					String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
					if(two.equals("&&") || two.equals("||") || two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("<>")) {
						tokens.add(new String[] {"o", two.equals("<>") ? "!=" : two});
						i += 2;
					} else if("<>=!+-*/()".indexOf(c) >= 0) {
						tokens.add(new String[] {"o", c == '=' ? "==" : String.valueOf(c)});
						i++;
					} else {
						throw new IllegalArgumentException("unexpected '"+c+"'");
					}
				}
			}
		}

		private boolean isWordChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '.';
		}

		String parse() {
			String value = or();
			if(pos < tokens.size()) throw new IllegalArgumentException("unexpected '"+tokens.get(pos)[1]+"'");
			return value;
		}

		private boolean accept(String op) {
			if(pos < tokens.size() && tokens.get(pos)[0].equals("o") && tokens.get(pos)[1].equals(op)) {
				pos++;
				return true;
			}
			return false;
		}

		private String or() {
			String left = and();
			while(accept("||")) {
				boolean l = isTrue(left), was_skip = skip;
				skip |= l;
				String right = and();
				skip = was_skip;
				left = l || isTrue(right) ? "1" : "0";
			}
			return left;
		}

		private String and() {
			String left = not();
			while(accept("&&")) {
				boolean l = isTrue(left), was_skip = skip;
				skip |= !l;
				String right = not();
				skip = was_skip;
				left = l && isTrue(right) ? "1" : "0";
			}
			return left;
		}

		private String not() {
			if(accept("!")) return isTrue(not()) ? "0" : "1";
			return compare();
		}

		private String compare() {
			int start = pos;
			String left = sum();
			for(String op : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
				if(accept(op)) {
					String right = sum();
					Double a = number(left), b = number(right);
					int c = a != null && b != null ? a.compareTo(b) : left.compareTo(right);
					boolean r = op.equals("==") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<=") ? c <= 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c > 0;
					return r ? "1" : "0";
				}
			}
			// an unknown name alone is false, not its own text
			return pos == start + 1 && bareMiss == start ? "" : left;
		}

		private String sum() {
			String left = term();
			while(true) {
				if(accept("+")) left = arithmetic(left, '+', term());
				else if(accept("-")) left = arithmetic(left, '-', term());
				else return left;
			}
		}

		private String term() {
			String left = unary();
			while(true) {
				if(accept("*")) left = arithmetic(left, '*', unary());
				else if(accept("/")) left = arithmetic(left, '/', unary());
				else return left;
			}
		}

		private String unary() {
			if(accept("-")) return arithmetic("0", '-', unary());
			return primary();
		}

		private String arithmetic(String left, char op, String right) {
			Double a = number(left), b = number(right);
			if(a == null || b == null || (op == '/' && b.doubleValue() == 0)) {
				if(op == '+') return left + right;
				if(!skip) unresolved = true;
				return "";
			}
			double x = a.doubleValue(), y = b.doubleValue();
			return format(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y);
		}

		private String primary() {
			if(pos >= tokens.size()) throw new IllegalArgumentException("unexpected end");
			String[] t = tokens.get(pos++);
			String type = t[0], text = t[1];
			if(type.equals("o")) {
				if(!text.equals("(")) throw new IllegalArgumentException("unexpected '"+text+"'");
				String value = or();
				if(!accept(")")) throw new IllegalArgumentException("missing ')'");
				return value;
			}
			if(type.equals("n") || type.equals("s")) return text;
			if(skip) return "";
			String value = null;
			if(type.equals("f")) value = evaluator.callFunction(text, data);
			else if(type.equals("r") || bareNames) value = evaluator.getReferenceValue(text);
			if(value != null) return value;
			unresolved = true;
			if(type.equals("i")) bareMiss = pos - 1;
			return type.equals("i") ? text : "";
		}
	}
}
