/*
 * Builds a full-page ImageView for one image URL. The URL is passed through the fragment
 * arguments, so it is kept when the fragment is recreated.
 */
package com.bradanix.im.lezhuan.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradanix.im.lezhuan.App;

import io.rong.imageloader.core.ImageLoader;

/**
 * One page of the image viewer: the image at the "url" argument, fitted to the screen.
 */
public class PhotoFragments extends Fragment {

    /**
     * Use this factory rather than the constructor; onCreateView reads "url" from the arguments,
     * which are null if the fragment was created without them.
     */
    public static Fragment newInstance(String url) {
        PhotoFragments fragment = new PhotoFragments();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Loads with App.getOptions rather than the avatar options that the list screens use.
        ImageLoader.getInstance().displayImage(getArguments().getString("url"), imageView, App.getOptions());
        return imageView;
    }
}
