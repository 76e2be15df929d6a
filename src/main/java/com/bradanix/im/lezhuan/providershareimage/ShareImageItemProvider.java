/*
 * Renders shared-image messages in the chat list with the shared image, a small icon and a source
 * label. newView inflates the layout and keeps the three child views in a ViewHolder stored as the
 * view's tag. bindView reads that holder back, hands both image URIs to the shared ImageLoader
 * with App's head options, and then sets the label. The summary names the source.
 */
package com.bradanix.im.lezhuan.providershareimage;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(messageContent = ShareImageMessage.class)
public class ShareImageItemProvider extends IContainerItemProvider.MessageProvider<ShareImageMessage> {
    private Context mContext;


    public ShareImageItemProvider(Context context) {

        mContext = context;

    }
    //该展示图展示
    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_share_image_item, null);
        ViewHolder holder = new ViewHolder();
        holder.img_content = view.findViewById(R.id.img_content);
        holder.img_icon = view.findViewById(R.id.img_icon);
        holder.tv_from = view.findViewById(R.id.tv_from);
        view.setTag(holder);
        return view;
    }

    //数据与view绑定
    @Override
    public void bindView(View view, int position, ShareImageMessage content, UIMessage message) {

        // The holder comes from newView's tag, so the view must have been built there.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Both images are requested again on each bind, so a recycled row is pointed at the
        // current message's URIs.
        ImageLoader.getInstance().displayImage(content.getImageUri(), holder.img_content, App.getHeadOptions());
        ImageLoader.getInstance().displayImage(content.getIcon(), holder.img_icon, App.getHeadOptions());
        holder.tv_from.setText(content.getFrom());

    }

    //会话界面中，该条消息Item 的摘要内容。
    @Override
    public Spannable getContentSummary(ShareImageMessage data) {
        // Concatenation turns a null source into the text null, giving 来自:null分享.
        return new SpannableString("来自:"+data.getFrom()+"分享");
    }

    //列表中，点击某条UIMessage 后调用此方法，即用户操作的那条消息。
    @Override
    public void onItemClick(View view, int position, ShareImageMessage data, UIMessage message) {

    }

    /**
     * The cached lookups spare bindView a findViewById call per child on every bind.
     */
    private static class ViewHolder {
        ImageView img_content;
        ImageView img_icon;
        TextView tv_from;
    }
}
