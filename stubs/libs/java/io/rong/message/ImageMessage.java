// Stand-in for the IM SDK's image message: a thumbnail and the local image, sent full size or not.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK class, this stub has no CREATOR and no byte-array constructor, so it cannot be
 * rebuilt from a parcel or from encode's bytes.
 */
@MessageTag("RC:ImgMsg")
public class ImageMessage extends MessageContent {

    private Uri thumUri;
    private Uri localUri;
    private boolean full;

    public static ImageMessage obtain(Uri thumUri, Uri localUri, boolean isFull) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumUri;
        message.localUri = localUri;
        message.full = isFull;
        return message;
    }

    @Override
    public byte[] encode() {
        try {
            return new JSONObject().put("thumUri", String.valueOf(thumUri)).put("localUri", String.valueOf(localUri))
                    .put("full", full).toString().getBytes("UTF-8");
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(thumUri, flags);
        dest.writeParcelable(localUri, flags);
        dest.writeInt(full ? 1 : 0);
    }
}
