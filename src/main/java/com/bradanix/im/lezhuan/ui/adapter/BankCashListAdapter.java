/*
 * Binds bank cards to rows with a masked number and a check mark on the row whose position equals
 * the static checkIndex. Row taps go to an optional OnItemButtonClick with the position and the
 * full card number, and the adapter does not move the check mark itself.
 */
package com.bradanix.im.lezhuan.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.to.BankCardListDataTO;

@SuppressLint("SetTextI18n")
public class BankCashListAdapter extends BaseAdapters {
    /**
     * Static, so one selected index is shared by every instance. To move the mark it has to be
     * changed and the list redrawn.
     */
    public static int checkIndex;
    OnItemButtonClick mOnItemButtonClick;

    public BankCashListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_bank_cash, parent, false);
            holder.rl_item = convertView.findViewById(R.id.rl_item);
            holder.tv_bank_name = convertView.findViewById(R.id.tv_bank_name);
            holder.tv_bank_card = convertView.findViewById(R.id.tv_bank_card);
            holder.img_checked = convertView.findViewById(R.id.img_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BankCardListDataTO bean = (BankCardListDataTO) dataSet.get(position);
        holder.tv_bank_name.setText(bean.getBankInfo());
        // Keeps only the last five characters after a fixed mask, so 6222020200112233445 shows as
        // **** **** **** *****33445. The number needs at least five characters for substring to
        // succeed.
        holder.tv_bank_card.setText("**** **** **** *****" + bean.getBankCard().substring(bean.getBankCard().length() - 5));

        if (checkIndex == position) {
            holder.img_checked.setVisibility(View.VISIBLE);
        } else {
            // The else branch is needed because a recycled row may still carry a mark from an
            // earlier position.
            holder.img_checked.setVisibility(View.GONE);
        }

        holder.rl_item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnItemButtonClick != null) {
                    // The full card number is passed even though the row shows only its tail, and
                    // the callback's boolean result is ignored.
                    mOnItemButtonClick.onButtonClick(position, v, bean.getBankCard());
                }
            }
        });
        return convertView;
    }


    public void setOnItemButtonClick(OnItemButtonClick onItemButtonClick) {
        this.mOnItemButtonClick = onItemButtonClick;
    }

    class ViewHolder {

        RelativeLayout rl_item;
        TextView tv_bank_name;
        TextView tv_bank_card;
        ImageView img_checked;
    }

    public interface OnItemButtonClick {
        boolean onButtonClick(int position, View v, String bankCard);
    }
}
