/*
 * Renders group invitation messages in the chat list as one centered line of text with no
 * portrait. newView inflates the layout once and caches its text view in a ViewHolder stored as
 * the view's tag. bindView reads that holder back, builds an HTML sentence from the inviter and
 * invitee names, and sets it. The conversation summary is a fixed string that ignores the message.
 */
package com.bradanix.im.lezhuan.providergroupinvitation;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(messageContent = GroupInvitationMessage.class, showReadState = true, showPortrait = false, centerInHorizontal = true, showSummaryWithName = false)
public class GroupInvitationItemProvider extends IContainerItemProvider.MessageProvider<GroupInvitationMessage> {
    private Context mContext;


    public GroupInvitationItemProvider(Context context) {

        mContext = context;

    }

    //该展示图展示
    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_gourp_invitation_item, null);
        ViewHolder holder = new ViewHolder();
        holder.tv_content = view.findViewById(R.id.tv_content);
        view.setTag(holder);
        return view;
    }

    //数据与view绑定
    @Override
    public void bindView(View view, int position, GroupInvitationMessage content, UIMessage message) {

        // The tag is set in newView, so bindView works only on views that newView created.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Both names are HTML-escaped before formatting, so a name holding < or & shows as text
        // instead of markup; A&B becomes A&amp;B and displays as A&B.
        String html = String.format("“%s”邀请<font color='#6495ED'>“%s”</font>加入了群聊", htmlText(content.getFromName()), htmlText(content.getNames()));
        holder.tv_content.setText(Html.fromHtml(html));
    }

    //会话界面中，该条消息Item 的摘要内容。
    @Override
    public Spannable getContentSummary(GroupInvitationMessage data) {
        return new SpannableString("同意进群申请");
    }

    //列表中，点击某条UIMessage 后调用此方法，即用户操作的那条消息。
    @Override
    public void onItemClick(View view, int position, GroupInvitationMessage data, UIMessage message) {

    }

    /**
     * String.valueOf turns a null name into the text null instead of throwing.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private static class ViewHolder {
        TextView tv_content;

    }
}
