package com.quaderia.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkFileProviderTest {
  @Test
  public void servesTheVerifiedApkReadOnlyAndNothingElse() throws Exception {
    File apk = ApkFileProvider.apkFile(RuntimeEnvironment.getApplication());
    apk.getParentFile().mkdirs();
    byte[] content = { 'P', 'K', 3, 4 };
    Files.write(apk.toPath(), content);
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    try (InputStream input = resolver.openInputStream(ApkFileProvider.APK_URI)) {
      assertArrayEquals(content, input.readAllBytes());
    }
    assertEquals("application/vnd.android.package-archive",
        resolver.getType(ApkFileProvider.APK_URI));
    try (Cursor cursor = resolver.query(ApkFileProvider.APK_URI, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(apk.getName(), cursor.getString(
          cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(4L, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }

    assertThrows(FileNotFoundException.class,
        () -> resolver.openOutputStream(ApkFileProvider.APK_URI));
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
        Uri.withAppendedPath(ApkFileProvider.APK_URI, "../../shared_prefs/server_config.xml")));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.insert(ApkFileProvider.APK_URI, new ContentValues()));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.delete(ApkFileProvider.APK_URI, null, null));
  }
}
