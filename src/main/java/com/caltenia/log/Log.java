package com.caltenia.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named log writing plain lines on the console. A message carries a level condition, null or "l(0)" to "l(5)";
 * it is written when the level of its log is at least that number. Logs of one name share their level.
 */
public class Log {
	/**
	 * Level of any log name whose level was never set.
	 */
	public static final int DEFAULT_LOG_LEVEL = 1;

	private static final Map<String, Integer> levels = new ConcurrentHashMap<String, Integer>();

	private final String name;

	public Log(String name) {
		this.name = name;
	}

	public Log(String name, String label) {
		this(name);
		// The label is always printed, whatever the level.
		print("NOTE", label);
	}

	public int getLogLevel() {
		return levels.getOrDefault(name, DEFAULT_LOG_LEVEL);
	}

	public void setLogLevel(int level) {
		levels.put(name, level);
	}

	public void note(String level, String format, Object... args) {
		write("NOTE", level, format, args);
	}

	public void warning(String level, String format, Object... args) {
		write("WARNING", level, format, args);
	}

	public void error(String level, String format, Object... args) {
		write("ERROR", level, format, args);
	}

	public void exception(String level, Throwable t) {
		if (isOn(level)) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			print("EXCEPTION", sw.toString());
		}
	}

	/**
	 * Null always passes. Otherwise the text between the first two characters and the last one is
	 * the threshold, so "l(3)" is written at level 3 or more. Text that holds no integer there
	 * throws.
	 */
	private boolean isOn(String level) {
		if (level == null) {
			return true;
		}
		return getLogLevel() >= Integer.parseInt(level.substring(2, level.length() - 1));
	}

	private void write(String kind, String level, String format, Object... args) {
		if (isOn(level)) {
			// With no args the format is printed as is, so a % needs no escaping.
			print(kind, args == null || args.length == 0 ? format : String.format(format, args));
		}
	}

	private void print(String kind, String text) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " " + name + " " + kind + ": " + text);
	}
}
