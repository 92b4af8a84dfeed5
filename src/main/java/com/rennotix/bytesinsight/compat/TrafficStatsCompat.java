/*
 * Returns per-UID received and sent byte counts, using TrafficStats below Android 4.3 and the
 * /proc/uid_stat tcp files from then on.
 */
package com.rennotix.bytesinsight.compat;

import android.net.TrafficStats;
import android.os.Build;

import java.io.FileReader;
import java.io.IOException;

public class TrafficStatsCompat {

	public static long getUidRxBytes(final int uid) {
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? TrafficStats.getUidRxBytes(uid) : readStatsFromProcFs(uid, "tcp_rcv");
	}

	public static long getUidTxBytes(final int uid) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? TrafficStats.getUidTxBytes(uid) : readStatsFromProcFs(uid, "tcp_snd");
	}

	/** Reads a per-UID counter from /proc/uid_stat, returning -1 if it is unavailable or unparsable. */
	private static long readStatsFromProcFs(final int uid, final String file) {
		FileReader reader = null;
		// A single read of at most 16 chars is taken as the whole value; for example, "12345\n"
		// reads 6 chars, the newline is dropped and 12345 is returned.
		final char[] buf = new char[16];
		try {
			reader = new FileReader("/proc/uid_stat/" + uid + "/" +file);
			int length = reader.read(buf);
			if (length > 0 && buf[length-1] == '\n') length--;
			if (length > 0) return Long.valueOf(new String(buf, 0, length));
		} catch (final IOException ignored) {
		} catch (final NumberFormatException ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException ignored) {}
			}
		}
		// Reached when the read fails, the text is not a number, or the file is empty and read
		// returns -1.
		return -1;
	}
}
