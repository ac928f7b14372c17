package com.dorvovik.survey;

/**
 * Evaluates the old "postcondition*" property expressions, with the syntax of ExpressionResolver.
 */
public class ExpressionEvaluator {
	public static boolean evaluateAndOrExpression(String expr, SurveyInstance si) {
		SurveyExpressionEvaluator evaluator = si != null && si.expressionEvaluator != null ? si.expressionEvaluator : new SurveyExpressionEvaluator(si);
		return evaluator.expressionResolver.evaluateExpression(expr, null);
	}
}
