package com.bradanix.im.lezhuan.providersharelink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.utils.Base64BitmapUtil;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(messageContent = ShareLinkMessage.class)
public class ShareLinkItemProvider extends IContainerItemProvider.MessageProvider<ShareLinkMessage> {
    private Context mContext;


    public ShareLinkItemProvider(Context context) {

        mContext = context;

    }



    //该展示图展示
    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_share_link_item, null);
        ViewHolder holder = new ViewHolder();
        holder.tv_title = view.findViewById(R.id.tv_title);
        holder.tv_description = view.findViewById(R.id.tv_description);
        holder.tv_from = view.findViewById(R.id.tv_from);
        holder.img_logo = view.findViewById(R.id.img_logo);
        holder.img_icon = view.findViewById(R.id.img_icon);
        view.setTag(holder);
        return view;
    }

    //数据与view绑定
    @Override
    public void bindView(View view, int position, ShareLinkMessage content, UIMessage message) {

        ViewHolder holder = (ViewHolder) view.getTag();
        // The logo comes as Base64 text and is decoded on every bind. If decoding gives null, the
        // logo view is cleared, so a reused row shows no earlier message's logo.
        Bitmap bitmap = Base64BitmapUtil.base64ToBitmap(content.getLogo());
        if (bitmap!=null){
            holder.img_logo.setImageBitmap(bitmap);
        }else {
            holder.img_logo.setImageDrawable(null);
        }
        // The icon is loaded by URI through the shared image loader, unlike the logo, which is
        // embedded in the message.
        ImageLoader.getInstance().displayImage(content.getIcon(), holder.img_icon,App.getHeadOptions());
        holder.tv_title.setText(content.getTitle());
        holder.tv_description.setText(content.getDescription());
        holder.tv_from.setText(content.getFrom());

    }

    //会话界面中，该条消息Item 的摘要内容。
    @Override
    public Spannable getContentSummary(ShareLinkMessage data) {
        // For a title "News" this gives "[链接]News". A null title gives "[链接]null".
        return new SpannableString("[链接]"+data.getTitle());
    }

    //列表中，点击某条UIMessage 后调用此方法，即用户操作的那条消息。
    //在系统浏览器中打开该链接。
    @Override
    public void onItemClick(View view, int position, ShareLinkMessage data, UIMessage message) {
        // This is an implicit VIEW intent, so the system picks the app that handles the link's
        // scheme.
        // A message without a link has nothing to open.
        if (data.getLink() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // Uri.parse does not validate; the link text is used as it is.
        intent.setData(Uri.parse(data.getLink()));
        // mContext is the Application when App registers this provider, so a new task is needed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device opens this link's scheme
        }

    }

    private static class ViewHolder {
        TextView tv_title;
        TextView tv_description;
        TextView tv_from;
        ImageView img_logo;
        ImageView img_icon;
    }
}
