/*
 * Checks how a start gets a writable "Keira" folder. From Android 11 the activity opens a
 * document-tree picker with request code 102 and makes the folder through the storage access
 * framework. Before Android 11 it asks for WRITE_EXTERNAL_STORAGE and makes the folder in external
 * storage. A result with request code 2296 reports whether all-files access was granted. Each test
 * reads the outcome from the latest toast and from the temporary storage folder that
 * AppTest.freshDevice points the environment at, and each start() builds a fresh activity that
 * asks again.
 */
package org.qualavia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Test;
import org.qualavia.iptv.stubs.FolderDocumentsProvider;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class KeiraFolderTest extends AppTest {

    /**
     * The authority the stub documents provider is registered under, so that tree URIs handed back
     * to the app resolve to that provider.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Takes, and so consumes, the picker request the activity started and answers it with
     * RESULT_OK and the given tree, as the system picker would; a second pick needs another
     * start() to have asked again.
     */
    private void pick(Uri tree) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
    }

    @Test
    public void pickedTreeGetsTheFolderFromAndroid11() throws Exception {
        // The provider must be registered before start(), since the tree URI built below is
        // resolved when the result arrives.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(AUTHORITY);
        File picked = storage.newFolder("picked");
        // The folder's absolute path serves as the tree's document id.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, picked.getAbsolutePath());

        start();
        // Peeks rather than takes, so that pick() below still finds the same request.
        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(102, picker.requestCode);
        assertTrue((picker.intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
        pick(tree);
        assertTrue(new File(picked, "Keira").isDirectory());
        assertEquals("Folder 'Keira' kreiran (SAF)", ShadowToast.getTextOfLatestToast());
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // A second activity given the same tree finds the folder already there and shows the
        // matching toast instead of creating it again.
        start();
        pick(tree);
        assertEquals("Folder već postoji (SAF)", ShadowToast.getTextOfLatestToast());

        start();
        // A tree whose folder does not exist ends in the no-write toast.
        pick(DocumentsContract.buildTreeDocumentUri(AUTHORITY, picked.getAbsolutePath() + "/gone"));
        assertEquals("Nema dozvole za pisanje (SAF)", ShadowToast.getTextOfLatestToast());

        // Clearing toasts here lets the final assertNull prove that none of the three results
        // below shows one.
        ShadowToast.reset();
        start();
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result, a foreign request code (7) and a 102 result with null data are each
        // ignored without a toast.
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(tree));
        activity.onActivityResult(102, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void folderInExternalStorageBeforeAndroid11() {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK 29 sends the app down the pre-Android 11 path; the field is static, so the
        // finally block must restore it or later tests would see 29 too.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            start();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            // An empty grant array counts as a denial and only shows the refusal toast.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
            assertEquals("Dozvola nije data", ShadowToast.getTextOfLatestToast());
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertTrue(new File(storage.getRoot(), "Keira").isDirectory());
            assertEquals("Folder 'Keira' kreiran", ShadowToast.getTextOfLatestToast());

            // With the permission already held, the next start needs no request and goes straight
            // to the folder check.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            start();
            assertEquals("Folder već postoji", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void allFilesAccessResultSaysWhetherItWasGranted() {
        start();
        // The temporary folder is registered as an external storage directory before the
        // all-files-access mode is set and read.
        ShadowEnvironment.addExternalDir(storage.getRoot().getPath());
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        // Both results carry the same request code and RESULT_OK with no data, so the differing
        // toasts come only from the app-op mode set just before.
        activity.onActivityResult(2296, Activity.RESULT_OK, null);
        assertEquals("Dozvola NIJE odobrena", ShadowToast.getTextOfLatestToast());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(2296, Activity.RESULT_OK, null);
        assertEquals("Dozvola je odobrena!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package; the two calls above
     * show that changing this mode alone flips the result.
     */
    private void allFilesAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }
}
