// Stand-in for EasyImage's DefaultCallback (com.github.jkwiecien:EasyImage).
package pl.aprilapps.easyimage;

import java.io.File;

public abstract class DefaultCallback {

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);

    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }
}
