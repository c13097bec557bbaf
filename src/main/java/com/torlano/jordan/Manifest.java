package com.torlano.jordan;

/** Fake class to define Manifest permission constant */
public final class Manifest {
	/**
	 * Nested class name is lowercase so references read as Manifest.permission.C2D_MESSAGE.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.torlano.jordan.permission.C2D_MESSAGE";
	}
}
