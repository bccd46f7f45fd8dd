// Stand-in for the photo picker's callback, which no registry serves: EasyImage reports a picked
// image, or the failure to get one, through it.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public abstract class DefaultCallback {

    public abstract void onImagePickerError(Exception e, EasyImage.ImageSource source);

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source);
}
