/*
 * Shows friend requests as rows with an avatar, a name, a message and a state label taken from
 * each item's status code. The label and the whole row both report taps through one optional
 * OnItemButtonClick. Each passes the tapped view, so the receiver can tell which was pressed. Rows
 * are recycled through a ViewHolder kept in the view's tag.
 */
package com.bradanix.im.lezhuan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.to.NewFriendListDataTO;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;

import io.rong.imageloader.core.ImageLoader;

public class NewFriendListAdapter extends BaseAdapters {

    OnItemButtonClick mOnItemButtonClick;

    public NewFriendListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_new_friend, parent, false);
            holder.img_head = convertView.findViewById(R.id.img_head);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_message = convertView.findViewById(R.id.tv_message);
            holder.tv_state = convertView.findViewById(R.id.tv_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final NewFriendListDataTO bean = (NewFriendListDataTO) dataSet.get(position);
        // The avatar is loaded by the shared image loader with the app-wide head options.
        ImageLoader.getInstance().displayImage(bean.getHead(), holder.img_head, App.getHeadOptions());
        holder.tv_name.setText(bean.getName());
        holder.tv_message.setText(bean.getMessage());

        // This listener and the row listener below pass the same position and item. Only v
        // differs: it is tv_state here and the row view there.
        holder.tv_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mOnItemButtonClick != null) {
                    mOnItemButtonClick.onButtonClick(position, v, bean);
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                if (mOnItemButtonClick != null) {
                    mOnItemButtonClick.onButtonClick(position, view, bean);
                }
            }
        });


        // Status codes map to labels: 10 requested, 11 accept, 20 added, 21 ignored, 30 deleted.
        // Of these, only 11 gets the selector background and so looks tappable, while the other
        // four clear the background to null.
        switch (bean.getStatus()) {
            case 10:
                holder.tv_state.setText("已请求");
                holder.tv_state.setBackgroundDrawable(null);
                break;
            case 11:
                holder.tv_state.setText("接受");
                holder.tv_state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.de_add_friend_selector));
                break;
            case 20:
                holder.tv_state.setText("已添加");
                holder.tv_state.setBackgroundDrawable(null);
                break;
            case 21:
                holder.tv_state.setText("已忽略");
                holder.tv_state.setBackgroundDrawable(null);
                break;
            case 30:
                holder.tv_state.setText("已删除");
                holder.tv_state.setBackgroundDrawable(null);
                break;
        }

        return convertView;
    }


    /**
     * The listener is read at tap time, so it can be set after the list is already shown.
     */
    public void setOnItemButtonClick(OnItemButtonClick onItemButtonClick) {
        this.mOnItemButtonClick = onItemButtonClick;
    }

    class ViewHolder {
        SelectableRoundedImageView img_head;
        TextView tv_name;
        TextView tv_message;
        TextView tv_state;
    }

    public interface OnItemButtonClick {
        boolean onButtonClick(int position, View v, NewFriendListDataTO friend);
    }
}
