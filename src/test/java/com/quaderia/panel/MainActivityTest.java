package com.quaderia.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String SERVER = "http://localhost:8765";

  @Test
  public void startShowsThePanelOfTheDefaultServerWithTheAppsResources() {
    MainActivity activity = Host.launch().get();

    assertEquals(SERVER, shadowOf(panel(activity)).getLastLoadedUrl());
    assertEquals("Quaderia 面板", activity.getTitle().toString());
    assertEquals(0xFF1F2933, activity.getColor(R.color.panel_text));
    assertTrue(panel(activity).getSettings().getJavaScriptEnabled());
  }

  @Test
  public void settingsSaveStoresAndAppliesWhileCloseChangesNothing() {
    new ServerConfigStore(RuntimeEnvironment.getApplication())
        .save(new ServerConfigStore.Config(false, false));
    MainActivity activity = Host.launch().get();

    AlertDialog closed = openSettings(activity);
    checkBoxes(closed).forEach(box -> box.setChecked(true));
    closed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();
    assertFalse(keepsScreenOn(activity));
    assertFalse(new ServerConfigStore(activity).load().keepScreenOn);
    assertNull(shadowOf(activity).getLastRequestedPermission());

    AlertDialog saved = openSettings(activity);
    checkBoxes(saved).forEach(box -> box.setChecked(true));
    saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();
    assertTrue(keepsScreenOn(activity));
    ServerConfigStore.Config stored = new ServerConfigStore(activity).load();
    assertTrue(stored.keepScreenOn && stored.notificationsEnabled);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void pageMessageIsNotifiedAndItsTapOpensTheConversation() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ActivityController<MainActivity> controller = Host.launch();
    MainActivity activity = controller.get();
    NotificationManager manager = activity.getSystemService(NotificationManager.class);

    bridge(activity).newMessage("Ana", "你好", "42");
    Host.await(() -> shadowOf(manager).getAllNotifications().size() == 1);
    Notification posted = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Ana", shadowOf(posted).getContentTitle().toString());

    controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
    assertEquals(SERVER + "/conversation/42", shadowOf(panel(activity)).getLastLoadedUrl());

    new ServerConfigStore(activity).save(new ServerConfigStore.Config(false, false));
    bridge(activity).newMessage("Ana", "还在吗", "43");
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(1, shadowOf(manager).getAllNotifications().size());
  }

  @Test
  public void tapSwitchesToAnAcceptedServerAndKeepsTheCurrentOneOtherwise() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(
        MainActivity.class, tap("7", "http://panel.example:9000")).setup();
    WebView panel = panel(controller.get());
    assertEquals("http://panel.example:9000/conversation/7", shadowOf(panel).getLastLoadedUrl());

    controller.newIntent(tap("a b", "ftp://elsewhere.example"));
    assertEquals("http://panel.example:9000/conversation/a%20b",
        shadowOf(panel).getLastLoadedUrl());
  }

  static Intent tap(String conversation, String server) {
    return new Intent(NotificationHelper.ACTION_OPEN)
        .putExtra(NotificationHelper.EXTRA_CONVERSATION, conversation)
        .putExtra(NotificationHelper.EXTRA_SERVER, server);
  }

  static AlertDialog openSettings(MainActivity activity) {
    shadowOf(activity).clickMenuItem(0);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * The dialog's two setting rows: keep the screen on, then notifications.
   */
  private static List<CheckBox> checkBoxes(AlertDialog dialog) {
    ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    return List.of((CheckBox) rows.getChildAt(0), (CheckBox) rows.getChildAt(1));
  }

  private static boolean keepsScreenOn(MainActivity activity) {
    return (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  static WebView panel(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static MainActivity.PanelBridge bridge(MainActivity activity) {
    return (MainActivity.PanelBridge) shadowOf(panel(activity))
        .getJavascriptInterface(MainActivity.BRIDGE);
  }
}
