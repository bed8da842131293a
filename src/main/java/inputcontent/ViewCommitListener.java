/*
 * Turns content committed by an input method into a ContentInfoCompat and offers it to one view.
 * On API 25 and above, when the read-grant flag is set, it first requests URI permission, then
 * adds the platform InputContentInfo to a copy of the extras.
 */
package inputcontent;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;


/**
 * Commit listener that hands content committed by an IME to a view, requesting URI read permission first when the flags ask for it.
 */
public class ViewCommitListener implements InputConnectionCompat.OnCommitContentListener{

    public final View view;

    public ViewCommitListener(View view){
        this.view = view;
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat request, int flags, Bundle opts){
        // Below API 25 the permission step is skipped and the extras pass through unchanged.
        if (Build.VERSION.SDK_INT >= 25){
            // flag 1 asks for read permission on the content URI
            if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0){
                try {
                    request.requestPermission();
                }catch (Exception e){
                    Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                    // Returning false reports the commit as unhandled.
                    return false;
                }
                InputContentInfo inputContentInfo = (InputContentInfo) request.unwrap();
                // Copying leaves the caller's bundle unchanged; a null bundle gets a fresh one.
                Bundle b = opts == null ? new Bundle() : new Bundle(opts);
                b.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
                opts = b;
            }
        }

        ClipData clip = new ClipData(request.getDescription(), new ClipData.Item(request.getContentUri()));
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.setLinkUri(request.getLinkUri());
        builder.setExtras(opts);
        ContentInfoCompat content = builder.build();

        // performReceiveContent returns whatever the view did not consume, so null means
        // everything was taken and the commit counts as handled.
        return ViewCompat.performReceiveContent(view, content)==null;
    }
}
