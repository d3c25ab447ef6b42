package host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Stand-in for the device's photo library, because Robolectric's graphics cannot decode an image
 * on every machine: MediaStore's insertImage of a file adds its row to the external images
 * collection through the given ContentResolver, with no decoding, and returns the row's URI as
 * Android's does. The image's type is read from the file's first bytes.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowPhotoLibrary extends ShadowMediaStore.ShadowImages.ShadowMedia {
    @Implementation
    protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description)
            throws FileNotFoundException {
        String mimeType;
        try (InputStream in = new BufferedInputStream(new FileInputStream(imagePath))) {
            mimeType = URLConnection.guessContentTypeFromStream(in);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (mimeType == null || !mimeType.startsWith("image/")) {
            throw new FileNotFoundException(imagePath + " is not an image");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return row == null ? null : row.toString();
    }
}
