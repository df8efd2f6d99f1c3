/*
 * Starts the program as user bob against a test server whose root has only an alice folder, and
 * expects it to run locally: the remote preference stays false and the chooser's view is not
 * remote. ServerHelper then initializes for alice while the server runs and fails after it stops,
 * leaving the preference false.
 */
package org.lorrotra.io;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.lorrotra.AppletHost;
import org.lorrotra.Coder;
import org.lorrotra.TestSupport;
import org.lorrotra.common.ICDUserPreferences;

public class RemoteStartTest {
   @Test
   public void startsLocalWhenTheServerRefusesOrIsDown() throws Exception {
      File root = Files.createTempDirectory("server").toFile();
      new File(root, "alice").mkdir();
      // The one-element array lets TestSupport.server hand back the process that TestSupport.stop
      // ends later.
      Process[] server = new Process[1];
      String cgiPath = TestSupport.server(root, server);
      AppletHost.main(new String[] { "USER_ID=bob", "CGI_PATH=" + cgiPath });
      TestSupport.await(Coder.class);
      assertFalse(ICDUserPreferences.getUserPreferences().getBooleanForKey("icode.server.remote"));
      assertFalse(ICDFileUtil.getFileSystemView() instanceof RemoteFileSystemView);

      assertTrue(ServerHelper.getDefaultServerHelper().initialize("alice", cgiPath, null));
      TestSupport.stop(server);
      assertFalse(ServerHelper.getDefaultServerHelper().initialize("alice", cgiPath, null));
      assertFalse(ICDUserPreferences.getUserPreferences().getBooleanForKey("icode.server.remote"));
   }
}
