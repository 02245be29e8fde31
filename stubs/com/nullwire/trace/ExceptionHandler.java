/*
 * Stand-in for the crash-report library's ExceptionHandler, which no registry here serves.
 * It keeps the crash reports on the device only: the report server can't be had, so nothing is
 * sent to the given URL.
 */
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class ExceptionHandler {

	private static final String TAG = "ExceptionHandler";

	private static boolean sRegistered = false;

	/**
	 * Once a process, puts in an uncaught-exception handler that writes the stack trace to a
	 * file in the app's files folder and then hands the exception on to the handler that was
	 * there before.
	 */
	public static synchronized boolean register(Context context, String url) {
		if (sRegistered) {
			return false;
		}
		final File dir = context.getFilesDir();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				File file = new File(dir, System.currentTimeMillis() + ".stacktrace");
				try {
					PrintWriter out = new PrintWriter(new FileWriter(file));
					e.printStackTrace(out);
					out.close();
				} catch (Exception ignore) {
					Log.w(TAG, "Could not write " + file);
				}
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
		sRegistered = true;
		return true;
	}
}
