/*
 * Builds a settings dialog in code. It holds two checkboxes seeded from the initial config and a
 * row that shows the app version, with a button that starts an update check. Changes are kept only
 * through the positive button, which reads both checkboxes into a new Config and hands it to the
 * callback. Closing the dialog discards them. The update button calls UpdateManager directly,
 * whether or not anything is saved. dp and outline are static helpers that convert dp to pixels
 * and build the rounded, bordered background.
 */
package com.quaderia.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ServerConfigDialog {
  /**
   * Receives the Config built from the checkbox states when Save is tapped; it is not called on
   * close or dismiss.
   */
  interface OnSaved {
    void accept(ServerConfigStore.Config config);
  }

  private final Activity activity;
  /**
   * Read only to set the checkboxes' starting states.
   */
  private final ServerConfigStore.Config initial;
  private final UpdateManager updates;

  ServerConfigDialog(Activity activity, ServerConfigStore.Config initial,
      UpdateManager updates) {
    this.activity = activity;
    this.initial = initial;
    this.updates = updates;
  }

  AlertDialog show(OnSaved onSaved) {
    // A ScrollView takes a single child, so all rows go into root, and the form stays reachable on
    // short screens.
    ScrollView scroll = new ScrollView(activity);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(activity, 22), dp(activity, 12), dp(activity, 22), dp(activity, 8));
    scroll.addView(root);
    CheckBox keepAwake = checkbox("屏幕常亮", initial.keepScreenOn);
    CheckBox notifications = checkbox("新消息系统通知", initial.notificationsEnabled);
    root.addView(keepAwake);
    root.addView(notifications);

    LinearLayout updateRow = new LinearLayout(activity);
    updateRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView version = new TextView(activity);
    version.setText("当前版本 " + updates.versionLabel());
    version.setTextSize(14f);
    version.setTextColor(activity.getColor(R.color.panel_muted));
    version.setPadding(0, 0, dp(activity, 8), 0);
    // Width 0 with weight 1 lets the label take the remaining width, pushing the button to the
    // row's end.
    updateRow.addView(version, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    Button check = new Button(activity);
    check.setText("检查更新");
    check.setAllCaps(false);
    check.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
    check.setTextColor(activity.getColor(R.color.panel_text));
    check.setBackground(outline(activity, R.color.panel_background));
    // Each tap starts a check through UpdateManager while the dialog stays open.
    check.setOnClickListener(view -> updates.checkForUpdates(true));
    updateRow.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        dp(activity, 48)));
    LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    updateParams.topMargin = dp(activity, 12);
    root.addView(updateRow, updateParams);

    // The null negative listener makes Close just dismiss. Save builds a Config from only the two
    // current checkbox states.
    return new AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.app_name) + " 设置")
        .setView(scroll)
        .setNegativeButton("关闭", null)
        .setPositiveButton("保存", (dialog, which) -> onSaved.accept(
            new ServerConfigStore.Config(keepAwake.isChecked(),
                notifications.isChecked())))
        .show();
  }

  private CheckBox checkbox(String label, boolean checked) {
    CheckBox box = new CheckBox(activity);
    box.setText(label);
    box.setTextColor(activity.getColor(R.color.panel_text));
    // The 48dp minimum matches the update button's height, giving each row a finger-sized touch
    // target.
    box.setMinHeight(dp(activity, 48));
    box.setChecked(checked);
    return box;
  }

  static int dp(Context context, int value) {
    // Scales by screen density and rounds, e.g. 22dp at density 2.75 is 60.5, giving 61 px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * fillColor is a color resource ID, not a color value. The border is always 1dp in panel_border,
   * with 12dp corners.
   */
  static GradientDrawable outline(Context context, int fillColor) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(context.getColor(fillColor));
    drawable.setStroke(dp(context, 1), context.getColor(R.color.panel_border));
    drawable.setCornerRadius(dp(context, 12));
    return drawable;
  }
}
