/*
 * Hands the verified update to the system package installer. UpdateManager downloads into
 * apkFile, renames the file into place only after every check passed, and grants the installer
 * read access to APK_URI; the manifest keeps this provider unexported, so only that grant reaches
 * it. It serves that one file read-only, with the APK MIME type, and its name and size to a
 * resolver query; nothing is written through it.
 */
package com.quaderia.panel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkFileProvider extends ContentProvider {
  private static final String NAME = "update.apk";
  private static final String MIME_TYPE = "application/vnd.android.package-archive";
  static final Uri APK_URI = Uri.parse("content://com.quaderia.panel.apk/" + NAME);

  static File apkFile(Context context) {
    // The cache keeps the download out of backups; launchInstaller rechecks that it still exists.
    return new File(new File(context.getCacheDir(), "updates"), NAME);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return APK_URI.equals(uri) ? MIME_TYPE : null;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!APK_URI.equals(uri) || !"r".equals(mode)) {
      throw new FileNotFoundException("Only the update APK is served, read-only: " + uri);
    }
    return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    File file = apkFile(getContext());
    if (!APK_URI.equals(uri) || !file.isFile()) {
      return null;
    }
    String[] columns = projection != null
        ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      // Columns other than name and size stay null, as the resolver's contract allows.
      row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? NAME
          : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
    }
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("The update APK is read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("The update APK is read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("The update APK is read-only");
  }
}
