package com.dorvovik.survey;

/**
 * Evaluates the old "postcondition*" property expressions, with the syntax of ExpressionResolver.
 */
public class ExpressionEvaluator {
	public static boolean evaluateAndOrExpression(String expr, SurveyInstance si) {
		return si.expressionEvaluator.expressionResolver.evaluateExpression(expr, null);
	}
}
