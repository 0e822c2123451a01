/*
 * Routes LogAdapterInterface logging calls to one Log4j logger named LogCacheLogger. A call is
 * dropped when its level is below the adapter's threshold. Otherwise each message line, each line
 * of a thrown exception's trace, or each frame of the current call stack becomes a separate info
 * entry formatted as timestamp | context | level | text. Entries from one call stay together
 * because all writing happens under a single lock shared by every instance. Calls that give no
 * context use the current thread's name instead.
 */
package com.prinorio.desktop.businesslogic;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GalnemexLogAdapter implements LogAdapterInterface
{	
	private static final Logger logger =  LogManager.getLogger("LogCacheLogger");
	/**
	 * SimpleDateFormat keeps mutable state. It is used only in writeMessage, which is reached only
	 * while writeLock is held.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/*
	 * Loglevel of this logger.
	 */
	private int logLevel = 7;

	/*
	 * A recursive lock to synchronize methods.
	 */
	private static final Integer writeLock = Integer.valueOf(0);
	
	
	public void init(String[] args)
	{
	}


	public void setLogLevel(int logLevel)
	{
		LogAdapterInterface.verifyLogLevel(logLevel);
		this.logLevel = logLevel;
	}
	
	

	public int getLogLevel()
	{
		return this.logLevel;
	}

	
	
	public void message(int logLevel, String message)
	{
		message(logLevel, Thread.currentThread().getName(), message);
	}



	public void message(int logLevel, ArrayList<String> messageList)
	{
		LogAdapterInterface.verifyLogLevel(logLevel);
		// Messages whose level is below the threshold are dropped, so a higher threshold logs
		// less. With the default of 7, for example, level 6 is dropped and level 7 is written.
		if (logLevel < this.logLevel)
			return;
		
		String threadName = Thread.currentThread().getName();
		
		// The lock is held for the whole list, so other threads cannot slip entries in between
		// these lines.
		synchronized (writeLock)
		{
			for (String message : messageList)
				writeMessage(logLevel, threadName, message);
		}
	}



	public void message(int logLevel, String context, String message)
	{
		LogAdapterInterface.verifyLogLevel(logLevel);
		if (logLevel < this.logLevel)
			return;

		synchronized (writeLock)
		{
			writeMessage(logLevel, context, message);
		}
	}



	public void message(int logLevel, String context, ArrayList<String> messageList)
	{
		LogAdapterInterface.verifyLogLevel(logLevel);
		if (logLevel < this.logLevel)
			return;

		synchronized (writeLock)
		{
			for (String message : messageList)
				writeMessage(logLevel, context, message);
		}
	}



	public void message(int logLevel, String message, Throwable throwable)
	{
		message(logLevel, Thread.currentThread().getName(), message, throwable);
	}



	public void message(int logLevel, String context, String message, Throwable throwable)
	{
		LogAdapterInterface.verifyLogLevel(logLevel);
		if (logLevel < this.logLevel)
			return;

		synchronized (writeLock)
		{
			writeMessage(logLevel, context, message);
			// The message is written first, then the exception's trace, both as one block under
			// the lock.
			writeStackTrace(logLevel, context, throwable);
		}
	}



	public void messageStacktrace(int logLevel, String message)
	{
		LogAdapterInterface.verifyLogLevel(logLevel);
		if (logLevel < this.logLevel)
			return;

		synchronized (writeLock)
		{
			writeMessage(logLevel, Thread.currentThread().getName(), message);
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Starting at index 2 skips the frames for getStackTrace and for this method, so the
			// first frame written is the caller's.
			for (int x = 2; x < stackTraceElements.length; x++)
				writeMessage(logLevel, Thread.currentThread().getName(), stackTraceElements[x].toString());
		}
	}



	public void messageStacktrace(int logLevel, String message, Throwable throwable)
	{
		LogAdapterInterface.verifyLogLevel(logLevel);
		if (logLevel < this.logLevel)
			return;

		synchronized (writeLock)
		{
			writeMessage(logLevel, Thread.currentThread().getName(), message);
			writeStackTrace(logLevel, Thread.currentThread().getName(), throwable);
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// After the exception's own trace, the current call stack is written as well, again
			// starting at the caller's frame.
			for (int x = 2; x < stackTraceElements.length; x++)
				writeMessage(logLevel, Thread.currentThread().getName(), stackTraceElements[x].toString());
		}
	}

	

	public void clearLog()
	{
	}

	
	

	private void writeMessage(int logLevel, String context, String message)
	{

		StringBuilder sb = new StringBuilder(128);
		sb.append( sdf.format( new Date() ) );
		sb.append(" | ");
		sb.append(context);
		sb.append(" | ");
		sb.append(LogAdapterInterface.logLevelToString(logLevel));
		sb.append(" | ");
		sb.append(message);
		// The adapter's level appears only in the text. Log4j always receives info, so Log4j's own
		// level settings see every entry as info.
		logger.info(sb.toString());
		
	}

	
	
	
	private void writeStackTrace(int logLevel, String context, Throwable throwable)
	{

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		pw.flush();
		sw.flush();
		String stackTraceString = sw.toString();
		// The trace is split on CR and LF characters, and StringTokenizer skips empty tokens.
		// Blank lines therefore disappear, and each remaining trace line becomes its own entry.
		StringTokenizer strtok = new StringTokenizer(stackTraceString, "\r\n");
		while (strtok.hasMoreTokens())
			writeMessage(logLevel, context, strtok.nextToken());
		
		try
		{
			pw.close();
			sw.close();
		}
		catch(IOException ie){ie.printStackTrace();}
	}
	
}
