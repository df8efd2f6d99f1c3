/*
 * Collects the outcome of one compile run: the command, a success flag, an optional output file,
 * an optional copy of the output bytes, and the diagnostics added to it. Messages are kept in
 * insertion order and sorted with CompilerMessage.MessageComparator only when they are read.
 */
package org.lorrotra.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CompilerResult {

	private List messages = null;
	private String command = null;
	private boolean bSucceeded = false;
	private File hexFile = null;
	private byte data[] = null;

	
	public CompilerResult(Map response) {
	}
	
	/**
	 * Same as the three-argument form with no result file, so getResultFile returns null.
	 */
	public CompilerResult(String command, boolean bOK) {
		this(command, null, bOK);
	}

	public CompilerResult(String command, File hexFile, boolean bOK) {
		messages = new ArrayList();
		this.command = command;
		this.bSucceeded = bOK;
		this.hexFile = hexFile;
	}
	
	/**
	 * Null messages are dropped, so getMessageCount counts only real ones.
	 */
	public void add(CompilerMessage msg) {
		if (msg != null) {
			messages.add(msg);
		}
	}
	
	/**
	 * Each call builds and sorts a fresh array, so the order follows whatever sort mode
	 * CompilerMessage.setSortType holds at the time of the call.
	 */
	public CompilerMessage[] getMessages() {
		CompilerMessage [] msgs = (CompilerMessage [])messages.toArray(new CompilerMessage [0]);
		Arrays.sort(msgs, new CompilerMessage.MessageComparator());
		return msgs;
	}
	
	public List messageList() {
		ArrayList result = new ArrayList(messages);
		Collections.sort(result, new CompilerMessage.MessageComparator());
		return result;
	}
	
	public int getMessageCount() {
		return messages.size();
	}
	
	public String getCommand() {
		return this.command;
	}
	
	public boolean didSucceed() {
		return this.bSucceeded;
	}

	public File getResultFile() {
		return this.hexFile;
	}
	
	/**
	 * The array is cloned on the way in and again on the way out, so no caller can change the
	 * stored bytes.
	 */
	public void setResultData(byte [] result) {
		this.data = result.clone();
	}
	
	public byte [] getResultData() {
		return data.clone();
	}

}
