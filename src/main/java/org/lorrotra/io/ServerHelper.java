package org.lorrotra.io;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ho.yaml.Yaml;
import org.ho.yaml.exception.YamlException;
import org.lorrotra.common.CompilerMessage;
import org.lorrotra.common.CompilerResult;
import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.Extensions;
import org.lorrotra.common.ICDUserPreferences;

/**
 Class for handling the functional details of communication with the server. Supports
 for loading (which also includes validating and checking), saving,
 deleting, moving, creating directories, listing files, and compiling.
 <br/><br/>
 Usage: the class is first initialized with parameters obtained from an {@link Applet} or by a
 user id. Once it is initialized, you can access any of the above methods.
 <br/><br/>
 For each of the above functions, an equivalent CGI &quot;wrapper&quot; script must be
 present on the server and must contain a &quot;yml_&quot; prefix.
 <br/><br/>
 Each script must return the following key/value mappings:
 <br/>
 <ul>
 <li>result - &quot;1&quot; for success, &quot;0&quot; for failure.</li>
 <li>message - optional and required depending upon implementation. This is the most
 detailed message about the success or failure of the operation.</li>
 <li>file - a sub map with more relevant information related to the file being modified/retrieved.</li>
 </ul>
 */
public class ServerHelper {

    // The server script outputs
    private static final String CGI_FAILURE = "0";
    /**
     * Results are compared ignoring case.
     */
    private static final String CGI_SUCCESS = "1";

    // The server scripts inputs
    private static final String CGI_PARAM_USERID = "UserId";
    private static final String CGI_PARAM_FILE = "File";
    private static final String CGI_PARAM_NEWNAME = "NewName";
    private static final String CGI_PARAM_TYPE = "Type";
    private static final String CGI_PARAM_SHOWTYPES = "ListTypes";
    private static final String CGI_PARAM_FILEDATA = "FileData";
    private static final String CGI_PARAM_DECODE = "Decode";
    private static final String CGI_PARAM_CHIP = "Chip";

    // The server scripts
    private static final String CGI_SCRIPT_INITIALIZE = "yml_initialize.cgi";
    private static final String CGI_SCRIPT_LIST = "yml_listfiles.cgi";
    private static final String CGI_SCRIPT_LOAD = "yml_loadfile.cgi";
    private static final String CGI_SCRIPT_SAVE = "yml_savefile.cgi";
    private static final String CGI_SCRIPT_RENAME = "yml_movefile.cgi";
    private static final String CGI_SCRIPT_DELETE = "yml_deletefile.cgi";
    private static final String CGI_SCRIPT_MKDIR = "yml_makedir.cgi";
    private static final String CGI_SCRIPT_VALIDATE = "yml_validatefile.cgi";
    private static final String CGI_SCRIPT_COMPILE = "yml_compilefile.cgi";

    // The server output keys
    private static final String CGI_KEY_RESULT = "result";
    private static final String CGI_KEY_MESSAGE = "message";

    /**
     * This is appended as the last path segment of the codebase. Changing it after initialization
     * does not change the stored codebase.
     */
    public static String CGI_VERSION = "27Apr2008";
    
    private URL codebase = null;        //CGI Codebase
    private String userid = null;       //User id of the user we will initialize this to
    private String hexfile = null;
    private String username = null;
    private boolean bShowCompilerWarnings = false;
    private boolean bIsInitialized = false;

    public StringBuffer hexfilearray = new StringBuffer();  //Stores the byte array of the hex file

    // Singleton instance
    private static ServerHelper defaultHelper = null;
    /**
     Factory method to get the singleton instance of ServeHelper in class.
     If a ServerHelper is not yet created, it will call the default
     constructor to create one.
     @return a ServerHelper for use with a server
     @see #ServerHelper
     */
    public static synchronized ServerHelper getDefaultServerHelper() {
        // Synchronized so that two threads calling this together cannot create two instances. The
        // other methods are not synchronized.
        if (defaultHelper == null)
            defaultHelper = new ServerHelper();
        return defaultHelper;
    }

    /**
     Default constructor for setting up a ServerHelper.
     This is the CGI object that does everything.
     */
    private ServerHelper() {
    }

    /**
     Initializes the CGI helper
     @param applet instance on which to get parameters for initialization
     @return true if successfully initialized
     */
    public boolean initialize(Applet applet, String sChip) {
        String sCodeBase;
        username = applet.getParameter("USER_NAME");


        sCodeBase = applet.getParameter("CGI_PATH");
        // Always prefer a codebase specified thru a PARAM in the applet
        if (sCodeBase == null) {
            sCodeBase = applet.getCodeBase().toString();
            // The version segment is added here, so the check in the main initialize does not add
            // it again.
            sCodeBase = sCodeBase + "cgi-bin/" + CGI_VERSION;
        }
        Debug.printMessage(Debug.L2, "The init(Applet,String) codebase is \"" + sCodeBase + "\"");
        return initialize(applet.getParameter("USER_ID"), sCodeBase, sChip);
    }

    /**
     Initializes the CGI object.
     @param pUser the user id used to access the remote server.
     @return true if successfully initialized
     */
    public boolean initialize(String pUser) {
        // The codebase of an earlier initialization is kept
        return initialize(pUser, (codebase != null) ? codebase.toString() : null, null);
    }

    /**
     Initializes the CGI helper for use.
     @param pUser the user id used to access the remote server.
     @param pCodebase the location to execute the CGI scripts in.
     @param pChip the chip to use, or null to use the server default.
     @return true if successfully initialized
     */
    public boolean initialize(String pUser, String pCodebase, String pChip) {
        Map scriptResults;
        Map mParams = new HashMap(5);

        userid = pUser;

        // The user id is overwritten before this test. A null user leaves getUserId returning null
        // and marks the helper uninitialized without contacting the server.
        if (pUser == null) {
            bIsInitialized = false;
            return false;
        }

        // A name taken from the applet wins. Otherwise the user id stands in, and a later
        // initialize keeps whichever name was set first.
        if (username == null)
            username = userid;
        Debug.printMessage(Debug.L2, "The userid is " + pUser);
        if (pChip != null && pChip.length() > 0) {
            mParams.put(CGI_PARAM_CHIP, pChip);
        }

        try {
            // A null codebase is thrown into the catch so that it shares the failure path,
            // including clearing the remote preference.
            if (pCodebase == null)
                throw new NullPointerException("Invalid codebase");
            else {
                // The codebase always ends with the version segment. A codebase kept from an
                // earlier initialization therefore is not extended a second time.
                if (!pCodebase.endsWith(CGI_VERSION))
                    pCodebase += "/" + CGI_VERSION;
                Debug.printMessage(Debug.L2, "The main init codebase is \"" + pCodebase + "\"");
                codebase = new URL(pCodebase);
            }
            scriptResults = executeScript(CGI_SCRIPT_INITIALIZE, mParams);
            // The initialize reply must carry a message key. Without one, the NullPointerException
            // lands in the catch below and initialization fails.
            Debug.printMessage(Debug.L3, scriptResults.get(CGI_KEY_MESSAGE).toString());
            if (scriptResults.get(CGI_KEY_RESULT).toString().equalsIgnoreCase(CGI_FAILURE)) {
                // The remote preference tracks whether the last contact worked. executeScript also
                // clears it on any transport failure.
                ICDUserPreferences.getUserPreferences().setBooleanForKey("icode.server.remote", false);
                bIsInitialized = false;
                return false;
            }

        } catch (Exception e) {
            Debug.printMessage(Debug.L1, "A fatal error occurred in ServerHelper: " + e.getMessage());
            ICDUserPreferences.getUserPreferences().setBooleanForKey("icode.server.remote", false);
            bIsInitialized = false;
            return false;
        }
        // Initialization succeeds on any result other than "0". The other operations here require
        // exactly "1" before they report success.
        bIsInitialized = true;
        ICDUserPreferences.getUserPreferences().setBooleanForKey("icode.server.remote", true);
        return true;
    }

    /**
     Is Initialized true.
     @return true if the server helper has already been initialized.
     */
    public boolean isInitialized() {
        return bIsInitialized;
    }

    /**
     List files. This is the equivalent of a long listing of the contents of a directory.
     @param aFile directory containing the files to list.
     @return an array containing the listing of the files.
     */
    public Map[] listFiles(RemoteFile aFile, String[] showTypes) {
        Map scriptParams;
        Map scriptResults;

        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in listFiles: ServerHelper has not been initialized yet!");
            return null;
        }

        scriptParams = new HashMap();
        // With no file, no File parameter is sent, leaving the directory choice to the server.
        if (aFile != null)
            scriptParams.put(CGI_PARAM_FILE, aFile.getPath());
        scriptParams.put(CGI_PARAM_TYPE, Extensions.getTypeForExtension("dir"));
        StringBuffer types = new StringBuffer(Extensions.getTypeForExtension("dir"));
        // showTypes must be non-null. The directory type always comes first, so {"c", "h"} is sent
        // as the directory type followed by ";c;h". An empty array lists directories only.
        for (int i = 0; i < showTypes.length; i++) {
            types.append(";" + showTypes[i]);
        }
        scriptParams.put(CGI_PARAM_SHOWTYPES, types.toString());
        scriptResults = executeScript(CGI_SCRIPT_LIST, scriptParams);
        if (scriptResults.get(CGI_KEY_RESULT).toString().equalsIgnoreCase(CGI_SUCCESS)) {
            // A successful reply must hold a "files" list. The returned array keeps the server's
            // order.
            List fileList = (List) scriptResults.get("files");
            Iterator listIter = fileList.iterator();
            int idx = 0;
            Map[] listMap = new Map[fileList.size()];

            while (listIter.hasNext()) {
                Map fileInfo = (Map) listIter.next();
                debug_printFileInfo(fileInfo);
                listMap[idx++] = fileInfo;
            }
            return listMap;
        }

        Debug.printMessage(Debug.L1, "List files failed: " + scriptResults.get(CGI_KEY_MESSAGE).toString());
        return null;
    }

    /**
     Loads the contents of a file in a StringBuffer.
     @param aFile file to load.
     @return String with contents of the file or null if there was a problem.
     */
    public StringBuffer loadFile(RemoteFile aFile) {
        Map scriptResults;
        Map scriptParams;

        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in loadFile: ServerHelper has not been initialized yet!");
            return null;
        }

        scriptParams = new HashMap();

        Debug.printMessage(Debug.L2, "Loading " + aFile.getName());
        scriptParams.put(CGI_PARAM_FILE, aFile.getPath());
        scriptParams.put(CGI_PARAM_TYPE, ICDFileUtil.getType(aFile));
        scriptResults = executeScript(CGI_SCRIPT_LOAD, scriptParams);
        if (scriptResults.get(CGI_KEY_RESULT).toString().equalsIgnoreCase(CGI_SUCCESS)) {
            Map fileInfo = (Map) scriptResults.get("file");
            String encodingType = (String) scriptResults.get("encoding");
            String fileData = (String) scriptResults.get("data");

            // A reply without an encoding key is treated as ASCII.
            if (encodingType != null && !encodingType.equalsIgnoreCase("ascii")) {
                Debug.printMessage(Debug.L1, "" + fileInfo.get("name").toString()
                        + " loaded successfully but '"
                        + encodingType + "' is not supported");
                return null;
            }
            debug_printFileInfo(fileInfo);
            Debug.printMessage(Debug.L4, "Loaded: \n------\n" + fileData + "\n------");
            return new StringBuffer(fileData);
        }
        Debug.printMessage(Debug.L1, "Load file '" + aFile.getName() + "' failed: " + scriptResults.get(CGI_KEY_MESSAGE).toString());
        return null;
    }

    /**
     Deletes a file. Single file only.
     @param aFile file to load.
     @return true if the file was successfully deleted.
     */
    public boolean deleteFile(RemoteFile aFile) {
        Map scriptResults;
        Map scriptParams;

        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in deleteFile: ServerHelper has not been initialized yet!");
            return false;
        }

        scriptParams = new HashMap();
        scriptParams.put(CGI_PARAM_FILE, aFile.getPath());
        scriptParams.put(CGI_PARAM_TYPE, ICDFileUtil.getType(aFile));
        scriptResults = executeScript(CGI_SCRIPT_DELETE, scriptParams);
        if (scriptResults.get(CGI_KEY_RESULT).toString().equalsIgnoreCase(CGI_SUCCESS))
            return true;
        Debug.printMessage(Debug.L1, "Delete \"" + aFile.getName() + "\" failed " + scriptResults.get(CGI_KEY_MESSAGE).toString());
        return false;
    }

    /**
     Make a directory.
     @param aFile directory to create.
     @param bIntermediate true to make all the intermediate patch components, false otherwise.
     @return true if the file was successfully created.
     */
    public boolean makeDirectory(RemoteFile aFile, boolean bIntermediate) {
        Map scriptResults;
        Map scriptParams;

        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in makeDirectory: ServerHelper has not been initialized yet!");
            return false;
        }

        scriptParams = new HashMap();
        scriptParams.put(CGI_PARAM_TYPE, Extensions.getTypeForExtension("dir"));
        scriptParams.put(CGI_PARAM_FILE, aFile.getPath());
        // Recursive is sent only when wanted. Its absence asks for a single directory.
        if (bIntermediate)
            scriptParams.put("Recursive", "1");
        scriptResults = executeScript(CGI_SCRIPT_MKDIR, scriptParams);
        if (scriptResults.get(CGI_KEY_RESULT).toString().equalsIgnoreCase(CGI_SUCCESS))
            return true;
        Debug.printMessage(Debug.L1, "MKDIR \"" + aFile.getPath() + "\" failed " + scriptResults.get(CGI_KEY_MESSAGE).toString());
        return false;
    }

    /**
     Move/rename a file.
     @param aFileName file to be renamed.
     @param aNewName new name of the file.
     @param aFileExtension filename extension of the file to be renamed.
     @return true if the file was successfully moved/renamed.
     */
    public boolean moveFile(String aFileName, String aNewName, String aFileExtension) {
        Map scriptResults;
        Map scriptParams;

        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in moveFile: ServerHelper has not been initialized yet!");
            return false;
        }

        scriptParams = new HashMap();
        scriptParams.put(CGI_PARAM_FILE, aFileName);
        scriptParams.put(CGI_PARAM_NEWNAME, aNewName);
        scriptParams.put(CGI_PARAM_TYPE, aFileExtension);
        scriptResults = executeScript(CGI_SCRIPT_RENAME, scriptParams);
        if (scriptResults == null) {
            Debug.printMessage(Debug.L1, "Oh shit...");
            return false;
        } else if (scriptResults.get(CGI_KEY_RESULT) == null) {
            Debug.printMessage(Debug.L1, "Crap, really broken");
            return false;
        }
        if (scriptResults.get(CGI_KEY_RESULT).toString().equalsIgnoreCase(CGI_SUCCESS))
            return true;
        Debug.printMessage(Debug.L1, "Move file \"" + aFileName + "\" failed: " + scriptResults.get(CGI_KEY_MESSAGE).toString());
        return false;
    }

    /**
     Saves the contents of a string to a file.
     @param aFileName file to save the contents into.
     @param aFileData string containing the contents of the file.
     @param aFileExtension filename extension of the file to be saved.
     @return the details of the saved file, or null if saving failed.
     @see #saveFile(String, String, String, boolean)
     */
    public Map saveFile(String aFileName, String aFileData, String aFileExtension) {
        return saveFile(aFileName, aFileData, aFileExtension, false);
    }

    /**
     Saves the contents of a string to a file.
     <b>Note: </b> The data is URL encoded before it is posted, so &amp; and any other URL special characters
     do not unexpectedly end and restart the POST parameter data. It is not compressed.
     @param aFileName file to save the contents into.
     @param aFileData string containing the contents of the file.
     @param aFileExtension filename extension of the file to be saved.
     @return the details of the saved file, or null if saving failed.
     @see #saveFile(String, String, String)
     */
    public Map saveFile(String aFileName, String aFileData, String aFileExtension, boolean encoded) {
        Map scriptResults;
        Map scriptParams;

        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in saveFile: ServerHelper has not been initialized yet!");
            return null;
        }

        scriptParams = new HashMap();
        scriptParams.put(CGI_PARAM_FILE, aFileName);
        // executeScript URL-encodes this along with every other parameter, so "a&b" is sent as
        // "a%26b" and cannot split the POST data.
        scriptParams.put(CGI_PARAM_FILEDATA, aFileData);
        scriptParams.put(CGI_PARAM_TYPE, aFileExtension);
        scriptResults = executeScript(CGI_SCRIPT_SAVE, scriptParams);
        if (scriptResults.get(CGI_KEY_RESULT).toString().equalsIgnoreCase(CGI_SUCCESS))
            return (Map) scriptResults.get("file");
        Debug.printMessage(Debug.L1, "Save file \"" + aFileName + "\" failed " + scriptResults.get(CGI_KEY_MESSAGE).toString());
        return null;
    }


    /**
     Compile file.
     @param fName filename of the file to compile.
     @param fExt file extension of file to compile.
     @param sChip chip to use for the compilation.
     @return results of compilation.
     @throws org.lorrotra.common.ErrorMessage if there's an error with the server helper (it wasn't initialized).
     */
    public CompilerResult compileFile(String fName, String fExt, String sChip) throws ErrorMessage {
        Map resultMap, params;
        String command = null;
        boolean status;
        Map resultFile;
        CompilerResult cr;
        List errors, warnings;
        Iterator listIter = null;

        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in compileFile: ServerHelper has not been initialized yet!");
            throw new ErrorMessage(ErrorMessage.GENERAL_ERROR, "The server helper was not initialized properly");
        }

        params = new HashMap();
        params.put(CGI_PARAM_FILE, fName);
        params.put(CGI_PARAM_TYPE, fExt);
        // A null chip makes executeScript fail. That reaches this method as the remote-error
        // branch below, carrying the generic no-reply message.
        params.put(CGI_PARAM_CHIP, sChip);
        resultMap = executeScript(CGI_SCRIPT_COMPILE, params);
// Here we parse the messages.
        resultMap.get(CGI_KEY_RESULT).toString();
        // A message key marks a remote error. Only a reply without one carries the command, file,
        // errors and warnings read below.
        if (resultMap.get(CGI_KEY_MESSAGE) == null) {
            command = resultMap.get("command") != null ? resultMap.get("command").toString() : "";
            status = resultMap.get(CGI_KEY_RESULT).toString().equals(CGI_SUCCESS);
            resultFile = (Map) resultMap.get("file");
            cr = new CompilerResult(command, (resultFile != null) ? new RemoteFile(resultFile) : null, status);
            errors = (List) resultMap.get("errors");
            warnings = (List) resultMap.get("warnings");
            // Errors and warnings are reported in one list, errors first, so the result keeps the
            // server's order within each kind.
            errors.addAll(warnings);
            listIter = errors.iterator();

            while (listIter.hasNext()) {
                Map response = (Map) listIter.next();
                String file = response.get("file").toString();
                String message = response.get("message").toString();
                String type = response.get("type").toString();
                // The line must be an integer. A NumberFormatException is unchecked and reaches
                // the caller of compileFile.
                int line = Integer.parseInt(response.get("line").toString());
                // An unrecognised type letter leaves the entry as a plain message.
                int itype = CompilerMessage.MESSAGE;

                // w = warning, e = error, m = message
                if (type.equalsIgnoreCase("w"))
                    itype = CompilerMessage.WARNING;
                else if (type.equalsIgnoreCase("e"))
                    itype = CompilerMessage.ERROR;
                else if (type.equalsIgnoreCase("m"))
                    itype = CompilerMessage.MESSAGE;
                CompilerMessage cm = new CompilerMessage(itype, message, file, line);
                cr.add(cm);
            }
        } else {
            // Remote errors are reported as a single message with no file line, using -1.
            CompilerMessage cm = new CompilerMessage(CompilerMessage.MESSAGE, resultMap.get(CGI_KEY_MESSAGE).toString(), "Remote error", -1);
            CompilerResult cr1 = new CompilerResult((String) resultMap.get("command"), false);
            cr1.add(cm);
            return cr1;
        }

        return cr;
    }

    /**
     Validate hex file.
     @param aFile file to validate.
     @return true if the hex file exists.
     */
    private boolean validateHexFile(RemoteFile aFile) {
        return (validateFile(aFile, Extensions.getTypeForExtension("hex")) != null);
    }

    /**
     Validates the existence and extent of the file. This returns a Map which includes the
     size, permissions, etc, which can be displayed to the user.
     @param aFile file to validate.
     @return a Map with the file's details if it exists, null if the file doesn't exist.
     */
    public Map validateFile(RemoteFile aFile) {
        return validateFile(aFile, null);
    }

    /**
     Validates the existence and extent of the file. This returns a Map which includes the
     size, permissions, etc, which can be displayed to the user.
     @param aFile file to validate.
     @param fExt the file extension of the file to validate (used to get specific file type information)
     @return a Map with the file's details if it exists, null if the file doesn't exist.
     */
    public Map validateFile(RemoteFile aFile, String fExt) {
        Map resultMap, params;
        String fName;

        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in validateFile: ServerHelper has not been initialized yet!");
            return null;
        }

        fName = aFile.getPath();
        // A blank extension falls back to the file's own type, then to the generic "*" type.
        if (fExt == null || fExt.trim().length() == 0) {
            fExt = ICDFileUtil.getType(aFile);
            if (fExt == null)
                fExt = Extensions.getTypeForExtension("*"); // fall back to the generic type
        }
        params = new HashMap();
        Debug.printMessage(Debug.L2, "Validating file for " + fName + " of type " + fExt + ".");
        params.put(CGI_PARAM_FILE, fName);
        params.put(CGI_PARAM_TYPE, fExt);
        resultMap = executeScript(CGI_SCRIPT_VALIDATE, params);
        if (resultMap.get(CGI_KEY_RESULT).toString().equalsIgnoreCase(CGI_SUCCESS)) {
            Debug.printMessage(Debug.L2, fName + " exists.");
            return (Map) resultMap.get("file");
        }
        Debug.printMessage(Debug.L1, "Validate failed for \"" + fName + "\"");
        Debug.printMessage(Debug.L2, "\tError: " + resultMap.get(CGI_KEY_MESSAGE).toString());
        return null;
    }

    /**
     Loads the hex file for download
     @param fname path and filename of the hex file
     @return byte[] array of bytes read from the file or null if the helper is not initialized.
     @throws org.lorrotra.common.ErrorMessage if the hex file is inavlid
     */
    public byte[] loadHexFile(RemoteFile fname) throws ErrorMessage {
        if (!bIsInitialized) {
            Debug.printMessage(Debug.L1, "Error in loadHexFile: ServerHelper has not been initialized yet!");
            return null;
        }

        String line;
        int iCurr = 0;

        // Loading a hex file costs two requests: a validate call with the hex type, then the load
        // itself.
        if (validateHexFile(fname)) {
            StringBuffer result = loadFile(fname);
            if (result != null) {    //Read in the hex file now!
                byte[] buffer;
                String[] hexFileArray = result.toString().split("\n");

                // The buffer allows 42 bytes per line on average. Parsing more than that runs the
                // index past the end, and the catch below reports it as a HEX_FILE_ERROR.
                buffer = new byte[hexFileArray.length * 42];
                int totalBytes = 0;

                Arrays.fill(buffer, (byte) 0xFF);
                for (int i = 0; i < hexFileArray.length; i++) {
                    line = hexFileArray[i];

                    // split drops trailing empty strings, so a final newline is accepted. A blank
                    // line in the middle of the file is rejected.
                    if (line.length() < 1)
                        throw new ErrorMessage(ErrorMessage.HEX_FILE_ERROR, "Line " + i + " is empty in the hex file.");
                    if (line.startsWith(":")) {
                        // Record type 01 marks the end of file
                        if (line.substring(7).startsWith("01"))
                            break;
                        try {
                            for (int j = 1; j < line.length(); j += 2) {
                                // Every pair of hex digits after the ':' becomes one byte,
                                // including the length, address, type and checksum fields. For
                                // example, ":0100000041BE" adds the 6 bytes 01 00 00 00 41 BE. A
                                // pair like "FF" parses to 255 and is cast to -1. An odd-length
                                // line makes substring throw, which is also reported as a
                                // HEX_FILE_ERROR.
                                buffer[totalBytes++]=(byte)Integer.parseInt(line.substring(j,j+2),0x10);
                            }
                        } catch (Exception ex) {
                            throw new ErrorMessage(ErrorMessage.HEX_FILE_ERROR, "Incorrect byte format on line " + i + ". Error: " + ex.getMessage());
                        }
                    } else
                        throw new ErrorMessage(ErrorMessage.HEX_FILE_ERROR, "Line " + i + " is invalid.");
                }
                // Only the bytes actually parsed are returned, so the result length is the number
                // of digit pairs read before the end record.
                byte[] newBuffer = new byte[totalBytes];
                System.arraycopy(buffer, 0, newBuffer, 0, totalBytes);
                return newBuffer;
            } else
                throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Unable to load hex file.");
        } else
            throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "No hex file available for download.");
    }

    //The actual CGI script execution engine
    Map executeScript(String aScriptName, Map aParams) {
        Iterator paramIterator; //Iterator over aParams object

        URL requestURI; //Used for internet communications
        URLConnection requestConn;

        StringBuffer remoteQuery; //Query to server
        Map resultMap = null; //Represents the raw results read from the webpage
        OutputStreamWriter writer = null; //Writer used to write a stream to the web service
        InputStreamReader reader = null; //Reader used to read results from web service
        StringBuffer remoteResult = null; //Builds a string of results from the HTML page
        char[] cbuf;
        int read_len;
        boolean bLoadInterrupted = true;

        // This writes into the caller's map and replaces any UserId the caller put there. It also
        // means the query always has at least one pair, so dropping the last character below
        // always removes an '&'.
        aParams.put(CGI_PARAM_USERID, userid);
        paramIterator = aParams.keySet().iterator();
        remoteQuery = new StringBuffer();

        try { //Everything bad somewhere in this thing will be dealt with down below
            while (paramIterator.hasNext()) { //Contruct query
                String key = paramIterator.next().toString();

                Debug.printMessage(Debug.L3, "Execute Script: " + key + " => '" + aParams.get(key) + "'");
                // Every value must be non-null. A null value throws at toString, and the catch
                // below turns that into the failure reply. Parameters come out of a HashMap in no
                // fixed order, so the scripts must read them by name.
                remoteQuery.append(URLEncoder.encode(key, "UTF-8") + "=" +
                        URLEncoder.encode(aParams.get(key).toString(), "UTF-8") + "&");
            }
            remoteQuery.deleteCharAt(remoteQuery.length() - 1); //Drop the trailing '&'
            requestURI = new URL(codebase.toString() + "/" + aScriptName); //Create connection
            requestConn = requestURI.openConnection();
            // Writing a request body makes an HTTP connection send a POST.
            requestConn.setDoOutput(true);

            // URL encoding leaves only ASCII characters, so the writer's platform default charset
            // does not change the bytes sent.
            writer = new OutputStreamWriter(requestConn.getOutputStream()); //Send the query as POST data
            writer.write(remoteQuery.toString());
            writer.flush(); //Make sure the data gets written.

            remoteResult = new StringBuffer(); //Read it all into a StringBuffer
            read_len = -1;
            cbuf = new char[1024];

            reader = new InputStreamReader(requestConn.getInputStream());
            while ((read_len = reader.read(cbuf)) != -1) {
                remoteResult.append(cbuf, 0, read_len);
            }
        } catch (Exception ioe) {
            ICDUserPreferences.getUserPreferences().setBooleanForKey("icode.server.remote", false);
            Debug.printMessage(Debug.L1, "An exception has occurred in ExecuteScript: " + ioe.toString());
            ioe.printStackTrace();
            resultMap = null;
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ioe) {
            } //Ignore
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ioe) {
            } //Ignore
        }

        /*
         * Now we expect a Map of key,values that tell us the result and any associated data and possibly error messages.
         */
        while (bLoadInterrupted) {
            try {
                Debug.printMessage(Debug.L4, "\n" + remoteResult.toString());
                // A reply whose top level is not a YAML map throws ClassCastException here. It
                // takes the RuntimeException branch and ends as the failure reply below.
                resultMap = (Map) Yaml.load(new StringReader(remoteResult.toString()));
                bLoadInterrupted = false;
            } catch (YamlException ye) {
                Debug.printMessage("Malformed YAML response: " + ye.getMessage());
                bLoadInterrupted = false;
            } catch (RuntimeException re) {

                String exname = re.getClass().getName();

                // The loop repeats only when the exception's class name equals this string. Every
                // other outcome ends it after one pass.
                if (exname.equalsIgnoreCase("java.lang.InterruptedException")) {
                    bLoadInterrupted = true;
                    continue;
                }
                Debug.printMessage("executeScript failed with: " + re.getMessage());
                bLoadInterrupted = false;
            }
        }
        Debug.printMessage(Debug.L3, "Got result:\n" + remoteResult + "\n---\n");
        // A failed request or an unreadable reply is answered as a failure with a message, so the
        // callers take their failure branch.
        if (resultMap == null) {
            resultMap = new HashMap();
            resultMap.put(CGI_KEY_RESULT, CGI_FAILURE);
            resultMap.put(CGI_KEY_MESSAGE, "No valid reply from the server");
        }
        return resultMap;
    }

    public Reader getHexFileArray() {
        // The reader sees the buffer's contents at the moment of the call. Later appends are not
        // visible through it.
        return new StringReader(hexfilearray.toString());
    }

    byte getByte(String s) {
        // Short is used because a pair such as "FF" is 255, outside the range Byte.parseByte
        // accepts. The cast then gives -1. Only the first two characters are read.
        return (byte) Short.parseShort(s.substring(0, 2), 16);
    }

    public String getUserName() {
        return username;
    }

    public String getUserId() {
        return userid;
    }

    private void debug_printFileInfo(Map finfo) {
        String mtime = null;
        try {
            // mtime is read as seconds and scaled to milliseconds, so "1000" becomes new
            // Date(1000000). Only a non-numeric value is absorbed. A missing key still throws.
            mtime = new Date(Long.parseLong(finfo.get("mtime").toString()) * 1000).toString();
        } catch (NumberFormatException nfe) {
            mtime = "";
        }
        Debug.printMessage(Debug.L3, "\tFile name: " + finfo.get("name").toString());
        Debug.printMessage(Debug.L3, "\tFile path: " + finfo.get("path").toString());
        Debug.printMessage(Debug.L3, "\tFile size: " + finfo.get("size").toString() + " bytes");
        Debug.printMessage(Debug.L3, "\tCan read?: " + finfo.get("read").toString());
        Debug.printMessage(Debug.L3, "\tCan write?: " + finfo.get("write").toString());
        Debug.printMessage(Debug.L3, "\tLast Modified: " + mtime);
    }
}
