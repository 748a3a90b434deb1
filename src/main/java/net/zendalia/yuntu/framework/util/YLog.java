/*
 * Wraps android.util.Log so that messages carry the calling file, line and thread, and most
 * methods also append the text to a log file. verbose and debug output only while Constant.debug
 * is set; info, warn and error always log. Each of these reads the caller's location from the
 * stack, builds the text with msgForTextLog or msgForException, writes it to logcat, then, when
 * Utils.externalStorageExist() reports storage, passes it to LogToES. The overloads taking format
 * arguments run String.format first and drop the message if formatting fails.
 */
package net.zendalia.yuntu.framework.util;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

import net.zendalia.yuntu.Constant;

public class YLog {
	public final static String TAG = "yuntu";
	
	public static void verbose(Object obj, String format, Object... args) {
		if(Constant.debug){
			try {
				// A bad format throws IllegalFormatException here, before anything is logged, so
				// the message is lost and only the stack trace is printed.
				String msg = String.format(format, args);
				int lineNumber = getCallerLineNumber();
				String filename = getCallerFilename();
				String msg_local = msgForTextLog(filename,lineNumber,msg);
				Log.v(TAG, msg_local);	
			} catch (IllegalFormatException e) {
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Logs under the TRACE tag only when flag is true; format is logged verbatim, not passed to
	 * String.format.
	 */
	public static void kevinDebug(String tips, boolean flag, String format) {
		if(Constant.debug){
			if (flag) {
				int lineNumber = getCallerLineNumber();
				String filename = getCallerFilename();
				String msg_local = msgForTextLog(filename,lineNumber,format);
				Log.d("TRACE",msg_local);
				if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg_local);
			}
		}
	}
	
	/**
	 * Unlike the other methods this ignores Constant.debug, adds no caller location and writes no
	 * file; it logs "tips : message" under DEV.
	 */
	public static void lwqDebug(String tips,String message){
		String info = tips + " : " + message;
		Log.d("DEV", info);
	}

	/**
	 * Without args the text is not formatted, so a '%' in it is logged literally; verbose output
	 * goes to logcat only, never to the file.
	 */
	public static void verbose(Object obj, String format) {
		if(Constant.debug){
			int lineNumber = getCallerLineNumber();
			String filename = getCallerFilename();
			String msg_local = msgForTextLog(filename,lineNumber,format);
			Log.v(TAG, msg_local);
		}
	}

	public static void debug(Object obj, String format, Object... args) {
		if(Constant.debug){
			try {
				String msg = String.format(format, args);
				int lineNumber = getCallerLineNumber();
				String filename = getCallerFilename();
				String msg_local = msgForTextLog(filename,lineNumber,msg);
				Log.d(TAG, msg_local);
				if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg_local);
			} catch (IllegalFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns format unchanged whether or not debug logging is on, so a call can wrap a string
	 * inline; a null tag falls back to TAG.
	 */
	public static String debug(String TAG_text, String format) {
		if(Constant.debug){
			int lineNumber = getCallerLineNumber();
			String filename = getCallerFilename();
			String msg_local = msgForTextLog(filename,lineNumber,format);
			Log.d(TAG_text != null ? TAG_text : TAG, msg_local);
			if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg_local);
		}
		
		return format;
	}

	/**
	 * The message names the caller's method as well as its file and line, and the stack trace is
	 * logged with it.
	 */
	public static void debug(String tag, Throwable e) {
		if(Constant.debug){
			int lineNumber = getCallerLineNumber();
			String filename = getCallerFilename();
			String methodname = getCallerMethodName();
			String msg = msgForException(methodname ,filename,lineNumber);
			if(tag != null)
				Log.d(tag,msg,e);
			else
				Log.d(TAG, msg, e);
			if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg,e);
		}
	}

	public static void info(Object obj, String format) {
		int lineNumber = getCallerLineNumber();
		String filename = getCallerFilename();
		String msg_local = msgForTextLog(filename,lineNumber,format);
		Log.i(TAG, msg_local);
		if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg_local);
	}

	public static void warn(String format, Object... args) {
		// Exception is caught broadly here, so any failure in formatting or logging is printed
		// instead of reaching the caller.
		try{
			String msg = String.format(format, args);
			int lineNumber = getCallerLineNumber();
			String filename = getCallerFilename();
			String msg_local = msgForTextLog(filename,lineNumber,msg);
			Log.w(TAG, msg_local);
			if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg_local);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void warn(String format) {
		int lineNumber = getCallerLineNumber();
		String filename = getCallerFilename();
		String msg_local = msgForTextLog(filename,lineNumber,format);
		Log.w(TAG, msg_local);
		if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg_local);
	}

	public static void error(Object obj, String format, Object... args) {
		try{
			String msg = String.format(format, args);
			int lineNumber = getCallerLineNumber();
			String filename = getCallerFilename();
			String msg_local = msgForTextLog(filename,lineNumber,msg);
			Log.e(TAG, msg_local);
			if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg_local);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void error(Object obj, String format) {
		int lineNumber = getCallerLineNumber();
		String filename = getCallerFilename();
		String msg_local = msgForTextLog(filename,lineNumber,format);
		Log.e(TAG, msg_local);
		if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg_local);
	}	
	

	public static void error(Object obj, Throwable e) {
		int lineNumber = getCallerLineNumber();
		String filename = getCallerFilename();
		String methodname = getCallerMethodName();
		String msg = msgForException(methodname ,filename,lineNumber);
		Log.e(TAG, msg, e);
		if(net.zendalia.yuntu.framework.util.Utils.externalStorageExist()) logToFile(msg,e);
	}
	
	///////////////////////////////////private methods/////////////////////////////////////////////
	private static void logToFile(String msg){
		// An IOException from the file write is discarded, so a storage error never reaches the
		// caller.
		try {
			LogToES.writeLogToFile("/huahua/logs", "yuntu_logs.txt", msg);
		} catch (IOException e) {
		}
		
	}
	
	private static void logToFile(String msg,Throwable e){
		try {
			StringWriter sw = new StringWriter();
			sw.write(msg);
			sw.write("\n");
			// The trace is printed into the same buffer after the message, so the file entry holds
			// both in one write.
			e.printStackTrace(new PrintWriter(sw));
			LogToES.writeLogToFile("/huahua/logs", "yuntu_logs.txt", sw.toString());
		} catch (IOException ex) {
		}
		
	}
	
	private static String msgForException(String methodname, String filename, int lineNumber){
		int pid = android.os.Process.myPid();
		long tid = Thread.currentThread().getId(); 
		String line = ":" + String.valueOf(lineNumber);
		String ret = " Exception occurs at (P:" + pid + ")(T:" + tid + ") at " + methodname + " (" + filename + line + ")";
		return ret;
	}
	
	private static String msgForTextLog(String filename, int lineNumber, String format){
		long tid = Thread.currentThread().getId(); 
		String currentThreadName=Thread.currentThread().getName();
		String ret = format + "(T:" + tid + ":" + currentThreadName + ")"
					+ "at ("+filename+":"+lineNumber+")";
		return ret;
	}

	// index 4 skips getStackTrace, this helper, the YLog method and reaches its caller
	private static int getCallerLineNumber() {
		// The fixed depth holds only when a public YLog method calls this helper directly and is
		// itself called by the code being logged; any extra layer in between shifts every reported
		// location.
		return Thread.currentThread().getStackTrace()[4].getLineNumber();
	}
	private static String getCallerFilename() {
		return Thread.currentThread().getStackTrace()[4].getFileName();
	}
	private static String getCallerMethodName(){
		return Thread.currentThread().getStackTrace()[4].getMethodName();
	}

}
