/*
 * Records an uncaught exception before the process dies. init installs the single instance as the
 * JVM-wide default handler and remembers the handler that was there before. On a crash, the report
 * goes to the log and is appended to a file. Control then passes to the remembered handler, or the
 * process is killed. init must run before a crash for the context and the previous handler to be
 * known.
 */
package com.galnovex.u8.ece.utu.base.crash;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.galnovex.u8.ece.utu.common.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 未捕获异常处理：记录异常信息后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping re-registration on a second init keeps defaultHandler from pointing at this
		// object, which would make uncaughtException call itself forever.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while saving is swallowed so the previous handler, or the kill, still runs.
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable e) {
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// With no previous handler, the process is ended here so it does not linger after the
			// crash.
			Process.killProcess(Process.myPid());
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		printWriter.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
				+ " thread: " + thread.getName());
		printWriter.println("device: " + Build.MANUFACTURER + " " + Build.MODEL
				+ " sdk: " + Build.VERSION.SDK_INT);
		ex.printStackTrace(printWriter);
		printWriter.close();
		String info = writer.toString();
		Log.e(TAG, info);

		if (context != null) {
			FileWriter fileWriter = null;
			try {
				// Append mode keeps earlier reports. Without a context, only the log entry is
				// written.
				fileWriter = new FileWriter(new File(context.getFilesDir(), "crash.log"), true);
				fileWriter.write(info);
				fileWriter.write("\n");
			} catch (Exception e) {
			} finally {
				if (fileWriter != null) {
					try {
						fileWriter.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
