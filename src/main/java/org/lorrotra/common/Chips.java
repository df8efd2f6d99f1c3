package org.lorrotra.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static lookup tables for the supported chips. publicId is the reverse of publicNames, so adding
 * or renaming a chip means changing both maps.
 */
public class Chips {
	private static Map compilerTypes  = null;
	private static Map publicNames    = null;
	private static Map publicId       = null;

	public static final int CHIP_ATMEGA168 = 0;
	public static final int CHIP_CRICKET = 1;
	public static final int CHIP_PIC = 2;
	public static final int CHIP_ARDUINO = 3;
	public static final int CHIP_ORANGUTAN = 4;
	public static final int CHIP_ICREATE = 5;

	/**
	 * This is the same key as CHIP_ATMEGA168, so the "Machine Science (ATMega)" entries belong to
	 * both names.
	 */
	public static final int CHIP_DEFAULT = CHIP_ATMEGA168;

	// Don't allow instantiation.
	private Chips() {
	}

	static {
		publicNames = new HashMap();
		publicId = new HashMap();
		compilerTypes = new HashMap();
		// CHIP_CRICKET and CHIP_ICREATE have no compiler entry, so getCompilerStringForChip
		// returns null for them.
		compilerTypes.put(new Integer(CHIP_ATMEGA168), "AVR_GCC atmega168");
		compilerTypes.put(new Integer(CHIP_PIC), "PIC_L 16F877");
		compilerTypes.put(new Integer(CHIP_ARDUINO), "AVR_GCC atmega168");
		compilerTypes.put(new Integer(CHIP_ORANGUTAN), "AVR_GCC atmega168");
		
		publicNames.put(new Integer(CHIP_ARDUINO),    "Arduino");
		publicNames.put(new Integer(CHIP_DEFAULT),    "Machine Science (ATMega)");
		publicNames.put(new Integer(CHIP_PIC),        "Machine Science (PIC)");
		publicNames.put(new Integer(CHIP_ORANGUTAN),  "Orangutan");
		publicNames.put(new Integer(CHIP_CRICKET),    "Super Cricket");
		

		// these are reverse lookup tables for the public names created above.
		publicId.put("Arduino", new Integer(CHIP_ARDUINO));
		publicId.put("Machine Science (ATMega)", new Integer(CHIP_DEFAULT));
		publicId.put("Machine Science (PIC)", new Integer(CHIP_PIC));
		publicId.put("Orangutan", new Integer(CHIP_ORANGUTAN));
		publicId.put("Super Cricket", new Integer(CHIP_CRICKET));
		
	}

	/**
	 * Return the human-readable (UI) name for a Chip
	 * 
	 * @param chipType
	 *            the chip type ID, e.g. CHIP_ATMEGA168
	 * @return a String representing the name, e.g. "Machine Science (ATMega)",
	 *         or null if the chip type is unknown
	 */
	public static String getNameForChip(int chipType) {
		Integer chip = new Integer(chipType);
		Object cname = publicNames.get(chip);
		return (cname == null) ? null : cname.toString();
	}

	public static String getDefaultChipset() {
		return Chips.getNameForChip(CHIP_DEFAULT);
	}

	/**
	 * Returns null for any chip type without a compiler entry.
	 */
	public static String getCompilerStringForChip(int chipType) {
		Integer chip = new Integer(chipType);
		if (compilerTypes.containsKey(chip)) {
			return compilerTypes.get(chip).toString();
		} else {
			return null;
		}
	}

	/**
	 * An unknown or null name has no entry, so unboxing the null lookup result throws
	 * NullPointerException.
	 */
	public static int getIdForName(String chipName) {
		return ((Integer)publicId.get(chipName)).intValue();
	}

	public static List chipList() {
		// The order follows HashMap iteration, not the numeric order of the constants.
		return new ArrayList(publicNames.keySet());
	}

	public static List nameList() {
		return new ArrayList(publicNames.values());
	}

	/**
	 * @return the Map used internally to maintain the relationship between chip IDs and names.
	 */
	public static Map getPublicMap() {
		// This is the live map, not a copy. Changes made by callers also change getNameForChip,
		// chipList and nameList.
		return publicNames;
	}

}
