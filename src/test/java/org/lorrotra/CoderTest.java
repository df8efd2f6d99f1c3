/*
 * Starts the program through AppletHost, finds the shown Coder and checks its menus, its default
 * platform and its text display. It then switches the platform away and back and pastes from the
 * system clipboard, checking that the text arrives just once.
 */
package org.lorrotra;

import static org.junit.Assert.*;

import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.lorrotra.ui.CodeDisplay;
import org.lorrotra.ui.TextCodeDisplay;

public class CoderTest {
   /**
    * Finds a menu entry by its label. Separators are skipped, since getItem gives null for them.
    */
   private static JMenuItem item(JMenu menu, String text) {
      for (int i = 0; i < menu.getItemCount(); i++)
         if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) return menu.getItem(i);
      throw new AssertionError("no item " + text);
   }

   @Test
   public void startsInHostAndPastesOnceAfterPlatformSwitches() throws Exception {
      AppletHost.main(new String[0]);
      // await polls every 100 ms for up to 30 seconds until a showing Coder is found.
      Coder coder = TestSupport.await(Coder.class);
      JMenuBar bar = coder.getJMenuBar();
      assertEquals("File", bar.getMenu(0).getText());
      assertEquals("Edit", bar.getMenu(1).getText());
      assertEquals("Develop", bar.getMenu(2).getText());
      JMenu platform = (JMenu) item(bar.getMenu(3), "Platform");
      assertEquals(5, platform.getItemCount());
      assertTrue(item(platform, "Machine Science (ATMega)").isSelected());
      assertTrue(CodeDocument.getActiveDocument().getCodeDisplay() instanceof TextCodeDisplay);
      assertEquals(0, CodeDocument.getActiveDocument().getChipType());

      // Both clicks run in one event-thread task, so no other event falls between the switch and
      // the switch back.
      SwingUtilities.invokeAndWait(() -> {
         item(platform, "Super Cricket").doClick();
         item(platform, "Machine Science (ATMega)").doClick();
      });
      CodeDisplay display = CodeDocument.getActiveDocument().getCodeDisplay();
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("beep"), null);
      SwingUtilities.invokeAndWait(() -> display.requestFocusInWindow());
      // Waits up to five seconds (50 × 100 ms) for an editor pane to own the keyboard focus before
      // Paste is clicked.
      for (int i = 0; i < 50 && !(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JEditorPane); i++)
         Thread.sleep(100);
      SwingUtilities.invokeAndWait(() -> item(bar.getMenu(1), "Paste").doClick());
      // Getting "beep" and not "beepbeep" is what shows a single paste after the two switches.
      assertEquals("beep", display.getText());
   }
}
