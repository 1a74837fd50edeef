/*
 * Stand-in for the Android Support Library class android.support.v4.util.ArraySet.
 * The support library is not served to this build: only com.google.android:support-v4:r7 (2012) is,
 * which lacks this class and would clash with these stand-ins. The project only creates the set and
 * calls add, remove, contains and isEmpty, so a java.util set does the work (android.util.ArraySet is
 * final and starts at API 23).
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {

	public ArraySet() {
		super();
	}
}
