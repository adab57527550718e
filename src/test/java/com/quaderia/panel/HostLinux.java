/*
 * Host part, not app code: Robolectric leaves the native libcore.io.Linux.rename empty, so the
 * Os.rename that moves a verified download into place would do nothing. This does what the
 * device's rename(2) does, replacing the target in one step, and keeps Robolectric's other
 * Linux shadows (robolectric.properties installs it for tests and the launcher).
 */
package com.quaderia.panel;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException error) {
      throw new ErrnoException("rename", OsConstants.EIO);
    }
  }
}
