/*
 * Writes timestamped, level-tagged log lines to a shared Appendable, which is standard error
 * unless reassigned. Each public method checks its level against CurrentLevel through logAt and
 * formats one line through println. The overloads taking an exception append VNC.toVerboseString
 * of it. CurrentLevel and Output are mutable static fields shared by every caller.
 */
package biz.evvimex.middleware.core.logging;

import biz.evvimex.common.VNC;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class Log
	{
		/**
		 * Declaration order defines verbosity: later constants are more verbose, and logAt relies
		 * on this through compareTo.
		 */
		public enum Level
			{
				Error,
				Warning,
				Info,
				Debug,
				Debug2
			}
		
		public static Level CurrentLevel = Level.Debug;
		
		public static Appendable Output = System.err;
		
		private static String timeStamp()
			{
				// Time of day only, to the millisecond, in the JVM's default time zone, followed
				// by a colon and two spaces.
				return DateFormatUtils.format(new Date(), "HH:mm:ss.SSS") +":  "; 
			}
		
		private static void println(String message)
			{
				// A null Output silences all logging; a write failure is printed as a stack trace
				// instead of reaching the caller.
				if (Output != null) try
					{
						Output.append(message).append('\n');
					}
					catch (IOException e)
						{
							e.printStackTrace();
						}
			}
		
		private static boolean logAt(Level level)
			{
				// Example: with CurrentLevel Debug, Debug2 compares greater and is suppressed
				// while Error through Debug are written; a null level on either side suppresses
				// the line.
				if (level == null || CurrentLevel == null || CurrentLevel.compareTo(level) < 0)
					return false;
				
				return true;
			}
		
		public static final void error(String unit, String msg)
			{
				if (logAt(Level.Error))
					println(timeStamp() + "ERR [" + unit + "] " + msg);
			}
		
		/**
		 * Unlike the two-argument form's ERR tag, this writes ERROR and separates message and
		 * exception with colons.
		 */
		public static final void error(String unit, String msg, Exception e)
			{
				if (logAt(Level.Error))
					println(timeStamp() + "ERROR [" + unit + "] : " + msg + " : " + VNC.toVerboseString(e));
			}
		
		public static final void warning(String unit, String msg)
			{
				if (logAt(Level.Warning))
					println(timeStamp() + "WARN [" + unit + "] " + msg);
			}
		
		public static final void warning(String unit, String msg, Exception e)
			{
				if (logAt(Level.Warning))
					println(timeStamp() + "WARN [" + unit + "] : " + msg + " : " + VNC.toVerboseString(e));
			}
		
		public static final void info(String unit, String msg)
			{
				if (logAt(Level.Info))
					println(timeStamp() + "INFO [" + unit + "] " + msg);
			}
		
		public static final void info(String unit, String msg, Exception e)
			{
				if (logAt(Level.Info))
					println(timeStamp() + "INFO [" + unit + "] : " + msg + " : " + VNC.toVerboseString(e));
			}
		
		public static final void debug(String unit, String msg)
			{
				if (logAt(Level.Debug))
					println(timeStamp() + "DEBUG [" + unit + "] " + msg);
			}
		
		public static final void debug(String unit, String msg, Exception e)
			{
				if (logAt(Level.Debug))
					println(timeStamp() + "DEBUG [" + unit + "] : " + msg + " : " + VNC.toVerboseString(e));
			}
		
		public static final void debug2(String unit, String msg)
			{
				if (logAt(Level.Debug2))
					println(timeStamp() + "DEBUG2 [" + unit + "] " + msg);
			}
		
		public static final void debug2(String unit, String msg, Exception e)
			{
				if (logAt(Level.Debug2))
					println(timeStamp() + "DEBUG2 [" + unit + "] : " + msg + " : " + VNC.toVerboseString(e));
			}
	}
