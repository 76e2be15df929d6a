/*
 * Shows PhoneInfo rows with name and number, grouped by first pinyin letter in the same way as the
 * contact list: getView shows a section's letter only on that section's first row. Selection is
 * stored in each PhoneInfo's status field, not in the adapter, so it survives view recycling;
 * updateListView keeps whatever status the supplied objects already carry. The registered
 * OnItemButtonClick receives the row after its status has been flipped.
 */
package com.bradanix.im.lezhuan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.model.PhoneInfo;

import java.util.List;

/**
 * Device contacts in sections by the first pinyin letter. A tap ticks or unticks a row
 * (status 1 = ticked) and reports it.
 */
public class PhoneInvitationListAdapter extends BaseAdapters implements SectionIndexer {

    private OnItemButtonClick mOnItemButtonClick;

    public PhoneInvitationListAdapter(Context context) {
        super(context);
    }

    public void updateListView(List<PhoneInfo> list) {
        removeAll();
        addData(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declared final so that the row's click listener can update this same holder's tick
        // image.
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_phone_invitation, parent, false);
            holder.tv_letter = (TextView) convertView.findViewById(R.id.tv_letter);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
            holder.img_select = (ImageView) convertView.findViewById(R.id.img_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PhoneInfo bean = (PhoneInfo) dataSet.get(position);
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.tv_letter.setVisibility(View.VISIBLE);
            holder.tv_letter.setText(String.valueOf((char) section));
        } else {
            holder.tv_letter.setVisibility(View.GONE);
        }
        holder.tv_name.setText(bean.getName());
        holder.tv_phone.setText(bean.getTelPhone());
        // The tick is redrawn from status on every bind, so a recycled view never shows the
        // previous row's tick.
        holder.img_select.setBackgroundResource(bean.getStatus() == 1 ? R.drawable.gou_1 : R.drawable.gou_0);
        // The whole row takes the tap, not just the tick; a fresh listener on each bind keeps its
        // position and bean current.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns 1 into 0 and any other value into 1, then redraws at once without
                // notifyDataSetChanged. The callback sees the new value: an unticked row, for
                // example, arrives with status 1.
                bean.setStatus(bean.getStatus() == 1 ? 0 : 1);
                holder.img_select.setBackgroundResource(bean.getStatus() == 1 ? R.drawable.gou_1 : R.drawable.gou_0);
                if (mOnItemButtonClick != null) {
                    mOnItemButtonClick.onButtonClick(position, v, bean);
                }
            }
        });
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the first matching position, or -1 if there is none, after up to one pass over
        // all rows.
        for (int i = 0; i < getCount(); i++) {
            if (getSectionForPosition(i) == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The upper-case first letter of the row's pinyin, or '#' when it starts with no letter A-Z.
     */
    @Override
    public int getSectionForPosition(int position) {
        String letters = ((PhoneInfo) dataSet.get(position)).getLetters();
        char c = letters == null || letters.length() == 0 ? '#' : Character.toUpperCase(letters.charAt(0));
        // For example, "li" gives 'L', while null, an empty string or a string starting with a
        // digit gives '#'.
        return c >= 'A' && c <= 'Z' ? c : '#';
    }

    public void setOnItemButtonClick(OnItemButtonClick onItemButtonClick) {
        this.mOnItemButtonClick = onItemButtonClick;
    }

    class ViewHolder {
        TextView tv_letter;
        TextView tv_name;
        TextView tv_phone;
        ImageView img_select;
    }

    public interface OnItemButtonClick {
        boolean onButtonClick(int position, View view, PhoneInfo info);
    }
}
