/*
 * Shows ContactResponse rows with avatar, device name and app nickname, grouped by first pinyin
 * letter. updateListView replaces all rows and records the user's own number. getView compares
 * each row's section with the first position of that section to decide whether to show the letter
 * header. Sections are character codes, 'A' to 'Z' or '#', taken from each row's letters field. A
 * tap on the add button is passed to the registered OnItemButtonClick along with the contact's
 * numeric id.
 */
package com.bradanix.im.lezhuan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.model.ContactResponse;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;

import io.rong.imageloader.core.ImageLoader;

import java.util.List;

/**
 * Device contacts that use the app, in sections by the first pinyin letter, each with an add-friend button.
 */
public class PhoneContactListAdapter extends BaseAdapters implements SectionIndexer {

    /**
     * Set by updateListView; any row whose phone equals this value hides its add button.
     */
    private String myPhone;
    private OnItemButtonClick mOnItemButtonClick;

    public PhoneContactListAdapter(Context context) {
        super(context);
    }

    public void updateListView(List<ContactResponse> list, String myPhone) {
        this.myPhone = myPhone;
        removeAll();
        addData(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_phone_contact, parent, false);
            holder.tv_letter = (TextView) convertView.findViewById(R.id.tv_letter);
            holder.img_head = (SelectableRoundedImageView) convertView.findViewById(R.id.img_head);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_nick_name = (TextView) convertView.findViewById(R.id.tv_nick_name);
            holder.btn_add = (Button) convertView.findViewById(R.id.btn_add);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ContactResponse bean = (ContactResponse) dataSet.get(position);
        // The header letter shows only on the first row of its section.
        int section = getSectionForPosition(position);
        // For example, with rows whose letters start A, A, B: row 1 is in section 'A', whose first
        // position is 0, so its header is hidden, while row 2 starts section 'B' and shows "B".
        if (position == getPositionForSection(section)) {
            holder.tv_letter.setVisibility(View.VISIBLE);
            holder.tv_letter.setText(String.valueOf((char) section));
        } else {
            holder.tv_letter.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().displayImage(bean.getHead(), holder.img_head, App.getHeadOptions());
        holder.tv_name.setText(bean.getPhoneName());
        holder.tv_nick_name.setText(bean.getName());
        // No button on the user's own number.
        holder.btn_add.setVisibility(bean.getPhone().equals(myPhone) ? View.GONE : View.VISIBLE);
        // A new listener is set on every bind, so a recycled row reports its current position and
        // contact.
        holder.btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemButtonClick != null) {
                    // The id string is parsed to an int, and a non-numeric id throws
                    // NumberFormatException here; the callback's boolean result is ignored.
                    mOnItemButtonClick.onButtonClick(position, v, Integer.parseInt(bean.getId()));
                }
            }
        });
        return convertView;
    }

    @Override
    public Object[] getSections() {
        // No section objects are exposed; sections exist only as the character codes used by the
        // two methods below.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Scans from the top and returns the first row in the section, or -1 if there is none;
        // getView pays for one such pass on every row it binds.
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
        String letters = ((ContactResponse) dataSet.get(position)).getLetters();
        char c = letters == null || letters.length() == 0 ? '#' : Character.toUpperCase(letters.charAt(0));
        // For example, "zhang" gives 'Z' (90), while "1abc" gives '#'.
        return c >= 'A' && c <= 'Z' ? c : '#';
    }

    public void setOnItemButtonClick(OnItemButtonClick onItemButtonClick) {
        this.mOnItemButtonClick = onItemButtonClick;
    }

    class ViewHolder {
        TextView tv_letter;
        SelectableRoundedImageView img_head;
        TextView tv_name;
        TextView tv_nick_name;
        Button btn_add;
    }

    public interface OnItemButtonClick {
        boolean onButtonClick(int position, View view, int id);
    }
}
