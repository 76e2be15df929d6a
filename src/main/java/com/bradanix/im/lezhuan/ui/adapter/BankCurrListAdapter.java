/*
 * Renders the BankCurrListDataTO rows held in the base class's dataSet. Inflated rows are reused
 * through a ViewHolder stored as the view's tag.
 */
package com.bradanix.im.lezhuan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.to.BankCurrListDataTO;
import com.bradanix.im.lezhuan.utils.BankRes;

/**
 * The banks a card can be bound from: logo and name per row.
 */
public class BankCurrListAdapter extends BaseAdapters {

    public BankCurrListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // child views are cached; recycled rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_bank_curr_list, parent, false);
            holder.img_bank_logo = (ImageView) convertView.findViewById(R.id.img_bank_logo);
            holder.tv_bank_name = (TextView) convertView.findViewById(R.id.tv_bank_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BankCurrListDataTO bean = (BankCurrListDataTO) dataSet.get(position);
        // The bankNo string is parsed as an int and mapped by BankRes to a logo drawable; a
        // non-numeric bankNo throws NumberFormatException at this point.
        holder.img_bank_logo.setBackgroundResource(BankRes.getId(Integer.parseInt(bean.getBankNo())));
        holder.tv_bank_name.setText(bean.getBankInfo());
        return convertView;
    }

    class ViewHolder {
        ImageView img_bank_logo;
        TextView tv_bank_name;
    }
}
