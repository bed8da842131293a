/*
 * Reads and writes whole text documents named by content URIs, through the activity's
 * ContentResolver. Both methods use the platform default charset.
 */
package planets.util;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UriTextIo {
  public static String readUriText(final Activity activity, Uri uri) throws IOException {
    StringBuilder text;
    String inputLine;
    BufferedReader reader = null;
    try {
      InputStream is = activity.getContentResolver().openInputStream(uri);
      reader = new BufferedReader(new InputStreamReader(is));
      text = new StringBuilder();
      // readLine strips line terminators and the lines are joined without separators, so "a\nb"
      // comes back as "ab".
      while ((inputLine = reader.readLine()) != null) {
        text.append(inputLine);
      }
      text.trimToSize();
    } finally {
      // Closing the reader also closes the underlying stream. A close failure is printed, not
      // thrown, so it cannot hide an earlier exception.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    return text.toString();
  }

  public static void writeUriText(final Activity activity, Uri uri, final String text)
      throws IOException {
    // Try-with-resources closes the output stream before the descriptor, even when the write
    // throws.
    try (ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w")) {
      try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
        fos.write(text.getBytes());
      }
    }
  }
}
