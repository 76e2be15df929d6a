/*
 * Renders a MatchMessage as a chat bubble in the Rong IMKit conversation view. newView inflates
 * the layout once and caches its child views in a ViewHolder stored as the view's tag. bindView
 * takes that holder back and fills it from the message, showing the screenshot area only when an
 * image URL is present. The conversation list shows a fixed summary text for this message type.
 */
package com.bradanix.im.lezhuan.match;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

/**
 * Ties this provider to MatchMessage content and asks IMKit to show the read state on these
 * bubbles.
 */
@ProviderTag(
        messageContent = MatchMessage.class,
        showReadState = true)
public class MatchItemProvider extends  IContainerItemProvider.MessageProvider<MatchMessage>{

    private Context mContext;

    public MatchItemProvider(Context context) {
        this.mContext = context;
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        // No parent is passed, so the layout parameters of the XML root are not applied here.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_message_match_item, null);

        ViewHolder holder = new ViewHolder();
        holder.tv_club_name = view.findViewById(R.id.tv_club_name);
        holder.tv_game_name = view.findViewById(R.id.tv_game_name);
        holder.tv_number = view.findViewById(R.id.tv_number);
        holder.tv_count = view.findViewById(R.id.tv_count);
        holder.tv_players = view.findViewById(R.id.tv_players);
        holder.ll_show = view.findViewById(R.id.ll_show);
        holder.img_match = view.findViewById(R.id.img_match);
        // bindView finds the cached child views through this tag instead of looking them up again.
        view.setTag(holder);
        return view;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void bindView(View view, int i, MatchMessage matchMessage, UIMessage message) {

        // Relies on the tag set in newView; a view built any other way would fail this cast.
        final ViewHolder holder = (ViewHolder) view.getTag();


        holder.tv_game_name.setText(matchMessage.getGameName());
        holder.tv_club_name.setText(matchMessage.getClubName());
        holder.tv_number.setText("房号:"+matchMessage.getNumber());
        // Shows the two limits as a pair after the label, e.g. min 3 and max 8 display as 3/8.
        holder.tv_count.setText("局数:"+matchMessage.getMin()+"/"+matchMessage.getMax());
        holder.tv_players.setText("人数:"+matchMessage.getPlayers());

        // Visibility is set in both branches, so a reused view never keeps the previous message's
        // state; null and empty URLs both hide the area.
        if (TextUtils.isEmpty(matchMessage.getSourceImage())){
            holder.ll_show.setVisibility(View.GONE);
        }else {
            holder.ll_show.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(matchMessage.getSourceImage(), holder.img_match, App.getOptions());
        }

    }

    // 会话页中显示的
    @Override
    public Spannable getContentSummary(MatchMessage matchMessage) {
        return new SpannableString("[战绩分享]");
    }

    @Override
    public void onItemClick(View view, int position, MatchMessage content, UIMessage message) {
    }


    private static class ViewHolder {
        TextView tv_club_name;//俱乐部
        TextView tv_game_name;//游戏名称
        TextView tv_number;//房号
        TextView tv_count;//局数
        TextView tv_players;//玩家人数
        LinearLayout ll_show;//展示内容
        ImageView img_match;
    }

}
