/*
 * Launches the system's create-document picker for mimeType with the given name suggested. It
 * returns the chosen document's Uri, or null when the picker is cancelled or gives back no intent.
 */
package planets.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Creates a document of the given MIME type; the input is the suggested file name.
 */
public class HtmlContentContract extends ActivityResultContract<String, Uri> {
  public final String mimeType;

  public HtmlContentContract(String mimeType) {
    this.mimeType = mimeType;
  }

  @Override
  public Intent createIntent(Context context, String fileName) {
    // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
    return new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_TITLE, fileName);
  }

  @Override
  public Uri parseResult(int resultCode, Intent intent) {
    return intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
  }
}
