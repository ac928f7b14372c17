/*
 * Prints survey logic problems to the console with a fixed prefix.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;

public class ErrorReporter {
	public static void reportSurveyLogicProblem(String message) {
		Console.println("Survey logic problem: " + message);
	}
}
