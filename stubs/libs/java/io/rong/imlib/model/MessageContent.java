// Stand-in for the IM SDK's base of every message body: a Parcelable that encodes itself to bytes.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

    public abstract byte[] encode();
}
