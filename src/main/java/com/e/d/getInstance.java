/*
 * Runs a Blowfish-style Feistel cipher over two 32-bit halves, and forwards a 13-argument call
 * through reflection to a static method named "D". The cipher takes its round keys from right_left
 * and four 256-entry S-box rows from sbox_intbuffer, and writes the two output halves into
 * description. The reflective call caches its Method in the shared map As.compliance, so only the
 * first call pays for the class lookup. Failures reach the caller unwrapped and unchecked.
 */
package com.e.d;

import android.telephony.cdma.CdmaCellLocation;
import android.widget.ExpandableListView;

import com.s.b.As;

import java.lang.reflect.Method;

public class getInstance {

	// Feistel block over the key schedule; the schedule is reversed while running when encrypt is false.
	@SuppressWarnings({ "PMD.UnusedPrivateMethod", "PMD.AvoidFinalLocalVariable" })
	public static void process(final int subkey, int right, final boolean encrypt,
                        final int desc, final int[] right_left, final int[][] sbox_intbuffer, final int[] description) {

		// Reversing the key array lets the same round loop run the key schedule backwards, which
		// undoes an encryption. The rounds use the first desc entries and the whitening step uses
		// the last two, so right_left needs at least desc + 2 entries. With desc 16 and 18 keys,
		// encryption uses keys 0..15 for the rounds and 16 and 17 for whitening, while decryption
		// uses 17..2 and then 1 and 0.
		if (!encrypt) {
			reverse(right_left);
		}

		int x = subkey;
		int y = right;
		int A;

		for (int i = 0; i < desc; ++i) {
			// The unsigned shift by 24 already gives 0..255, so only the lower three bytes need
			// masking to index their 256-entry rows.
			A = x ^ right_left[i];
			x = y
					^ (((sbox_intbuffer[0][A >>> 24] + sbox_intbuffer[1][A >>> 16 & 0xff])
							^ sbox_intbuffer[2][A >>> 8 & 0xff])
							+ sbox_intbuffer[3][A & 0xff]);
			y = A;
		}

		// The output halves are written in swapped order, which cancels the swap made in the last
		// round; description needs at least two slots.
		A = x ^ right_left[right_left.length - 2];
		y ^= right_left[right_left.length - 1];

		// Reversing again restores the caller's key array, so the same array can be reused for
		// later calls.
		if (!encrypt) {
			reverse(right_left);
		}

		description[0] = y;
		description[1] = A;
	}

	/**
	 * Swaps the array in place from both ends; for an odd length the middle element stays where it
	 * is.
	 */
	private static void reverse(final int[] values) {
		for (int i = 0; i < values.length / 2; ++i) {
			final int temp = values[i];
			values[i] = values[values.length - i - 1];
			values[values.length - i - 1] = temp;
		}
	}

	// Looks up the method "D" once, caches it and calls it with all arguments.
	public static int invoke(Object arg0, Object arg1, int arg2, Object arg3, Object arg4, int arg5, Object arg6, Object arg7, int arg8, Object arg9, Object arg10, int arg11, Object arg12) {
		try {
		   try {
		   	Object[] args = new Object[13];
		   	args[12] = arg12;
		   	args[11] = arg11;
		   	args[10] = arg10;
		   	args[9] = arg9;
		   	args[8] = arg8;
		   	args[7] = arg7;
		   	args[6] = arg6;
		   	args[5] = arg5;
		   	args[4] = arg4;
		   	args[3] = arg3;
		   	args[2] = arg2;
		   	args[1] = arg1;
		   	args[0] = arg0;
		   	// A null from the cache triggers a one-time resolution of the target class and method,
		   	// which is then stored under the same key.
		   	Object method = As.compliance.get(892925896);
		   	if (method == null) {
		   		double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
		   		Class targetClass = (Class)As.Connect((char)(64975 - ExpandableListView.getPackedPositionChild(0L)), (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 31826, 18 + (20 + android.os.Process.getThreadPriority(0) >> 6));
		   		Class[] parameterTypes = new Class[13];
		   		parameterTypes[0] = java.lang.Object.class;
		   		parameterTypes[1] = java.lang.Object.class;
		   		parameterTypes[2] = Integer.TYPE;
		   		parameterTypes[3] = java.lang.Object.class;
		   		parameterTypes[4] = java.lang.Object.class;
		   		parameterTypes[5] = Integer.TYPE;
		   		parameterTypes[6] = java.lang.Object.class;
		   		parameterTypes[7] = java.lang.Object.class;
		   		parameterTypes[8] = Integer.TYPE;
		   		parameterTypes[9] = java.lang.Object.class;
		   		parameterTypes[10] = java.lang.Object.class;
		   		parameterTypes[11] = Integer.TYPE;
		   		parameterTypes[12] = java.lang.Object.class;
		   		method = targetClass.getMethod("D", parameterTypes);
		   		As.compliance.put(892925896, method);
		   	}
		   	// The null receiver makes this a static call; the int arguments are boxed into the
		   	// array, and the returned Integer is unboxed.
		   	return (Integer) ((Method) method).invoke(null, args);
		   }
		   catch (Throwable throwable) {
		   	// Reflection wraps whatever the target throws, so the cause is rethrown and the caller
		   	// sees the target's own exception.
		   	Throwable cause = throwable.getCause();
		   	if (cause != null) {
		   		throw cause;
		   	}
		   	throw throwable;
		   }
		}
		catch (Throwable undeclared) {
		   	throw rethrow(undeclared);
		}
	}

	/**
	 * The unchecked cast to T is erased at runtime, so a checked exception escapes without being
	 * declared; the method never returns normally.
	 */
	@SuppressWarnings({"unchecked", "PMD.AvoidThrowingRawExceptionTypes"})
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
			throws T {
		throw (T)throwable;
	}
}
