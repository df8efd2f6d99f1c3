/*
 * Stores one compiler diagnostic (severity, text, source name and line) and sorts lists of them.
 * The comparator orders by source, then by type or by line depending on one mode that setSortType
 * shares across all instances, and finally by message text.
 */
package org.lorrotra.common;

import java.util.Comparator;

public class CompilerMessage {

	/**
	 * Lower numbers are more severe, so an ascending sort puts ERROR (0) before WARNING (1) before
	 * MESSAGE (2).
	 */
	public static final int MESSAGE = 2;
	public static final int WARNING = 1;
	public static final int ERROR = 0;
	public static final int SORT_GROUP_TYPE = 0;
	public static final int SORT_GROUP_LINE = 1;
	/**
	 * Static, so a call to setSortType changes every later comparison in the program.
	 */
	private static int SORT_METHOD = SORT_GROUP_LINE;

	private String message = null;
	private String sourceName = null;
	private int line = -1;
	private int type = MESSAGE;

	private CompilerMessage() {
	}

	public CompilerMessage(int aType, String aMessage, String source, int aLine) {
		this.type = aType;
		this.message = aMessage;
		this.sourceName = source;
		this.line = aLine;
	}

	public int getType() {
		return this.type;
	}

	public int getLine() {
		return this.line;
	}

	public String getMessage() {
		return this.message;
	}

	public String getSource() {
		return sourceName;
	}

	public String toString() {
		StringBuffer output = new StringBuffer();
		output.append(getMessage());
		return output.toString();
	}
	
	/**
	 * Any value other than SORT_GROUP_TYPE, such as 7, falls to the default branch and selects
	 * SORT_GROUP_LINE.
	 */
	public static void setSortType(int method) {
		switch(method) {
		case SORT_GROUP_TYPE:
			SORT_METHOD = SORT_GROUP_TYPE;
			break;
		case SORT_GROUP_LINE:
		default:
			SORT_METHOD = SORT_GROUP_LINE;
			break;
		}
	}

	public static class MessageComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			CompilerMessage msg1 = (CompilerMessage)o1;
			CompilerMessage msg2 = (CompilerMessage)o2;
			// Source and message are compared with compareTo, so both must be non-null for every
			// message being sorted.
			int result = msg1.getSource().compareTo(msg2.getSource());
			if (result != 0) return result;
			switch(SORT_METHOD) {
			case SORT_GROUP_TYPE:
				result = msg1.getType() - msg2.getType();
				if (result != 0) return result;
				result = msg1.getLine() - msg2.getLine();
				if (result != 0) return result;
				break;
			case SORT_GROUP_LINE:
				result = msg1.getLine() - msg2.getLine();
				if (result != 0) return result;
				result = msg1.getType() - msg2.getType();
				if (result != 0) return result;
				break;
			}
			return msg1.getMessage().compareTo(msg2.getMessage());
		}

		/**
		 * All MessageComparator instances order messages the same way, so any two of them are
		 * equal.
		 */
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj instanceof MessageComparator)
				return true;
			return false;
		}
	}

}
