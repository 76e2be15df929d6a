package com.bradanix.im.lezhuan.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;

import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Unused phone numbers and the steps the account screens share: typing, the SMS code, toasts, the next screen. */
final class Steps {
    private Steps() {
    }

    static String phone() {
        return Server.newPhone();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the phone, taps the screen's SMS button and returns the code the gateway sent. */
    static String sms(Activity screen, int phoneField, String phone) {
        type(screen, phoneField, phone);
        screen.findViewById(R.id.btn_sms_code).performClick();
        Server.await(() -> Server.BACKEND.lastSms(phone) != null);
        return Server.BACKEND.lastSms(phone);
    }

    /** Waits until the toast shows (a local check's at once, the server's after its answer). */
    static void toast(String text) {
        try {
            Server.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    /** A served image of that size: the URL the backend stand-in stores it at. */
    static String image(int width, int height) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
            return Server.BACKEND.storeImage("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the view shows a loaded image, not the placeholder, and returns its width. */
    static int imageWidth(ImageView view) {
        Server.await(() -> view.getDrawable() instanceof BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.app_head_default);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** Waits for the next screen the app starts and checks which it is. */
    static Intent next(Activity from, Class<?> screen) {
        Server.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
