/*
 * Registers a notification channel when constructed and posts conversation-message notifications
 * whose tap reopens MainActivity on the given conversation and server. The constructor caches the
 * NotificationManager that show relies on; if the system returns none, show does nothing.
 * requestPermission asks for the runtime posting permission, and show rechecks it before every
 * post, so a missing grant skips posting. Each notification is tagged with its deep-link URI, so a
 * newer message for the same conversation and server replaces the older one.
 */
package com.quaderia.panel;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

final class NotificationHelper {
  static final String ACTION_OPEN = "com.quaderia.panel.OPEN_CONVERSATION";
  static final String EXTRA_CONVERSATION = "conversationId";
  static final String EXTRA_SERVER = "serverUrl";
  private static final String CHANNEL_ID = "conversation_messages";

  private final Activity activity;
  private final NotificationManager manager;

  NotificationHelper(Activity activity) {
    this.activity = activity;
    // Clears this stored flag every time a helper is constructed; nothing here reads it.
    activity.getPreferences(Activity.MODE_PRIVATE).edit()
        .remove("notificationPermissionRequested").apply();
    manager = activity.getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }
    // Creating a channel whose ID already exists keeps the existing channel, so repeating this on
    // each construction is harmless.
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID, activity.getString(R.string.notification_channel),
        NotificationManager.IMPORTANCE_DEFAULT);
    manager.createNotificationChannel(channel);
  }

  void requestPermission(boolean enabled) {
    // Below API 33 there is no runtime permission to ask for. The user's setting, passed in as
    // enabled, also gates the request.
    if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    activity.requestPermissions(
        new String[] { Manifest.permission.POST_NOTIFICATIONS }, 41);
  }

  void show(String title, String body, String conversationId, String serverUrl) {
    // Silently skips posting when the manager is missing, the user has blocked the app's
    // notifications, or the API 33+ permission is not granted.
    if (manager == null || !manager.areNotificationsEnabled()
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED)) {
      return;
    }
    // A null ID becomes "", and a 600-character ID keeps its first 512.
    String safeConversationId = shorten(conversationId, 512);
    Uri target = new Uri.Builder()
        .scheme("agypanel")
        .authority("conversation")
        .appendPath(safeConversationId)
        .appendQueryParameter("server", serverUrl)
        .build();
    // Clear-top plus single-top hands the intent to an already running MainActivity instead of
    // stacking a new one.
    Intent open = new Intent(activity, MainActivity.class)
        .setAction(ACTION_OPEN)
        .setData(target)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(EXTRA_CONVERSATION, safeConversationId)
        .putExtra(EXTRA_SERVER, serverUrl);
    // The intent data differs per conversation, so each conversation keeps its own PendingIntent;
    // update-current refreshes the extras of a matching one.
    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String safeTitle = shorten(title, 120);
    String safeBody = shorten(body, 1024);
    Notification notification = new Notification.Builder(activity, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle(safeTitle.isEmpty() ? activity.getString(R.string.app_name) : safeTitle)
        .setContentText(safeBody)
        .setStyle(new Notification.BigTextStyle().bigText(safeBody))
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build();
    try {
      // The tag plus the fixed ID 1 identify the notification, so repeat posts for one target
      // overwrite each other.
      manager.notify(target.toString(), 1, notification);
    } catch (SecurityException ignored) {
      // Posting is best-effort; a missing permission is ignored.
    }
  }

  /**
   * Returns a prefix of at most maxLength characters, so ("hello", 3) gives "hel"; null gives "".
   */
  private static String shorten(String value, int maxLength) {
    return value == null ? "" : value.substring(0, Math.min(value.length(), maxLength));
  }
}
