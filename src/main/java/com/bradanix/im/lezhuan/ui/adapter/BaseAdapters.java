/*
 * Keeps list rows in a single untyped dataSet and answers count, item and id from it, so
 * subclasses only cast items and build views; each item's id is its position.
 */
package com.bradanix.im.lezhuan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 列表适配器基类：数据放在 dataSet 里，子类写 getView
 */
public abstract class BaseAdapters extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<Object> dataSet = new ArrayList<>();

    public BaseAdapters(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Appends without notifying the list, so callers must call notifyDataSetChanged afterwards, as
     * the subclasses' updateListView methods do.
     */
    public void addData(Collection<?> data) {
        dataSet.addAll(data);
    }

    public void removeAll() {
        dataSet.clear();
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
