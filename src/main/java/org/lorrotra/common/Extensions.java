/*
 * Maps short file extensions to readable type labels and back, and builds one Swing file filter
 * for each given type string. Both lookups depend on the two arrays sharing one index for each
 * extension-label pair.
 */
package org.lorrotra.common;

import javax.swing.filechooser.FileFilter;

import org.lorrotra.io.ExtensionFileFilter;

public class Extensions {

	/**
	 * Must keep the same order and length as extensions, since entry i here is the label for
	 * extensions[i].
	 */
	private static String [] readableExtensions = new String [] {
		"All Files (*.*)"		,
		"C Source File (.c)"	, 
		"C Header File (.h)"	,
		"Logo File (.logo)"		,
		"CSV File (.csv)"		,
		"Hex File (.hex)"		,
		"PNG Image (.png)"		,
		"BMP Image (.bmp)"		,
		"JPG Image (.jpg)"		,
		"Directory"
	};
	
	private static String [] extensions = new String [] {
		"*"		,
		"c"		,
		"h"		,
		"logo"	,
		"csv"	,
		"hex"	,
		"png"	,
		"bmp"	,
		"jpg"	,
		"dir"
	};
	
	private Extensions() {
		
	}
	
	public static String getTypeForExtension(String aExt) {
		// Null or blank input returns the wildcard entry at index 0, "All Files (*.*)".
		if ((aExt == null) || (aExt.trim().length() == 0)) {
			return readableExtensions[0];
		}
		
		// One leading dot is removed. So ".HEX" becomes "HEX", matches "hex" at index 5 ignoring
		// case, and returns "Hex File (.hex)". An extension not in the list returns null.
		if (aExt.startsWith(".")) {
			aExt = aExt.substring(1);
		}
		String result = null;
		for (int i=0; i < extensions.length; i++) {
			if (extensions[i].equalsIgnoreCase(aExt)) {
				result = readableExtensions[i];
				break;
			}
		}
		return result;
	}
	
	public static String getExtensionForType(String aReadableExt) {
		// The same rules work in reverse: blank input gives "*", and a label not in the list gives
		// null.
		if ((aReadableExt == null) || (aReadableExt.trim().length() == 0)) {
			return extensions[0];
		}
		
		String result = null;
		for (int i=0; i < readableExtensions.length; i++) {
			if (readableExtensions[i].equalsIgnoreCase(aReadableExt)) {
				result = extensions[i];
				break;
			}
		}
		
		return result;
	}
	
	public static FileFilter [] getChoosableFileFilters(String [] types) {
		// The result has exactly one filter for each entry of types, in the same order.
		FileFilter [] filters = new FileFilter[types.length];
		for (int i=0; i < types.length; i++) {
			filters[i] = new ExtensionFileFilter(types[i]);
		}
		
		return filters;
	}
}
