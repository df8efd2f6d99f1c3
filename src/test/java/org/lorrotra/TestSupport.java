package org.lorrotra;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Finds the program's windows as a user sees them, and runs the board stand-ins. */
public class TestSupport {
   /** Waits for a showing component of the given type. */
   public static <T> T await(Class<T> type) throws InterruptedException {
      // Waits up to 300 × 100 ms = 30 s.
      for (int i = 0; i < 300; i++) {
         for (Window w : Window.getWindows()) {
            // Window.getWindows also lists windows left over from earlier tests, so only showing
            // ones are searched.
            T found = w.isShowing() ? find(w, type) : null;
            if (found != null) return found;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no " + type.getSimpleName() + " shown");
   }

   /**
    * Depth-first, starting with c itself. The first match in component order wins.
    */
   private static <T> T find(Component c, Class<T> type) {
      if (type.isInstance(c)) return type.cast(c);
      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents()) {
            T found = find(child, type);
            if (found != null) return found;
         }
      return null;
   }

   /** Answers the next file chooser with the given file, from another thread; returns where it showed, once it has. */
   public static File[] answerChooser(final File file) {
      // Filled later by the thread; null until the chooser has shown.
      File[] shown = new File[1];
      new Thread(() -> {
         try {
            JFileChooser fc = await(JFileChooser.class);
            shown[0] = fc.getCurrentDirectory();
            // Both run on the event dispatch thread. approveSelection closes the chooser as if the
            // user pressed its approve button.
            SwingUtilities.invokeLater(() -> { fc.setSelectedFile(file); fc.approveSelection(); });
         } catch (InterruptedException e) { }
      }).start();
      return shown;
   }

   /** Starts a pseudo-terminal named port and, if script is not null, the stand-in on its other end. */
   public static Process[] standIn(String port, String script, File memory) throws Exception {
      // "/dev/ttyS80" gives "/tmp/ttyS80-device".
      Path device = Paths.get("/tmp/" + new File(port).getName() + "-device");
      // Deleted so the wait below sees only the link this socat makes.
      Files.deleteIfExists(device);
      Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
            "pty,raw,echo=0,link=" + device).inheritIO().start();
      // Waits up to 5 s for both links to exist.
      for (int i = 0; i < 50 && !(Files.exists(device) && new File(port).exists()); i++) Thread.sleep(100);
      if (script == null) return new Process[] { socat };
      Process board = new ProcessBuilder("python3", "stubs/" + script, device.toString(), memory.getPath())
            .inheritIO().start();
      // A fixed half second lets the script open the device. There is no handshake.
      Thread.sleep(500);
      // The board comes first, so stop ends it before socat.
      return new Process[] { board, socat };
   }

   /** Starts the server stand-in on a free port for the user folders in root; returns its CGI_PATH. */
   public static String server(File root, Process[] started) throws Exception {
      int port;
      try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
      started[0] = new ProcessBuilder("python3", "stubs/cgi_server.py", "" + port, root.getPath()).inheritIO().start();
      // Tries to connect for up to 5 s, then returns even if the server never answered.
      for (int i = 0; i < 50; i++) {
         try (java.net.Socket s = new java.net.Socket("localhost", port)) { break; } catch (java.io.IOException e) { Thread.sleep(100); }
      }
      return "http://localhost:" + port + "/cgi-bin";
   }

   public static void stop(Process[] processes) throws InterruptedException {
      // waitFor makes sure the process has ended before the next test opens the same port.
      for (Process p : processes) { p.destroy(); p.waitFor(); }
   }
}
