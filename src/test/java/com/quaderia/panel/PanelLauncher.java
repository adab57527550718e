/*
 * The README's start: the host's part under Robolectric and no more. It starts the stubs/ panel
 * server unless one runs, signs the installed app with the update's key (host state), launches
 * MainActivity from the launcher intent and prints what the window shows whenever it changes,
 * until it is stopped. Its name does not end in Test, so the plain test run skips it.
 */
package com.quaderia.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanelLauncher {
  @Test
  public void run() throws Exception {
    Host.startServer(Host.UPDATE_APK, 8765);
    Host.signInstalledApp(Host.updateKey());
    MainActivity activity = Host.launch().get();
    String shown = "";
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      String now = "window: " + activity.getTitle()
          + "\n  panel: " + shadowOf(MainActivityTest.panel(activity)).getLastLoadedUrl()
          + (dialog != null && dialog.isShowing() ? "\n  dialog: " + shadowOf(dialog).getTitle()
              + " / " + shadowOf(dialog).getMessage() : "")
          + (ShadowToast.getTextOfLatestToast() != null
              ? "\n  toast: " + ShadowToast.getTextOfLatestToast() : "");
      if (!now.equals(shown)) {
        System.out.println(shown = now);
      }
      Thread.sleep(200);
    }
  }
}
