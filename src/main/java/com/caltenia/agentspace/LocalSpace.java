package com.caltenia.agentspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The blocks of this process by name, in named spaces; getInstance gives the space DATA.
 */
public class LocalSpace {
	public static final String DEFAULT_SPACE = "DATA";

	/**
	 * One space per name for the whole process, shared by every thread that calls getInstance.
	 */
	private static final Map<String, LocalSpace> spaces = new ConcurrentHashMap<String, LocalSpace>();

	private final Map<String, Object> blocks = new ConcurrentHashMap<String, Object>();

	public static LocalSpace getInstance() {
		return getInstance(DEFAULT_SPACE);
	}

	public static LocalSpace getInstance(String space) {
		// computeIfAbsent is atomic, so concurrent first calls for the same name all get the same
		// space.
		return spaces.computeIfAbsent(space, s -> new LocalSpace());
	}

	public Object read(String blockName) {
		return blocks.get(blockName);
	}

	public void write(String blockName, Object value) {
		// ConcurrentHashMap takes no null keys or values, so a null name or value throws
		// NullPointerException.
		blocks.put(blockName, value);
	}

	/**
	 * @param pattern regular expression over block names
	 * @return the blocks of the space whose names match
	 */
	public static Object[] readMatching(String space, String pattern) {
		List<Object> result = new ArrayList<Object>();
		// getInstance creates the space if it is missing, so an unknown space gives an empty array
		// and stays registered afterwards.
		for (Map.Entry<String, Object> block : getInstance(space).blocks.entrySet()) {
			// matches must fit the whole name: "c/.*" matches "c/database", while "data" does not.
			// A bad pattern throws PatternSyntaxException.
			if (block.getKey().matches(pattern)) {
				result.add(block.getValue());
			}
		}
		return result.toArray();
	}
}
