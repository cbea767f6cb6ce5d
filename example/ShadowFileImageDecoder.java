/*
 * Puts a file-descriptor form of ImageDecoder.nCreate in place through @Implements and routes it
 * to ShadowImageDecoder's stream form, so a decode from a file goes the same way as a decode from
 * a stream.
 */
package example;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric 4.18.1 leaves SDK 35's ImageDecoder.nCreate for a file descriptor unshadowed; this one
 * reads the file through the shadow's stream form, so that MediaStore.Images.Media.insertImage can read a file under Robolectric.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        // length is not used: the FileInputStream reads from the descriptor's current position to
        // the end of the file. A fresh 8192-byte buffer is handed to the stream form on every
        // call.
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
