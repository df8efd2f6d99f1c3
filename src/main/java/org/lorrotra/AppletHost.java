/*
 * Runs the Coder applet as a desktop program. main builds it on the event dispatch thread, gives
 * it an AppletHost as its stub and shows it in a window before calling init and start, as a
 * browser would. Parameters come from NAME=VALUE arguments, and the working folder serves as both
 * code base and document base.
 */
package org.lorrotra;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the part of the browser's applet plug-in: puts a Coder in a window,
 * answers its parameters from NAME=VALUE arguments, and gives the working
 * folder as its code base.
 */
public class AppletHost implements AppletStub {
	private final Map params = new HashMap();

	AppletHost(String[] args) {
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			// An argument with no '=', or with '=' as its first character, is skipped. "port=COM1"
			// gives key "port" and value "COM1", and a repeated name keeps its last value.
			if (eq > 0)
				params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
	}

	public static void main(final String[] args) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				final Coder coder = new Coder();
				coder.setStub(new AppletHost(args));
				JFrame frame = new JFrame("iCODE");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(coder);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						// JFrame passes the closing event to listeners before it applies
						// EXIT_ON_CLOSE, so stop and destroy run before the exit.
						coder.stop();
						coder.destroy();
					}
				});
				frame.setSize(800, 600);
				frame.setVisible(true);
				coder.init();
				coder.start();
				frame.validate();
			}
		});
	}

	public String getParameter(String name) {
		return (String) params.get(name);
	}

	public URL getCodeBase() {
		try {
			return new File(System.getProperty("user.dir")).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public boolean isActive() {
		return true;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
