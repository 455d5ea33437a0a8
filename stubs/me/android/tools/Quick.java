// Stand-in for the me.android.tools helpers' Quick: short builders for maps and sets, null checks and stream reading.
package me.android.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Quick {
	/** A mutable map of key, value, key, value... in that order. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> map(Object... keyValues) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.put((K) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}

	/** A mutable set of the items. */
	@SafeVarargs
	public static <T> Set<T> set(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}

	/** True when none of the objects is null. */
	public static boolean notNull(Object... objs) {
		for (Object o : objs) {
			if (o == null) {
				return false;
			}
		}
		return true;
	}

	/** Reads the stream to its end as text in the charset, and closes it. */
	public static String readInputSream(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toString(charset);
		} finally {
			in.close();
		}
	}
}
