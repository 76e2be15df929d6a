/*
 * Shows a swipeable pager of images. onCreate reads the "url" string list and the "curr" start
 * index from the launching intent, creates one PhotoFragments page per URL and opens the pager at
 * curr. actionActivity starts the screen with no extras, in which case url is null and the pager
 * gets no adapter.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.ui.fragment.PhotoFragments;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends BaseActivity{
    private List<Fragment> mFragment = new ArrayList<>();
    private ViewPager mViewPager;
    private ArrayList<String> url;
    private int curr;

    public static void actionActivity(Context context){
        Intent intent = new Intent();
        intent.setClass(context,PhotoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setTitle("查看图片");
        url = getIntent().getStringArrayListExtra("url");
        // curr defaults to 0 when the intent has no start index.
        curr = getIntent().getIntExtra("curr",0);
        initView();
    }

    private void initView() {
        if (url != null) {
            for (String item:url) {
                mFragment.add(PhotoFragments.newInstance(item));
            }
        }

        // With no URLs, the pager is never looked up or given an adapter.
        if(mFragment.size()==0) return;

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragment.get(position);
            }

            @Override
            public int getCount() {
                return mFragment.size();
            }
        };
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so swiping back does not
        // rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(curr);
    }
}
