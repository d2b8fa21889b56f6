/*
 * Static helpers for arrays: reflective comparison and copying that also work on primitive arrays,
 * conversion from any Iterable to a typed or primitive array, flattening of mixed arguments into
 * one array, and repetition. The conversions that take an Iterable copy it into a list through
 * ListUtil.toList when it is not already a Collection, then size the result from it. The typed toX
 * and join helpers all end in toArray. Null input returns null from the conversions.
 */
package com.melrivex.common.basic.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 数组工具类
 */
public class ArrayUtil {
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * 检查两个数组内容是否相同
	 */
	public static boolean equals(Object a, Object b) {
		// Any non-null argument that is not an array gives false, even when both are the same
		// object.
		if ((a != null && !a.getClass().isArray()) || (b != null && !b.getClass().isArray())) {
			return false;
		}
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (Array.getLength(a) != Array.getLength(b))
			return false;
		for (int i = 0, n = Array.getLength(a); i < n; i++) {
			Object c = Array.get(a, i);
			Object d = Array.get(b, i);
			// Elements are boxed by Array.get and compared with equals, so int[]{1} equals
			// Integer[]{1}, int[]{1} does not equal long[]{1}, and nested arrays match only by
			// reference.
			if (c == null && d != null || c != null && !c.equals(d)) {
				return false;
			}
		}
		return true;
	}

	public static <T> boolean contains(T[] array, T item) {
		for (T value : array) {
			// A null item matches null elements; the array itself must not be null.
			if (item == value || (item != null && item.equals(value))) {
				return true;
			}
		}
		return false;
	}

	public static String[] removeEmptyElements(String[] array) {
		List<String> list = new ArrayList<String>(array.length);
		for (String element : array) {
			if (!StringUtil.isEmpty(element)) {
				list.add(element);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Class<T> elementClass, Iterable<T> elements) {
		// A null input returns null, while an empty one returns a zero-length array.
		if (elements == null) {
			return null;
		}
		if (!(elements instanceof Collection)) {
			elements = ListUtil.toList(elements);
		}
		Collection<T> collection = (Collection<T>) elements;
		// The array is created with elementClass as its component type, so an element of another
		// type makes collection.toArray throw ArrayStoreException.
		T[] array = (T[]) Array.newInstance(elementClass, collection.size());
		return collection.toArray(array);
	}
	
	public static int[] toIntArray(Iterable<Integer> elements) {
		if (elements == null) {
			return null;
		}
		if (!(elements instanceof Collection)) {
			elements = ListUtil.toList(elements);
		}
		Collection<Integer> collection = (Collection<Integer>) elements;
		int[] array = new int[collection.size()];
		int i = -1;
		// Unboxing a null element throws NullPointerException; the same holds in the double, long
		// and boolean versions below.
		for (int element : collection) {
			array[++i] = element;
		}
		return array;
	}
	
	public static double[] toDoubleArray(Iterable<Double> elements) {
		if (elements == null) {
			return null;
		}
		if (!(elements instanceof Collection)) {
			elements = ListUtil.toList(elements);
		}
		Collection<Double> collection = (Collection<Double>) elements;
		double[] array = new double[collection.size()];
		int i = -1;
		for (double element : collection) {
			array[++i] = element;
		}
		return array;
	}
	
	public static long[] toLongArray(Iterable<Long> elements) {
		if (elements == null) {
			return null;
		}
		if (!(elements instanceof Collection)) {
			elements = ListUtil.toList(elements);
		}
		Collection<Long> collection = (Collection<Long>) elements;
		long[] array = new long[collection.size()];
		int i = -1;
		for (long element : collection) {
			array[++i] = element;
		}
		return array;
	}
	
	public static boolean[] toBooleanArray(Iterable<Boolean> elements) {
		if (elements == null) {
			return null;
		}
		if (!(elements instanceof Collection)) {
			elements = ListUtil.toList(elements);
		}
		Collection<Boolean> collection = (Collection<Boolean>) elements;
		boolean[] array = new boolean[collection.size()];
		int i = -1;
		for (boolean element : collection) {
			array[++i] = element;
		}
		return array;
	}

	public static String[] toStringArray(Iterable<String> elements) {
		return toArray(String.class, elements);
	}

	public static UUID[] toUuidArray(Iterable<UUID> elements) {
		return toArray(UUID.class, elements);
	}

	@SuppressWarnings("unchecked")
	public static Object[] toObjectArray(Iterable<?> elements) {
		return toArray(Object.class, (Iterable<Object>) elements);
	}
	
	public static Date[] toDateArray(Iterable<Date> elements) {
		return toArray(Date.class, elements);
	}

	public static Object[] join(Object... args) {
		return join(Object.class, args);
	}
	
	/**
	 * Arrays are concatenated in argument order through a boxed list; a null argument throws
	 * NullPointerException.
	 */
	public static byte[] join(byte[]... args) {
		List<Byte> list = new ArrayList<Byte>();
		for (byte[] arg : args) {
			for (byte b : arg) {
				list.add(b);
			}
		}
		byte[] bytes = new byte[list.size()];
		for (int i = bytes.length - 1; i >= 0; i--) {
			bytes[i] = list.get(i);
		}
		return bytes;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] join(Class<T> elementClass, Object... args) {
		List<T> list = new ArrayList<T>();
		for (Object arg : args) {
			// A null argument adds one null element instead of being skipped.
			if (arg == null) {
				list.add(null);
			} else if (arg instanceof Iterable) {
				for (Object item : (Iterable<?>) arg) {
					list.add((T) item);
				}
			} else if (arg.getClass().isArray()) {
				for (int i = 0, n = Array.getLength(arg); i < n; i++) {
					list.add((T) Array.get(arg, i));
				}
			} else {
				list.add((T) arg);
			}
		}
		return toArray(elementClass, list);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] repeat(Class<T> elementClass, int count, T... items) {
		// The items are repeated count times in order: count 2 with (x, y) gives [x, y, x, y];
		// count 0 gives an empty array and a negative count throws NegativeArraySizeException.
		T[] array = (T[]) Array.newInstance(elementClass, count * items.length);
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < items.length; j++) {
				array[i * items.length + j] = items[j];
			}
		}
		return array;
	}

	@Deprecated
	public static String toHexString(byte[] bytes) {
		return NumberUtil.bytesToHex(bytes);
	}

	public static void copy(Object src, Object dest, int srcStartIndex, int srcEndIndex, int destStartIndex) {
		// Copies src[srcStartIndex, srcEndIndex) into dest starting at destStartIndex, one element
		// at a time through reflection. Nothing is range-checked first, so elements before an
		// out-of-range index are already copied when the exception is thrown.
		for (int i = 0, n = srcEndIndex - srcStartIndex; i < n; i++) {
			Array.set(dest, destStartIndex + i, Array.get(src, srcStartIndex + i));
		}
	}

	public static void copy(Object src, Object dest, int destStartIndex) {
		// Copies all of src, so dest needs at least destStartIndex plus src's length slots.
		for (int i = 0, n = Array.getLength(src); i < n; i++) {
			Array.set(dest, destStartIndex + i, Array.get(src, i));
		}
	}

	// TEST
	public static void main(String[] args) {
		// Prints the hex form of a few bytes, negative values included.
		byte[] bytes = new byte[] { 1, 0x17, -5, -70 };
		System.out.println(toHexString(bytes));
	}
}
