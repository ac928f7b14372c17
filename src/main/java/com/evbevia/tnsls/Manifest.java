/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.evbevia.tnsls;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.drabevan.lc.permission.C2D_MESSAGE";
	}
}
