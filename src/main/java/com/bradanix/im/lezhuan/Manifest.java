/*
 * Declares the app's custom permission names as string constants in a nested class, so code can
 * refer to them by field.
 */
package com.bradanix.im.lezhuan;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.bradanix.im.lezhuan.permission.C2D_MESSAGE";
		public static final String MESSAGE = "com.bradanix.im.lezhuan.push.permission.MESSAGE";
		public static final String MIPUSH_RECEIVE = "com.bradanix.im.lezhuan.permission.MIPUSH_RECEIVE";
	}
}
