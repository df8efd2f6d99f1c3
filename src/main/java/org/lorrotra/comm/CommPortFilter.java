package org.lorrotra.comm;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorrotra.common.Debug;

/**
 * This class is used alongside a <tt>CommPortController</tt> for filtering
 * and sorting the serial ports. This also uses RegularExpressions (RegEx)
 * for determining if a serial port matches the pattern, thus allowing more
 * flexability in the filtering.
 *
 */
public class CommPortFilter
{
    /** A list of the compiled patterns */
    private List matchPatterns = null;


    /**
     * Create a filter object that can be used for filtering and sorting serial
     * ports provided by RXTX. The aPatternlist provides the match patterns
     * that are used by this object for querying serial ports for use.
     *
     * @param aPatternList The list of patterns used in matching serial ports.
     */
    public CommPortFilter(List aPatternList) {
        // A missing list means no filtering
        if (aPatternList == null) aPatternList = Collections.EMPTY_LIST;
        // Iterate through the list and precompile the RegExes
        Iterator patternIter = aPatternList.iterator();
        // Each pattern is compiled once, case-insensitively; an invalid pattern is logged and
        // skipped, so the filter still works with the rest.
        matchPatterns = new ArrayList(aPatternList.size());
        while(patternIter.hasNext()) {
            String pattern = patternIter.next().toString();

            try {
                Pattern matchPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                matchPatterns.add(matchPattern);
            } catch (Exception e) {
                Debug.printMessage(Debug.L1, "Invalid RegEx \""+ pattern +"\": "+ e);
            }
        }
    }


    /**
     * Create a filter object that can be used for filtering and sorting serial
     * ports provided by RXTX. The aPatternArray provides the match patterns
     * that are used by this object for querying serial ports for use.
     *
     * @param aPatternArray The array of patterns used in matching serial ports.
     */
    public CommPortFilter(String[] aPatternArray) {
        this(Arrays.asList(aPatternArray));
    }


    /**
     * Get a <tt>List</tt> of <tt>CommPortIdentifiers</tt> matching the
     * patterns provided whn creating this class.
     *
     * @return A list of CommPortIdentifiers
     */
    public List getFilteredPortList() {
        // With no valid patterns every port is returned unfiltered, so a bad or empty preference
        // list never hides all ports.
        if (matchPatterns == null || matchPatterns.size() == 0) {
            Debug.printMessage(Debug.L2, "No valid match patterns.");

            // No match patterns, return all comm ports
            return Collections.list(CommPortIdentifier.getPortIdentifiers());
        }

        List addedPorts = new ArrayList();
        List validCommPorts = new ArrayList();
        Enumeration cpEnumerator = CommPortIdentifier.getPortIdentifiers();

        while(cpEnumerator.hasMoreElements()) {
            Iterator filterIterator = matchPatterns.iterator();
            CommPortIdentifier currentPort = (CommPortIdentifier)cpEnumerator.nextElement();
            String currentPortName = currentPort.getName();

            while(filterIterator.hasNext()) {
                Pattern cPattern = (Pattern)filterIterator.next();
                Matcher cMatcher = cPattern.matcher(currentPortName);

                Debug.printMessage(Debug.L4, "Filtering port \""+ currentPortName +"\" using pattern \""+ cPattern.pattern() +"\"");

                // A port is added only once even if several patterns match it, and it is kept in
                // the order the driver enumerates ports. find() accepts a match anywhere in the
                // name, so a pattern must use anchors to match the whole name.
                if (!addedPorts.contains(currentPortName) && cMatcher.find()) {
                    Debug.printMessage(Debug.L3, "Matched port \""+ currentPortName +"\" against pattern \""+ cPattern.pattern() +"\"");

                    // We have a match. Store the port for future use or later retrieval
                    validCommPorts.add(currentPort);
                    addedPorts.add(currentPort.getName());
                } else {
                    Debug.printMessage(Debug.L4, "Port \""+ currentPortName +"\" did not match \""+cPattern.pattern() +"\"");
                }
            }
        }

        return validCommPorts;
    }


    /**
     * Gets the <tt>Enumeration</tt> equivalent to {@link #getFilteredPortList()}.
     *
     * @return A <tt>Enumeration</tt> of the port list
     */
    public Enumeration getFilteredPortIdentifiers() {
        return Collections.enumeration(getFilteredPortList());
    }
}
