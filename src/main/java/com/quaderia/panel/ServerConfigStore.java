/*
 * Keeps the settings dialog's Config in the app's SharedPreferences, so a saved choice survives a
 * restart, and holds the two HTTP helpers that UpdateManager reaches the panel server through:
 * connect opens a connection with timeouts, so a dead server ends in UpdateManager's failure path
 * instead of a hang, and parseHttpUri accepts only absolute http or https URLs with a host.
 */
package com.quaderia.panel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

final class ServerConfigStore {
  private static final String PREFERENCES = "server_config";
  private static final String KEEP_SCREEN_ON = "keepScreenOn";
  private static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";
  private static final int TIMEOUT_MILLIS = 8000;

  static final class Config {
    final boolean keepScreenOn;
    final boolean notificationsEnabled;

    Config(boolean keepScreenOn, boolean notificationsEnabled) {
      this.keepScreenOn = keepScreenOn;
      this.notificationsEnabled = notificationsEnabled;
    }
  }

  private final SharedPreferences preferences;

  ServerConfigStore(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  Config load() {
    // Until the user saves, the screen may sleep and new messages are announced.
    return new Config(preferences.getBoolean(KEEP_SCREEN_ON, false),
        preferences.getBoolean(NOTIFICATIONS_ENABLED, true));
  }

  void save(Config config) {
    preferences.edit()
        .putBoolean(KEEP_SCREEN_ON, config.keepScreenOn)
        .putBoolean(NOTIFICATIONS_ENABLED, config.notificationsEnabled)
        .apply();
  }

  static HttpURLConnection connect(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    return connection;
  }

  /**
   * "https://panel.example/x" gives its URI; "", "/x", "ftp://host", "http:host" and "http://"
   * give null, as does null.
   */
  static URI parseHttpUri(String value) {
    if (value == null) {
      return null;
    }
    try {
      URI uri = new URI(value);
      String scheme = uri.getScheme();
      return uri.getHost() != null
          && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) ? uri : null;
    } catch (URISyntaxException error) {
      return null;
    }
  }
}
