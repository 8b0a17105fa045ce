/*
 * Builder settings are read by a headless PickerFragment that start() attaches to the activity.
 * The fragment's onStart launches the camera, asking for the CAMERA permission first if needed, or
 * the gallery, and does this once. Its result callbacks write the image under filesDir/folderName,
 * call the listener, and then remove the fragment. The builder is the state shared by both: the
 * fragment reaches it through a package field set before the add, so a fragment the system
 * recreates has no builder and removes itself.
 */
package ec.unomas.network.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera (mode 1) or picks an image from the gallery (mode 0), copies it to
 * the app's files under the folder name, and hands a file Uri of that copy to the listener.
 * The result is caught by a small fragment added to the activity, so the caller needs no
 * onActivityResult. The camera writes through the FileProvider "<package>.pickerprovider".
 */
public class PickerBuilder {

    public static final int SELECT_FROM_GALLERY = 0;
    public static final int SELECT_FROM_CAMERA = 1;

    public interface OnImageReceivedListener {
        void onImageReceived(Uri imageUri);
    }

    private final FragmentActivity activity;
    private final int mode;
    private OnImageReceivedListener listener;
    private String imageName = "image";
    private String folderName = "images";
    private int cropScreenColor;

    /**
     * The activity must be a FragmentActivity, such as an AppCompatActivity, or the cast throws
     * ClassCastException; any mode other than SELECT_FROM_CAMERA opens the gallery.
     */
    public PickerBuilder(Activity activity, int mode) {
        this.activity = (FragmentActivity) activity;
        this.mode = mode;
    }

    public PickerBuilder setOnImageReceivedListener(OnImageReceivedListener listener) {
        this.listener = listener;
        return this;
    }

    public PickerBuilder setImageName(String imageName) {
        this.imageName = imageName;
        return this;
    }

    public PickerBuilder setImageFolderName(String folderName) {
        this.folderName = folderName;
        return this;
    }

    public PickerBuilder setCropScreenColor(int color) {
        this.cropScreenColor = color;
        return this;
    }

    /**
     * Each call adds a new fragment under the same tag; commitAllowingStateLoss lets the add go
     * through even after the activity has saved its state.
     */
    public void start() {
        PickerFragment fragment = new PickerFragment();
        fragment.builder = this;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "picker_builder")
                .commitAllowingStateLoss();
    }

    /**
     * With the default names, a camera shot lands at filesDir/images/image_<millis>.jpg; mkdirs
     * creates the folder on first use, and the timestamp keeps successive images from overwriting
     * each other.
     */
    private File newImageFile(String extension) {
        File dir = new File(activity.getFilesDir(), folderName);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, imageName + "_" + System.currentTimeMillis() + "." + extension);
    }

    public static class PickerFragment extends Fragment {

        /**
         * Set by start() before the transaction and never saved, so it is null in a fragment
         * restored by the system.
         */
        PickerBuilder builder;
        private File photoFile;
        /**
         * onStart runs again when the camera or gallery returns; this flag keeps that second call
         * from launching a new pick.
         */
        private boolean launched = false;

        /**
         * The launchers are registered in field initializers, before the fragment is created,
         * which registerForActivityResult requires.
         */
        private final ActivityResultLauncher<String> permissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                    if (Boolean.TRUE.equals(granted)) {
                        openCamera();
                    } else {
                        // If permission is denied, the fragment is removed and the listener is
                        // never called.
                        finish();
                    }
                });

        private final ActivityResultLauncher<Uri> cameraLauncher =
                registerForActivityResult(new ActivityResultContracts.TakePicture(), saved -> {
                    // The length check also rejects a file the camera left empty; on any failure
                    // the file created in openCamera is deleted, so no empty images pile up.
                    if (Boolean.TRUE.equals(saved) && photoFile != null && photoFile.length() > 0) {
                        deliver(Uri.fromFile(photoFile));
                    } else if (photoFile != null) {
                        photoFile.delete();
                    }
                    finish();
                });

        private final ActivityResultLauncher<String> galleryLauncher =
                registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                    // GetContent gives null when the user backs out of the picker; nothing is
                    // delivered then.
                    if (uri != null) {
                        File copy = copyToFile(uri);
                        if (copy != null) deliver(Uri.fromFile(copy));
                    }
                    finish();
                });

        public PickerFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A saved state means the system recreated this fragment after it had lost its
            // builder, so it removes itself instead of launching.
            if (savedInstanceState != null || builder == null) {
                finish();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (launched || builder == null) return;
            launched = true;
            // launch can throw, for example ActivityNotFoundException when no app handles the
            // request; the fragment is then removed without calling the listener.
            try {
                if (builder.mode == SELECT_FROM_CAMERA) {
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    } else {
                        permissionLauncher.launch(Manifest.permission.CAMERA);
                    }
                } else {
                    galleryLauncher.launch("image/*");
                }
            } catch (Exception e) {
                finish();
            }
        }

        private void openCamera() {
            try {
                photoFile = builder.newImageFile("jpg");
                // The authority must match the provider declared in the manifest, and the file
                // must lie under that provider's paths, or getUriForFile throws and the catch
                // removes the fragment.
                Uri uri = FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".pickerprovider", photoFile);
                cameraLauncher.launch(uri);
            } catch (Exception e) {
                finish();
            }
        }

        private File copyToFile(Uri uri) {
            String type = requireContext().getContentResolver().getType(uri);
            String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            // image/png keeps "png"; any other or unknown type, e.g. image/gif, gets "jpg", and
            // the bytes are copied as they are.
            if (!"png".equals(extension)) extension = "jpg";
            File file = builder.newImageFile(extension);
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) return null;
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return file;
            } catch (Exception e) {
                // A failed copy deletes the partial file and returns null, so deliver is skipped.
                file.delete();
                return null;
            }
        }

        /**
         * Runs inside the result callback, before finish(), so the listener is called while the
         * fragment is still attached.
         */
        private void deliver(Uri uri) {
            if (builder != null && builder.listener != null) {
                builder.listener.onImageReceived(uri);
            }
        }

        private void finish() {
            // finish can be reached twice, from onCreate and again from a callback; only an
            // attached fragment is removed, so a second call does nothing.
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
