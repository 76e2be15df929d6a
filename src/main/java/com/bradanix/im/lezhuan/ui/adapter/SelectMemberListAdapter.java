/*
 * Lists group members alphabetically with letter headers and a tick for picking them, in one of
 * two capped modes chosen by typeId. Mode 200 picks up to three admins, and mode 300 picks a
 * single member and adds a select-all strip at the top. updateListView sets the list and mode, and
 * getView reads list directly, so the list must be set before binding. A row click toggles the
 * item's select flag, keeps selectedCount in step, enforces the cap and then informs the optional
 * OnItemButtonClick. Section lookups use the uppercase first character of each item's letters as
 * the section number.
 */
package com.bradanix.im.lezhuan.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.model.MemberInfo;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.utils.Utils;

import io.rong.imageloader.core.ImageLoader;

import java.util.List;

public class SelectMemberListAdapter extends BaseAdapters implements SectionIndexer {

    /**
     * Backing data, replaced by updateListView. getCount treats null as empty.
     */
    List<MemberInfo> list;
    /**
     * Mode flag: 200 and 300 change the limit and the layout, while any other value lets rows be
     * ticked without a cap.
     */
    int typeId = 0;
    /**
     * Counts the currently selected rows and is checked against the cap for the current typeId.
     */
    int selectedCount = 0;

    OnItemButtonClick mOnItemButtonClick;

    public SelectMemberListAdapter(Context context) {
        super(context);
    }

    public void updateListView(List<MemberInfo> list, int typeId) {
        this.list = list;
        this.typeId = typeId;
        // For typeId 200, members with adminLevel 1 start selected and count toward the limit of
        // 3, once: they are then marked 100 like a pick, so a search refresh neither counts them
        // again nor re-ticks one the user has unticked.
        if (typeId == 200) {
            for (MemberInfo item : list) {
                if (item.getAdminLevel() == 1) {
                    item.setSelect(1);
                    item.setAdminLevel(100);
                    selectedCount++;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final MemberInfo bean = list.get(position);
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_select_member, parent, false);
            viewHolder.select_all = view.findViewById(R.id.ll_select_all);
            viewHolder.item = view.findViewById(R.id.ll_item);
            viewHolder.tv_letter = view.findViewById(R.id.tv_letter);
            viewHolder.tv_name = view.findViewById(R.id.tv_name);
            viewHolder.img_select = view.findViewById(R.id.img_select);
            viewHolder.img_head = view.findViewById(R.id.img_head);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A row shows its header letter only when it is the first row of its section. With letters
        // alice, amy and bob, positions 0 and 2 get headers, while position 1 does not because
        // getPositionForSection(65) returns 0.
        int section = getSectionForPosition(position);

        if (position == getPositionForSection(section)) {
            viewHolder.tv_letter.setVisibility(View.VISIBLE);
            String letterFirst = bean.getLetters();
            // Non-empty letters that fail the letter, digit or Chinese test get the # header.
            // Otherwise the header is their first character in upper case.
            if (!TextUtils.isEmpty(letterFirst))
                if (!Utils.isLetterDigitOrChinese(letterFirst))
                    letterFirst = "#";
                else
                    letterFirst = String.valueOf(letterFirst.toUpperCase().charAt(0));
            viewHolder.tv_letter.setText(letterFirst);
        } else {
            viewHolder.tv_letter.setVisibility(View.GONE);
        }

        if (bean.isDisplayName()) {
            viewHolder.tv_name.setText(bean.getDisplayName());
        } else viewHolder.tv_name.setText(bean.getName());

        // Without a head URL, the member's local Uri is shown instead.
        if (TextUtils.isEmpty(bean.getHead())) {
            viewHolder.img_head.setImageURI(bean.getUri());
        } else {
            ImageLoader.getInstance().displayImage(bean.getHead(), viewHolder.img_head, App.getHeadOptions());
        }

        if (bean.getSelect() == 0) {
            viewHolder.img_select.setBackgroundResource(R.drawable.gou_0);
        } else {
            viewHolder.img_select.setBackgroundResource(R.drawable.gou_1);
        }

        // The select-all strip is shown only on row 0 in mode 300, and its tap reports position -1
        // and a null member.
        if (typeId == 300) {
            if (position == 0) {
                viewHolder.select_all.setVisibility(View.VISIBLE);
                viewHolder.select_all.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnItemButtonClick != null) {
                            mOnItemButtonClick.onButtonClick(-1, v, null);
                        }
                    }
                });
            }
        }
        // Hides the strip in every other case, which matters because a recycled view keeps the
        // visibility set for row 0.
        if (typeId != 300 || position != 0) {
            viewHolder.select_all.setVisibility(View.GONE);
        }

        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting is blocked once the mode's cap is reached, 3 for mode 200 and 1 for
                // mode 300, and then both the tick and the callback are skipped. Unticking always
                // succeeds and lowers the count.
                if (bean.getSelect() == 0) {
                    if (typeId == 200) {
                        if (selectedCount == 3) {
                            NToast.longToast(mContext, "群管理最多只能设置3名");
                            return;
                        }
                    } else if (typeId == 300) {
                        if (selectedCount == 1) {
                            NToast.longToast(mContext, "只能选择一名群成员");
                            return;
                        }
                    }

                    if (typeId == 200) {
                        // In mode 200 a pick is also marked with adminLevel 100, and unticking
                        // does not change that value.
                        bean.setAdminLevel(100);
                    }
                    bean.setSelect(1);
                    // The tick is updated on this holder directly, so the change shows without
                    // notifyDataSetChanged.
                    viewHolder.img_select.setBackgroundResource(R.drawable.gou_1);
                    selectedCount++;
                } else {
                    bean.setSelect(0);
                    viewHolder.img_select.setBackgroundResource(R.drawable.gou_0);
                    selectedCount--;
                }

                // The callback runs after the flag and count change, so the receiver sees the new
                // select value.
                if (mOnItemButtonClick != null) {
                    mOnItemButtonClick.onButtonClick(position, v, bean);
                }
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing when the list is missing or the position is past the
        // end.
        if (list == null) {
            return null;
        }

        if (position >= list.size()) {
            return null;
        }

        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public Object[] getSections() {
        // No section labels are supplied, because sections here are character codes used only to
        // place headers.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Scans from the top and returns the first index whose letters start with that character,
        // or -1 if none does. Each bound row therefore costs a pass up to the first match.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section number is the UTF-16 code of the uppercased first character, so bob gives
        // 66. Letters must be non-empty for charAt(0) to succeed.
        return list.get(position).getLetters().toUpperCase().charAt(0);
    }

    final static class ViewHolder {
        LinearLayout select_all;
        LinearLayout item;
        TextView tv_letter;
        TextView tv_name;
        ImageView img_select;
        SelectableRoundedImageView img_head;
    }

    public void setOnItemButtonClick(OnItemButtonClick onItemButtonClick) {
        this.mOnItemButtonClick = onItemButtonClick;
    }

    public interface OnItemButtonClick {
        boolean onButtonClick(int position, View v, MemberInfo memberInfo);
    }
}
