/*
 * Creates a folder named Keira in shared storage. It chooses one of two paths by Android version.
 * On API 30 and above, it opens the system folder picker, keeps a persistable grant on the chosen
 * tree and creates Keira inside it through DocumentFile. On older versions, it checks or requests
 * WRITE_EXTERNAL_STORAGE and then creates Keira at the external storage root with File. Both paths
 * finish asynchronously, so the host activity must forward its activity and permission results to
 * the two handle methods.
 */
package org.qualavia.iptv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class KeiraFolderManager {
    /**
     * Both request codes must reach the handle methods unchanged, because each handler acts only
     * on its own code and ignores every other.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 101;
    private static final int REQUEST_CODE_OPEN_DOCUMENT_TREE = 102;

    private final Activity activity;
    /**
     * Stays null until a picked tree is accepted in handleActivityResult, and it lives only as
     * long as this instance.
     */
    private Uri persistedUri = null;

    public KeiraFolderManager(Activity activity) {
        this.activity = activity;
    }

    public void createKeiraFolder() {
        // On API 30 and above, no storage permission is checked; access comes only from the folder
        // the user picks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openFolderPicker(); // Android 11+
        } else {
            if (hasPermissions()) {
                createFolderLegacy(); // Android 10 i niže
            } else {
                // The request returns at once, and the folder is created later in
                // handlePermissionsResult if the permission is granted.
                requestPermissions();
            }
        }
    }

    // Legacy metoda (Android < 11)
    private void createFolderLegacy() {
        File dir = Environment.getExternalStorageDirectory();
        File keiraFolder = new File(dir, "Keira");
        if (!keiraFolder.exists()) {
            // Checking exists() first keeps an existing folder from being reported as a mkdirs
            // failure.
            boolean created = keiraFolder.mkdirs();
            if (created) {
                Toast.makeText(activity, "Folder 'Keira' kreiran", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Greška pri kreiranju foldera", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "Folder već postoji", Toast.LENGTH_SHORT).show();
        }
    }

    // Otvori SAF folder picker
    private void openFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The chosen tree comes back through the activity's onActivityResult, which must pass it
        // to handleActivityResult.
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT_TREE);
    }

    // Poziva se iz aktivnosti kada dobije rezultat iz foldera
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled pick and a null intent all end here without any
        // message.
        if (requestCode == REQUEST_CODE_OPEN_DOCUMENT_TREE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // Taking the persistable grant before storing the URI lets write access to the
                // tree outlast an app restart.
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.persistedUri = uri;
                createFolderSAF("Keira");
            }
        }
    }

    // Kreira folder kroz SAF
    private void createFolderSAF(String folderName) {
        if (persistedUri == null) {
            Toast.makeText(activity, "URI nije dostupan", Toast.LENGTH_SHORT).show();
            return;
        }
        DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, persistedUri);
        if (pickedDir != null && pickedDir.canWrite()) {
            DocumentFile existingFile = pickedDir.findFile(folderName);
            // A plain file with the same name does not count as the folder, so creation is still
            // attempted in that case.
            if (existingFile == null || !existingFile.isDirectory()) {
                DocumentFile newDir = pickedDir.createDirectory(folderName);
                if (newDir != null) {
                    Toast.makeText(activity, "Folder 'Keira' kreiran (SAF)", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "Greška pri kreiranju foldera (SAF)", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "Folder već postoji (SAF)", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "Nema dozvole za pisanje (SAF)", Toast.LENGTH_SHORT).show();
        }
    }

    // Provera dozvola (za < Android 11)
    private boolean hasPermissions() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Zahtev za dozvolama (za < Android 11)
    private void requestPermissions() {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, REQUEST_CODE_PERMISSIONS);
    }

    // Poziva se iz aktivnosti kada dobije rezultat dozvola
    public void handlePermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createFolderLegacy();
            } else {
                Toast.makeText(activity, "Dozvola nije data", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
