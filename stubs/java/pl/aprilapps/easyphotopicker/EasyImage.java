// Stand-in for the photo picker, which no registry serves. It hands on to the platform: a chooser
// of the gallery (ACTION_GET_CONTENT) and the camera (ACTION_IMAGE_CAPTURE into a MediaStore
// entry), and copies the chosen image into a file in the cache dir.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    private static final int REQUEST_CODE = 0x3e51;

    // Where the camera was asked to write the photo, until its result comes back.
    private static Uri cameraUri;

    public enum ImageSource {
        GALLERY, CAMERA
    }

    public static void openChooser(Activity activity, String chooserTitle, boolean includeCamera) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        cameraUri = null;
        if (includeCamera) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            camera.setClipData(ClipData.newRawUri("", cameraUri));
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        }
        activity.startActivityForResult(chooser, REQUEST_CODE);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
            DefaultCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        Uri camera = cameraUri;
        cameraUri = null;
        // A cancelled pick reports nothing.
        if (resultCode != Activity.RESULT_OK) {
            deleteEntry(activity, camera);
            return;
        }
        Uri picked = data != null && data.getData() != null ? data.getData() : camera;
        ImageSource source = picked != null && picked.equals(camera) ? ImageSource.CAMERA : ImageSource.GALLERY;
        File file;
        try {
            file = File.createTempFile("picked", ".jpg", activity.getCacheDir());
            copy(activity, picked, file);
        } catch (Exception e) {
            callback.onImagePickerError(e, source);
            return;
        } finally {
            deleteEntry(activity, camera);
        }
        callback.onImagePicked(file, source);
    }

    private static void copy(Activity activity, Uri uri, File file) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    // The camera's MediaStore entry is only a hand-over place: once copied (or unused) it goes.
    private static void deleteEntry(Activity activity, Uri uri) {
        if (uri != null) {
            activity.getContentResolver().delete(uri, null, null);
        }
    }
}
