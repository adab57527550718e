package com.quaderia.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
  private static final String OFFER = "有新版本 v1.1";

  @Before
  public void startServer() throws Exception {
    Host.startServer(Host.UPDATE_APK, 8765);
  }

  @Test
  public void automaticCheckOffersAndLaterDefersThatVersionAcrossRecreation() throws Exception {
    ActivityController<MainActivity> controller = Host.launch();
    AlertDialog offer = Host.awaitDialog(OFFER);
    offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(controller.get().getMainLooper()).idle();

    Bundle state = new Bundle();
    controller.pause().saveInstanceState(state).stop().destroy();
    assertArrayEquals(new long[] { 2L }, state.getLongArray("update.deferredVersions"));
    ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class,
        controller.getIntent()).setup(state);
    // The automatic check leaves the deferred version alone; a manual one still offers it.
    Thread.sleep(1500);
    shadowOf(recreated.get().getMainLooper()).idle();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    checkManually(recreated.get());
    Host.awaitDialog(OFFER);
  }

  @Test
  public void manualCheckReportsUpToDateAndFailure() throws Exception {
    // A server whose APK is the installed version has nothing newer.
    int current = freePort();
    Host.startServer("target/resources.ap_", current);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
        MainActivityTest.tap("1", "http://localhost:" + current)).setup();
    checkManually(controller.get());
    Host.await(() -> "当前已是最新版本 (v1.0)".equals(ShadowToast.getTextOfLatestToast()));

    controller.newIntent(MainActivityTest.tap("1", "http://localhost:" + freePort()));
    checkManually(controller.get());
    Host.await(() -> "检查更新失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void acceptedUpdateDownloadsVerifiesAndReachesTheInstaller() throws Exception {
    Host.signInstalledApp(Host.updateKey());
    MainActivity activity = Host.launch().get();
    Host.awaitDialog(OFFER).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // Installs from this app are not allowed yet: the detour through settings comes first.
    AlertDialog allow = Host.awaitDialog("允许安装更新");
    allow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    shadowOf(activity).clearNextStartedActivities();
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(ApkFileProvider.APK_URI, install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    try (InputStream served = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(Files.readAllBytes(Paths.get(Host.UPDATE_APK)), served.readAllBytes());
    }
  }

  @Test
  public void updateSignedWithAnotherKeyIsRefusedAndNothingInstalls() throws Exception {
    Host.signInstalledApp(new Signature(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));
    MainActivity activity = Host.launch().get();
    // Only the start's notification-permission request has been started so far.
    shadowOf(activity).clearNextStartedActivities();
    Host.awaitDialog(OFFER).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    Host.await(() -> "安装包校验失败，已取消安装".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(ApkFileProvider.apkFile(activity).exists());
  }

  /**
   * Taps 检查更新 in the settings dialog.
   */
  private static void checkManually(MainActivity activity) {
    AlertDialog settings = MainActivityTest.openSettings(activity);
    LinearLayout rows = (LinearLayout) ((ScrollView) shadowOf(settings).getView()).getChildAt(0);
    Button check = (Button) ((LinearLayout) rows.getChildAt(2)).getChildAt(1);
    assertNotNull(check);
    check.performClick();
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
