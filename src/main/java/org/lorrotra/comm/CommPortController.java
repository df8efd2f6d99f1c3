package org.lorrotra.comm;

import gnu.io.CommPortIdentifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.lorrotra.common.Chips;
import org.lorrotra.common.Debug;
import org.lorrotra.common.ICDUserPreferences;
import org.lorrotra.installer.Installer;
import org.lorrotra.installer.InstallerException;
import org.lorrotra.installer.JarClassLoader;
import org.lorrotra.installer.JarLoader;

/**
 * Utility methods for RXTX port enumeration and manipulation. The primary
 * use for this class is for building a menu linked to the available serial
 * ports.
 *
 */
public class CommPortController
{
    /** Autodetect menu item text. */
    private static final String AUTODETECT_STRING = "auto";


    /** Arbitrary menu to use in creating the port list menu */
    private JMenu                   targetMenu                  = null;

    /** Reference to the CommHelper associated with this CPC */
    private CommHelper              targetHelper                = null;

    /** The menu items for this CPC */
    private ButtonGroup             menuItemGroup               = null;

    /** Mapping of port name to menu item */
    private Map                     portNameMap                 = null;

    /** The action listener used for every port */
    private ActionListener          itemActionListener          = null;

    /** The menu listener for our targetMenu */
    private MenuListener            targetMenuListener          = null;

    /** The port name filter */
    private CommPortFilter          portFilter                  = null;

    /** The port that is currently selected */
    private String                  selectedPortName            = null;

	/** Has the RXTX library been successfully loaded? */
	private boolean                 bCommDriversInstalled       = false;


    /**
     * Create a comm port controller for use in selecting a port that has a
     * board attached to it. This controller will autodetect the board on the
     * serial port.
     *
     * @param aTargetMenu The arbitrary menu to update with the port list.
     */
    public CommPortController(JMenu aTargetMenu) {
        targetMenu = aTargetMenu;
        init();
    }


    /**
     * Create a comm port controller for use in selecting a port that has a
     * board attached to it. This comm port will autodetect the board on the
     * serial port.
     */
    public CommPortController() {
        init();
    }


    private void init() {
        // Create the comm port filter using the patterns from the user preferences
        portFilter = new CommPortFilter(ICDUserPreferences.getUserPreferences().getListForKey("icode.param.comm.filter"));

        // Create the port hash map
        portNameMap = new HashMap();

        // Create the action listener for our menu items
        itemActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String actionString = e.getActionCommand();

                // The Autodetect item's command is "auto", more than one character, so it still
                // goes to setSelectedPortName, which maps any name not in the map, or null, to
                // AUTODETECT_STRING.
                if (actionString != null && actionString.trim().length() > 1) {
                    CommPortController.this.setSelectedPortName(actionString);
                } else {
                    CommPortController.this.setSelectedPortName(null);
                }

                // Every selection triggers a rescan, which also rebuilds the menu with the new
                // selection checked.
                CommPortController.this.rescanPorts();
            }
        };

        // Create the menu listener for our targetMenu
        targetMenuListener = new MenuListener() {
            public void menuSelected(MenuEvent e) {}

            public void menuCanceled(MenuEvent e) {}
            public void menuDeselected(MenuEvent e) {}
        };

        // Initialize RXTX
        try {
            bCommDriversInstalled = initCommLibraries();
        } catch (Exception ex) {
			Debug.printMessage(Debug.L1, "Error accessing comm libraries ("+ ex.getClass().getName() +") :"+ ex);
            bCommDriversInstalled = false;
        }

        // Poll for ports
		rescanPorts();
    }


    /**
     * Scan the available ports and as ports get added and removed, adjust the
     * comm menu for the existing ports.
     */
    public void rescanPorts() {
        // The Autodetect entry is dropped before the comparison so it is not treated as a lost
        // port, and updateTargetMenu adds it back at the end.
        portNameMap.remove(AUTODETECT_STRING);

        if (bCommDriversInstalled) {
            // Returns the ports that have been removed since rescanPorts has been called
            Vector lostPortsVector = new Vector(portNameMap.keySet());
            Vector newPortsVector = new Vector();
            Enumeration portEnum = portFilter.getFilteredPortIdentifiers();

            // Collect the names of the currently available ports
            while (portEnum.hasMoreElements()) {
                CommPortIdentifier cpi = (CommPortIdentifier)portEnum.nextElement();
                String portName = cpi.getName();

                // Add it to the port list
                newPortsVector.add(portName);
            }

            // Returns the ports that have been removed since the last rescanPorts() call
            lostPortsVector.removeAll(newPortsVector);
            // Returns the ports that have been added since rescanPorts has been called
            newPortsVector.removeAll(new Vector(portNameMap.keySet()));

            // If the port that we lost was the one selected for use, fall back to autodetect
            if (lostPortsVector.contains(selectedPortName)) {
                this.setSelectedPortName(null);
            }

            // Remove the lost ports
            Enumeration vectorEnum = lostPortsVector.elements();
            while (vectorEnum.hasMoreElements()) {
                String portName = vectorEnum.nextElement().toString();

                if (portNameMap.containsKey(portName)) portNameMap.remove(portName);
            }

            // Add the new ports
            vectorEnum = newPortsVector.elements();
            while (vectorEnum.hasMoreElements()) {
                String portName = vectorEnum.nextElement().toString();

                if (portNameMap.containsKey(portName) == false) {
                    JMenuItem tempItem = new JRadioButtonMenuItem(getReadableNameForPortName(portName));
                    tempItem.setActionCommand(portName);
                    tempItem.addActionListener(itemActionListener);
                    portNameMap.put(portName, tempItem);
                }
            }
        }

        updateTargetMenu();
    }


    /**
     * Get the name of the serial port that is selected in the targetMenu or
     * probed during auto-detection and has a board attached to it.
     *
     * @return The name of the selected or probed port, or AUTODETECT_STRING if
     *  no port is selected.
     */
    public String getSelectedPortName() {
        // A null or blank selection is normalized to AUTODETECT_STRING, so callers never get null
        // or an empty string back.
        if (selectedPortName == null || selectedPortName.trim().length() == 0) {
            setSelectedPortName(null);
        }

        return selectedPortName;
    }


    /**
     * Set the currently selected port.
     *
     * @param aPortName The name of the port to select. If it doesn't exist in the
     *  list, the selected port becomes AUTODETECT_STRING.
     */
    public void setSelectedPortName(String aPortName) {
        // The Autodetect item is also a map key, so passing "auto" selects its menu item as well.
        if (aPortName != null && portNameMap.containsKey(aPortName)) {
            selectedPortName = aPortName;
            JMenuItem selectedItem = (JMenuItem)portNameMap.get(aPortName);
            if (selectedItem != null && selectedItem.isSelected() == false) {
                selectedItem.setSelected(true);
            }
        } else {
            selectedPortName = AUTODETECT_STRING;
        }
    }


    /**
     * Get the target menu for this CPC. This object is an arbitrary Swing menu
     * object that contains no menu items or up to all the available serial port
     * names may be enabled at a time with a radio button next to the one that
     * was detected to be connected. <b>There is not IDE or branding code here.<b>
     *
     * @return The menu that was associated with this CPC or the new menu
     *  that was created for this comm port controller.
     */
    public JMenu getTargetMenu() {
        if (targetMenu == null) {
            targetMenu = new JMenu();
            targetMenu.addMenuListener(targetMenuListener);
        }

        return targetMenu;
    }


    /**
     * Probes every available port from the last to the first until a
     * board is found.
     *
     * @return The name of the port that the board was found on
     */
    public String probePorts()
        throws java.lang.InterruptedException
  	{
		return probePorts(null);
	}


    /**
     * Probes every available port from the last to the first until a
     * board is detected.
     *
	 * @param helper The CommHelper to use while probing the port. If this is
	 *  null, the internal helper for this CPC is used.
     * @return The name of the port that the board was found on
     */
	public String probePorts(CommHelper helper)
	    throws java.lang.InterruptedException
	{
        rescanPorts();

	    // Make sure we're setup to use a comm helper here.
        if (helper == null)
		    helper = targetHelper;

        if (helper == null)
            return null;

        String portName;
        List vec = new ArrayList(portNameMap.keySet());

	    // Ports are tried in reverse case-insensitive order, so from the last name to the first,
	    // e.g. COM3 before COM1.
	    Collections.sort(vec, String.CASE_INSENSITIVE_ORDER);
	    Collections.reverse(vec);

        Iterator portIter = vec.iterator();
        while (portIter.hasNext()) {
			// The interrupt is checked before each port so a cancelled download stops between
			// probes.
			if (Thread.currentThread().isInterrupted()) {
				throw(new InterruptedException("Probe interrupted"));
			}

            portName = portIter.next().toString();

            // Make sure this isn't the autodetect string before checking
            if (portName.equalsIgnoreCase(AUTODETECT_STRING) == false &&
                helper.probe(portName) == true) {
                    this.setSelectedPortName(portName);
                    return portName;
            }

            if (portName.equalsIgnoreCase(AUTODETECT_STRING) == false) {
                Debug.printMessage(Debug.L2, "Failed to detect board on \""+ portName +"\"");
            }
        }

        // When no port answers, the selection goes back to autodetect and null is returned.
        setSelectedPortName(null);

        return null;
    }



    /**
     * Create a CommHelper object for the specified chipset. The helper is also
     * provided with a reference to this instance of CPC.
     *
     * @param chipType The chipset type id.
     * @return A reference to a CommHelper, or null for an unknown chipset.
     */
    public CommHelper initCommHelperForChipset(final int chipType) {
        // Any previous helper is closed before being replaced so its serial port is released.
        if (targetHelper != null) {
			targetHelper.close();
            targetHelper = null;
        }

        switch (chipType) {
			// The AVR chips share one helper; an unknown type leaves targetHelper null
			// after the old one was already closed.
			case Chips.CHIP_ATMEGA168:
            case Chips.CHIP_ARDUINO:
			case Chips.CHIP_ORANGUTAN:
                targetHelper = new NSTK500CommHelper();
                break;
            case Chips.CHIP_CRICKET:
                targetHelper = new CricketCommHelper();
                break;
            case Chips.CHIP_PIC:
                targetHelper = new PICCommHelper();
                break;
            default:
                Debug.printMessage(Debug.L1, "Invalid chip type '"+ chipType +"'");
                return null;
        }

        targetHelper.setCommPortController(this);

    	return targetHelper;
    }


	/**
	 * Get a reference to the last created CommHelper object.
	 */
	public CommHelper getCommHelper() {
		return targetHelper;
	}


    /**
     * Determine if autodetection is enabled for this CPC.
     *
     * @return True, if its enabled. False, if not.
     */
    public boolean isAutodetectEnabled() {
        JMenuItem adItem = (JMenuItem)portNameMap.get(AUTODETECT_STRING);

        // The item is only read when the key exists, so a map without Autodetect returns false
        // instead of failing.
        if (portNameMap.containsKey(AUTODETECT_STRING) && adItem.isSelected())
            return true;
        else
            return false;
    }


    /**
     * Determine if this CPC is using a loaded version of the comm drivers.
     *
     * @return <tt>true</tt> if the comm driver was successfully loaded.
     */
    public boolean isCommDriverLoaded() {
        return bCommDriversInstalled;
    }


    /**
     * Update the target menu that was provided for this comm port controller.
     * The menu is greyed out while being updated and sorted in a case
     * insensitive fashion.
     */
    private void updateTargetMenu() {
        JMenu tMenu = getTargetMenu();

        // Disable the targetMenu while we're updating
        tMenu.setEnabled(false);
        tMenu.removeAll();

        // Create a new button group for menu items and loop through the port map
        menuItemGroup = new ButtonGroup();

        // Sort the port names in the list
        List menuNameList = new ArrayList(portNameMap.keySet());
        Collections.sort(menuNameList, String.CASE_INSENSITIVE_ORDER);

        Enumeration nameEnum = Collections.enumeration(menuNameList);

        while (nameEnum.hasMoreElements()) {
            String portKey = nameEnum.nextElement().toString();
            JMenuItem portItem  = (JMenuItem)portNameMap.get(portKey);
            menuItemGroup.add(portItem);

            // Check the menu port item if we have a match on a good port
            if (getSelectedPortName().equalsIgnoreCase(portKey)) {
                portItem.setSelected(true);
            }

            tMenu.add(portItem);
        }

        if (tMenu.getItemCount() > 0) {
            tMenu.addSeparator();
        }

        // Add "Autodetect" as the last item in the list
        JMenuItem autoItem = new JRadioButtonMenuItem("Autodetect");
        autoItem.setActionCommand(AUTODETECT_STRING);
        autoItem.addActionListener(itemActionListener);

        menuItemGroup.add(autoItem);
        portNameMap.put(AUTODETECT_STRING, autoItem);
        // Autodetect is checked only when no port item was selected above, so a selected port
        // keeps its check mark.
        if (menuItemGroup.getSelection() == null) autoItem.setSelected(true);
        tMenu.add(autoItem);

        // Fire the revalidate events and enable the menu
        tMenu.updateUI();
        tMenu.setEnabled(true);
        tMenu.repaint();
    }


	/**
	 * Generate a pretty name for this port name.
	 */
	private String getReadableNameForPortName(final String aPortName) {
        String osName = System.getProperty("os.name").toLowerCase();

        // On Mac OS X the "/dev/cu." prefix is stripped for display only; the full name stays as
        // the action command and map key.
        if (osName.indexOf("Mac OS X".toLowerCase()) >= 0) { // Macintosh
            return aPortName.replaceFirst("/dev/cu.", "");
        }

        if (osName.indexOf("Windows".toLowerCase()) >= 0) {
            return aPortName;
        }

        Debug.printMessage(Debug.L1, "Error: \""+ osName +"\" is not supported at this time.");

        return aPortName;
	}


	/**
	 * Since RXTX uses native libraries depending on what platform they are being
	 * loaded for, we need to check which OS the system is running so we can pick
	 * the proper library. Once we figure out which libraries need to be loaded,
	 * then we install them and let the ClassLoader do its magic. The RXTXcomm
	 * jar is loaded through the JarLoader.
	 */
	private boolean initCommLibraries() {
        String libFile = null;
        String sOS = System.getProperty("os.name").toLowerCase();
        String jarPath = null;

		System.setSecurityManager(null);

		// First we check to see if RXTX is currently loaded.
		try {
		    // If RXTX is already loadable from the current class path, the bundled copy and the
		    // class loader change below are skipped.
		    Class.forName("gnu.io.RXTXCommDriver");
			Debug.printMessage(Debug.L2, "RXTX already loaded, skipping ClassLoader hooking");
            return true;
		} catch (ClassNotFoundException cnfe) {
			Debug.printMessage(Debug.L2, "No pre-existing versions of RXTX found. Proceeding with the load");
		} catch (NoClassDefFoundError ncd) {
			Debug.printMessage(Debug.L2, "No pre-existing versions of RXTX found. Proceeding with the load");
		} catch (UnsatisfiedLinkError err) {
			Debug.printMessage(Debug.L2, "No pre-existing versions of RXTX found. Proceeding with the load");
	    } catch (Throwable ex) {
		    Debug.printMessage(Debug.L2, "An unknown error occurred: "+ ex);

            return false;
        }

		try {
        	if (sOS.indexOf("Mac OS X".toLowerCase()) >= 0) { // Macintosh
                Debug.printMessage(Debug.L2, "Installing Mac libraries...");

				// Install the binary library for registration later
                jarPath = "/org/lorrotra/resources/serial/osx/RXTXcomm.jar";
				libFile = Installer.installTemporary("/org/lorrotra/resources/serial/osx/librxtxSerial.jnilib",
					"librxtxSerial", "jnilib");

	        } else if (sOS.indexOf("Windows".toLowerCase()) >= 0) {
                Debug.printMessage(Debug.L2, "Installing PC libraries...");
                jarPath = "/org/lorrotra/resources/serial/windows/RXTXcomm.jar";

				// A native library is only installed for a 32-bit JVM; on other values libFile
				// stays null and is registered as null below.
				String cpuBits = System.getProperty("sun.arch.data.model");
   	            if (cpuBits.equalsIgnoreCase("32")) {
					libFile = Installer.installTemporary("/org/lorrotra/resources/serial/windows/x86_32/rxtxSerial.dll",
					    "rxtxSerial", "dll");
   	            } else if (cpuBits.equalsIgnoreCase("64")) {
   	                Debug.printMessage(Debug.L1, "64-bit JVMs are not supported. Please change your settings to use a 32-bit JVM instead.");
   	            } else {
					Debug.printMessage(Debug.L1, "Unknown CPU architecture, skipping binary blob loading");
   	            }

            } else {
                Debug.printMessage(Debug.L1, "Error: \""+ sOS +"\" is not supported at this time.");
            }
		} catch (InstallerException ex) {
		    Debug.printMessage(Debug.L1, "Installation failed: "+ ex.getMessage());
		    libFile = null;
        }

		try {
			ClassLoader hookedCl = JarClassLoader.getDefaultClassLoader();

			// Move the JarClassLoader above its former parent, directly below the grandparent
			ClassLoader gparentCl = hookedCl.getParent().getParent();
			if (hookedCl.getParent() != null) {

				// The private parent field of ClassLoader is rewritten by reflection so the
				// JarClassLoader sits above its former parent and gets asked first for classes.
				Field parentField = ClassLoader.class.getDeclaredField("parent");
				parentField.setAccessible(true);
				// Make the JarClassLoader the parent of its former parent
				parentField.set(hookedCl.getParent(), hookedCl);
				// Attach the JarClassLoader to the former grandparent
				parentField.set(hookedCl, gparentCl);
			} else {
				Debug.printMessage(Debug.L1, "Error in loadCommLibraries: JarClassLoader's parent is null. Skipping the hook.");
			}
		} catch (Exception ex) {
			Debug.printMessage(Debug.L1, "Failed to load libraries: "+ ex);
			Debug.printMessage(Debug.L2, ex.getMessage());
			return false;
		}

		try
		{
			JarLoader jldr = JarLoader.getDefaultLoader();

			// Register the libraries
			jldr.registerLibrary("rxtxSerial", libFile);

			jldr.loadJar(getClass().getResource(jarPath));

			// Register and initialize RXTX driver
			Class commDriverClass = JarClassLoader.getDefaultClassLoader().loadClass("gnu.io.RXTXCommDriver");
			Object commDriver = commDriverClass.newInstance();
			Method cmInitialize = commDriverClass.getMethod("initialize",null);
			cmInitialize.invoke(commDriver, null);
			return true;
		} catch (IOException ioe) {
			Debug.printMessage(Debug.L1, "An IO Exception has occurred: "+ ioe.getMessage());

			return false;
		} catch (Exception ex) {
			Debug.printMessage(Debug.L1, "Error registering libraries: "+ ex.getMessage());

			return false;
		}
	}
}
