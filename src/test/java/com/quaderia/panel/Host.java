/*
 * The host's part, shared by the tests and PanelLauncher: starting MainActivity from the launcher
 * intent, running the main looper until something shows, the installed app's signing certificate
 * and what the package manager reports of the downloaded update (host state), and the stubs/
 * panel server.
 */
package com.quaderia.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

final class Host {
  static final String UPDATE_APK = "target/update/quaderia-panel.apk";
  static final String UPDATE_CERTIFICATE = "target/update/update.cer";

  private Host() {
  }

  /**
   * Starts the activity that the manifest registers for the launcher, as the home screen does.
   */
  static ActivityController<MainActivity> launch() {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(main, 0);
    main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    return Robolectric.buildActivity(MainActivity.class, main).setup();
  }

  /**
   * Signs the installed app with the given certificate, before UpdateManager reads it, and has the
   * package manager report the downloaded update as a device parses it: Robolectric cannot parse
   * an archive, so its package, version (from aapt) and signer (the key apksigner used) are
   * registered for the file that UpdateManager verifies.
   */
  static void signInstalledApp(Signature certificate) throws Exception {
    ShadowPackageManager packages =
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
        .signingInfo = signing(certificate);
    String badging = new String(new ProcessBuilder("aapt", "dump", "badging", UPDATE_APK)
        .start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    Matcher manifest = Pattern.compile("name='([^']+)' versionCode='(\\d+)'").matcher(badging);
    manifest.find();
    PackageInfo update = new PackageInfo();
    update.packageName = manifest.group(1);
    update.setLongVersionCode(Long.parseLong(manifest.group(2)));
    update.signingInfo = signing(updateKey());
    File download = ApkFileProvider.apkFile(RuntimeEnvironment.getApplication());
    packages.setPackageArchiveInfo(download.getAbsolutePath() + ".part", update);
  }

  private static SigningInfo signing(Signature certificate) {
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(new Signature[] { certificate });
    return signing;
  }

  static Signature updateKey() throws IOException {
    return new Signature(Files.readAllBytes(Paths.get(UPDATE_CERTIFICATE)));
  }

  /**
   * Starts stubs/panel_server.py on the port unless one answers there already; it ends with the
   * JVM.
   */
  static void startServer(String apk, int port) throws Exception {
    if (answers(port)) {
      return;
    }
    Process server = new ProcessBuilder("python3", "stubs/panel_server.py", apk,
        String.valueOf(port)).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    await(() -> answers(port) || !server.isAlive());
  }

  private static boolean answers(int port) {
    try (Socket ignored = new Socket("localhost", port)) {
      return true;
    } catch (IOException error) {
      return false;
    }
  }

  /**
   * Runs the main looper, which the update worker posts to, until the condition holds.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /**
   * Waits for the newest dialog to be a shown one whose title holds the text.
   */
  static AlertDialog awaitDialog(String title) throws InterruptedException {
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())
          .contains(title));
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
