/*
 * Adds a camera-shot entry to the chat input extension and sends the captured photo as an image
 * message into the current conversation. onClick records the conversation type, target id and host
 * activity, then hands off to PhotoUtils to take the picture. The result comes back through
 * onActivityResult, which resolves the image location, corrects its rotation through
 * PhotoBitmapUtils, and sends it with RongIM. onClick must run before onActivityResult, because
 * the send uses the context and conversation it stores.
 */
package com.bradanix.im.lezhuan.shot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.server.utils.photo.PhotoUtils;
import com.bradanix.im.lezhuan.utils.PhotoBitmapUtils;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import java.io.File;

public class ShotPlugin implements IPluginModule {

    /**
     * Host activity saved by onClick; onActivityResult later passes it to the rotation fix.
     */
    private Context mContext;
    private PhotoUtils photoUtils;

    private Conversation.ConversationType conversationType;
    private String targetId;

    public ShotPlugin() {
        // The listener's callbacks do nothing with the photo; the image is picked up and sent in
        // onActivityResult instead.
        photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {
            @Override
            public void onPhotoResult(Uri uri) {
                TextUtils.isEmpty(uri.getPath());
            }

            @Override
            public void onPhotoCancel() {
            }
        });
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_shot_selector);
    }

    @Override
    public String obtainTitle(Context context) {
        return "拍摄";
    }

    @Override
    public void onClick(Fragment currentFragment, final RongExtension extension) {
        mContext = currentFragment.getActivity();
        // Conversation type and target are captured here so that the later activity result knows
        // where to send the image.
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        photoUtils.takePicture((Activity) mContext, extension,this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed captures end here without sending anything.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri imageUri;
        // With no result intent, the image is read from crop_file.jpg in the root of external
        // storage.
        if (data == null) {
            imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/crop_file.jpg"));
        } else {
            imageUri = data.getData();
        }

        // A missing URI or empty path stops the send.
        if (imageUri == null || imageUri.getPath().length() == 0) {
            return;
        }
        // Starts empty so that a failure inside amendRotatePhoto, whose exception is swallowed,
        // leaves an empty path and the check below aborts the send.
        String imagePath="";
        try {
             imagePath = PhotoBitmapUtils.amendRotatePhoto(imageUri.getPath(), mContext);
        }catch (Exception e){

        }
        if (imagePath.length()==0){
            return;
        }

        // The same local file serves as both thumbnail and image source; the send callbacks are
        // all empty, so progress, success and errors are not reported to the user.
        RongIM.getInstance().sendImageMessage(conversationType, targetId, ImageMessage.obtain(Uri.fromFile(new File(imagePath)), Uri.fromFile(new File(imagePath)), true), null, null, new RongIMClient.SendImageMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {

            }

            @Override
            public void onSuccess(Message message) {

            }

            @Override
            public void onProgress(Message message, int i) {

            }
        });
    }
}
