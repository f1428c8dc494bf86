/*
 * Stand-in for the system's documents provider (the one behind the folder picker), which the host,
 * Robolectric, does not have. It serves the documents contract over folders on disk, a document's
 * id being its absolute path, with only what DocumentFile's calls from KeiraFolderManager need:
 * query a document and its children, and create a directory. It is a plain ContentProvider, as
 * Robolectric's ContentResolver hands queries on in the form that DocumentsProvider refuses. The
 * tests register it under the picked tree's authority.
 */
package org.qualavia.iptv.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

public class FolderDocumentsProvider extends ContentProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(DocumentsContract.getDocumentId(uri));
        if (!file.exists()) return null;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) addRow(cursor, child);
            }
        } else {
            addRow(cursor, file);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        int flags = 0;
        if (file.canWrite()) flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, flags);
    }

    /** DocumentsContract.createDocument comes here; only directories are asked for. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)
                || !Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) {
            return null;
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        File dir = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
        if (!dir.mkdir()) return null;
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI,
                DocumentsContract.buildDocumentUriUsingTree(parent, dir.getAbsolutePath()));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
