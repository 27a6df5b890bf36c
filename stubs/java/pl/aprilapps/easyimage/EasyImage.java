// Stand-in for EasyImage (com.github.jkwiecien:EasyImage): an image chooser started under request code
// 7460, whose picked content is copied to a file in the app's cache dir.
package pl.aprilapps.easyimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    private static final int REQ_SOURCE_CHOOSER = 7460;
    private static int chooserType;

    public enum ImageSource { GALLERY }

    /**
     * Offers only a content picker; the real chooser also offers the camera.
     */
    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        chooserType = type;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, chooserTitle), REQ_SOURCE_CHOOSER);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        // A cancelled pick is dropped silently; real EasyImage reports it through onCanceled.
        if (requestCode != REQ_SOURCE_CHOOSER || resultCode != Activity.RESULT_OK) return;
        File file;
        try {
            Uri uri = data.getData();
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
            file = File.createTempFile("EasyImage", "." + (ext == null ? "jpg" : ext), activity.getCacheDir());
            try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            callback.onImagePickerError(e, ImageSource.GALLERY, chooserType);
            return;
        }
        callback.onImagePicked(file, ImageSource.GALLERY, chooserType);
    }
}
