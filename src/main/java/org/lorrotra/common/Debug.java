/*
 * Static debug logger whose output is switched on and off per class. A map keyed by dotted package
 * or class prefixes holds a level mask for each key. A lookup for a class takes the longest
 * matching prefix, then the "default" entry, then 0. Methods that need a class name take it from
 * the stack, where the first frame outside this class is the caller. printMessage prints only
 * after enableDebug, and only if the caller's mask covers the requested level; output goes to the
 * stream chosen by the use methods.
 */
package org.lorrotra.common;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Debug {

	public static final String DEFAULT_VALUE_KEY = "default";
	
	public static final int L1 = 1;
	/**
	 * Levels are cumulative masks, each adding one low bit to the level below: L2 (3) contains L1
	 * (1), and L5 (31) contains all the others.
	 */
	public static final int L2 = 3; // d0000000000000000000000000000011
	public static final int L3 = 7; // d0000000000000000000000000000111
	public static final int L4 = 15; // d0000000000000000000000000001111
	public static final int L5 = 31; // d0000000000000000000000000011111
	
	/**
	 * Guards every read and write of debugConfigMap; the flags and the print stream are set
	 * without it.
	 */
	private static Object accessLock = new Object();

	
	private static boolean bDebugEnabled = false;
	private static boolean bPrintHeader = false;
	private static PrintStream debugPrintStream = System.err;
	/**
	 * TreeMap keeps keys sorted, so keySet returns them in alphabetical order.
	 */
	private static Map debugConfigMap = new TreeMap();
	
	private Debug() {
	}
	
	private static StackTraceElement getElementForEntryMethod() {
		// A new exception's stack starts at this method. The loop skips each frame whose class is
		// Debug, so the first frame left is the code that called into Debug.
		StackTraceElement[] elements = (new Exception()).getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			if (!elements[i].getClassName().equalsIgnoreCase(Debug.class.getName())) {
				return elements[i];
			}
		}
		// Reached only when every frame on the stack belongs to Debug.
		return null;
	}
		
	private static String getHeader(int debugLevel) {
		StringBuffer debugHeader = new StringBuffer();
		
		String parentCallerClassname = null;
		String lineNumberString = null;

		StackTraceElement element = Debug.getElementForEntryMethod();
		if (element != null) {
			parentCallerClassname = element.getClassName();
			lineNumberString = Integer.toString(element.getLineNumber());
		}
		
		// The fields are not zero-padded, and the month has one added because Calendar counts
		// months from 0. A level that is not one of the five masks prints as "null", since that is
		// what levelToName returns for it.
		Calendar timestamp = Calendar.getInstance();

		debugHeader.append(Integer.toString(timestamp.get(Calendar.MONTH) + 1) + "/");
		debugHeader.append(Integer.toString(timestamp.get(Calendar.DAY_OF_MONTH)) + "/");
		debugHeader.append(Integer.toString(timestamp.get(Calendar.YEAR)) + "  ");
		debugHeader.append(Integer.toString(timestamp.get(Calendar.HOUR_OF_DAY)) + ":");
		debugHeader.append(Integer.toString(timestamp.get(Calendar.MINUTE)) + ":");
		debugHeader.append(Integer.toString(timestamp.get(Calendar.SECOND)) + " ");
		debugHeader.append(Debug.levelToName(debugLevel) + "  ");
		debugHeader.append(parentCallerClassname + ":" + lineNumberString + "  ");
		return debugHeader.toString();
	}
	
	/**
	 * This helper method finds the correct key in the debugConfigMap that matches
	 * the fully qualified classpath.
	 *  
	 * @param aCPath the fully-qualified classpath to look up
	 * @return the key for the debugConfigMap which matches the fully-qualified
	 * classpath aCPath.
	 */
	private static String findKeyForClasspath(String aCPath) {
		String closestMatch = null;
		StringBuffer currentPath = new StringBuffer();
		
		// Walks the dotted prefixes and keeps the longest one that is a key. For example, with
		// keys "org" and "org.lorrotra.common", the class "org.lorrotra.common.Debug"
		// resolves to the second key.
		Iterator targetPathIter = Arrays.asList(aCPath.split("\\.")).iterator();
		while (targetPathIter.hasNext()) {
			String pathElem = targetPathIter.next().toString();
			// The first segment is added without a leading dot, so the built prefixes take the
			// form "org", "org.lorrotra" and so on, matching keys written the same way.
			if (currentPath.length() == 0) {
				currentPath.append(pathElem);
			}
			else {
				currentPath.append("." + pathElem);
			}
			
			if (debugConfigMap.containsKey(currentPath.toString())) {
				closestMatch = currentPath.toString();
			}
		}
		
		if (closestMatch == null || closestMatch.length() == 0) {
			closestMatch = null;
		}
		return closestMatch;
	}
	
	/**
	 * Returns 0 when neither a prefix nor a default entry matches, which turns every level off for
	 * that path.
	 */
	public static int getLevelForClasspath(String aCPath) {
		synchronized(accessLock) {
			int level = 0;
	
			String match = Debug.findKeyForClasspath(aCPath);
			if (match != null) {
				level = ((Integer)Debug.debugConfigMap.get(match)).intValue();
			}
			else if (Debug.debugConfigMap.containsKey(Debug.DEFAULT_VALUE_KEY)) {
				// enableDebug or setDefaultDebugLevel creates the "default" entry; without it the
				// level stays 0.
				level = ((Integer)Debug.debugConfigMap.get(Debug.DEFAULT_VALUE_KEY)).intValue();
			}
			return level;
		}
	}
	
	public static boolean isLevelValid(int level) {
		boolean bValid = false;
		
		switch(level) {
		case L1:
		case L2:
		case L3:
		case L4:
		case L5:
			bValid = true;
			break;
		default:
			bValid = false;
		}
		
		return bValid;
	}
	
	public static void setDebugLevelForClasspath(String aPath, int level) {
		if (aPath != null) {
			// A value that is not one of the five masks, such as 4, is stored as L1 instead of
			// being rejected.
			if (!Debug.isLevelValid(level)) {
				level = L1;
			}
			synchronized(accessLock) {
				Debug.debugConfigMap.put(aPath, new Integer(level));
			}
		}
	}	
	
	public static boolean isModuleEnabledForClassAtLevel(String aClassName, int level) {
		boolean bEnabled = false;
		
		if (aClassName != null) {
			// The class is enabled only if its mask has every bit of the requested level. With
			// mask L2 (3) and request L3 (7), 3 & 7 = 3, not 7, so it is off; with mask L4 (15)
			// the result is 7, so it is on.
			if ((Debug.getLevelForClasspath(aClassName) & level) == level) {
				bEnabled = true;
			}
		}
		
		return bEnabled;
	}
	
	public static boolean isDebugEnabled() {
		// The class name comes from the stack, so the answer applies to whichever class calls this
		// method.
		String className = getElementForEntryMethod().getClassName();
		boolean bEnabled = Debug.isModuleEnabledForClassAtLevel(className, L1);
		return bEnabled;
	}
	
	public static boolean isDebugEnabledForLevel(int level) {
		String className = getElementForEntryMethod().getClassName();
		boolean bEnabled = Debug.isModuleEnabledForClassAtLevel(className, level);
		return bEnabled;
	}
	
	public static void enableDebug() {
		synchronized(accessLock) {
			// An existing default entry is kept, so a level set through setDefaultDebugLevel
			// survives a later enableDebug.
			if (!Debug.debugConfigMap.containsKey(Debug.DEFAULT_VALUE_KEY)) {
				Debug.debugConfigMap.put(Debug.DEFAULT_VALUE_KEY, new Integer(L1));
			}
		}
		Debug.bDebugEnabled = true;
	}
	
	public static void disableDebug() {
		Debug.bDebugEnabled = false;
	}
	
	public static void useStderr() {
		Debug.debugPrintStream = System.err;
	}
	
	public static void useStdout() {
		Debug.debugPrintStream = System.out;
	}
	
	public static void useOutputStream(OutputStream os) {
		Debug.debugPrintStream = new PrintStream(os);
	}
	
	public static void enableTimestampHeader() {
		Debug.bPrintHeader = true;
	}
	
	public static void disableTimestampHeader() {
		Debug.bPrintHeader = false;
	}
	
	/**
	 * Unlike setDebugLevelForClasspath, this stores the level without checking it.
	 */
	public static void setDefaultDebugLevel(int level) {
		synchronized(accessLock) {
			Debug.debugConfigMap.put(Debug.DEFAULT_VALUE_KEY, new Integer(level));
		}
	}
	
	public static int getDefaultDebugLevel() {
		// The single segment "default" matches the "default" key, so this returns that entry, or 0
		// if it is absent.
		return Debug.getLevelForClasspath(Debug.DEFAULT_VALUE_KEY);
	}

	public static void setDebugLevel(int level) {
		// The level is stored under the calling class's full name, which is always the longest
		// match for that class and so overrides any package prefix.
		String className = getElementForEntryMethod().getClassName();
		Debug.setDebugLevelForClasspath(className, level);
	}

	public static int getDebugLevel() {
		String className = getElementForEntryMethod().getClassName();
		int level = Debug.getLevelForClasspath(className);
		return level;
	}
	
	public static void printMessage(String msg) {
		Debug.printMessage(L1, msg);
	}
	
	public static void printMessage(int level, String msg) {
		// Once debug is on, an L1 message is printed for any caller, even one whose own mask is 0;
		// higher levels need the caller's mask to cover them.
		if (Debug.bDebugEnabled && (level == L1 || Debug.isDebugEnabledForLevel(level))) {
			String output = null;
			if (Debug.bPrintHeader) {
				output = Debug.getHeader(level) + "'" + msg + "'";
			}
			else {
				StringBuffer tmpSb = new StringBuffer();
				// Without the header, output is indented by the level value minus one tabs: L1
				// gets none, L2 (3) gets two and L3 (7) gets six.
				while (level > 1) {
					tmpSb.append("\t");
					level --;
				}
				tmpSb.append(msg);
				output = tmpSb.toString();
			}
			Debug.debugPrintStream.println(output);
		}
	}

	public static void resetLevelToParent() {
		synchronized(accessLock) {
			// Removing the calling class's own entry makes the next lookup fall back to a shorter
			// prefix or to the default.
			String className = getElementForEntryMethod().getClassName();
			if (Debug.debugConfigMap.containsKey(className)) {
				Debug.debugConfigMap.remove(className);
			}
		}
	}
	
	public static Set keySet() {
		Set set;
		synchronized(accessLock) {
			// The returned view cannot be modified, but it still reflects later changes to the
			// map.
			set = Collections.unmodifiableSet(Debug.debugConfigMap.keySet());
		}
		return set;
	}

	public static String levelToName(int level) {
		String levelName = null;
		
		// Any value other than the five masks leaves levelName null.
		switch(level) {
		case L1:
			levelName = "L1";
			break;
		case L2:
			levelName = "L2";
			break;
		case L3:
			levelName = "L3";
			break;
		case L4:
			levelName = "L4";
			break;
		case L5:
			levelName = "L5";
			break;
		}
		
		return levelName;
	}
	
	/**
	 * Matching ignores case. A null or unknown name gives -1, which isLevelValid rejects.
	 */
	public static int nameToLevel(String level) {
		int levelInt = -1;
		
		if (level == null) {
			levelInt = -1;
		}
		else if (level.equalsIgnoreCase("L1")) {
			levelInt = L1;
		}
		else if (level.equalsIgnoreCase("L2")) {
			levelInt = L2;
		}
		else if (level.equalsIgnoreCase("L3")) {
			levelInt = L3;
		}
		else if (level.equalsIgnoreCase("L4")) {
			levelInt = L4;
		}
		else if (level.equalsIgnoreCase("L5")) {
			levelInt = L5;
		}
		else {
			levelInt = -1;
		}
		
		return levelInt;
	}
}
