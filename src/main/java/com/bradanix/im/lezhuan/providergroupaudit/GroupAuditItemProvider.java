/*
 * Shows GroupAuditMessage items in an IMKit conversation as centered text with no portrait, and
 * opens GroupAuditActivity when one is tapped. newView inflates the item layout and stores its
 * TextView in a ViewHolder set as the view's tag; bindView reads that tag back to fill in the
 * message content, so it only works on views made by newView. The conversation summary for these
 * messages is a fixed string.
 */
package com.bradanix.im.lezhuan.providergroupaudit;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.ui.activity.GroupAuditActivity;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(
        messageContent = GroupAuditMessage.class,
        showPortrait = false,
        centerInHorizontal = true,
        showSummaryWithName = false,
        showReadState = true
)
public class GroupAuditItemProvider extends IContainerItemProvider.MessageProvider<GroupAuditMessage> {

    /**
     * Saved at construction and used to start the activity, instead of the context passed to each
     * callback.
     */
    private Context mContext;

    public GroupAuditItemProvider(Context context) {
        mContext = context;
    }

    @Override
	public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_gourp_audit_item, null);

		ViewHolder holder = new ViewHolder();
		holder.tv_content = view.findViewById(R.id.tv_content);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, int i, GroupAuditMessage content, UIMessage uiMessage) {
		ViewHolder holder = (ViewHolder)view.getTag();

		holder.tv_content.setText(content.getContent());
	}

	@Override
	public Spannable getContentSummary(GroupAuditMessage content) {
		return new SpannableString("进群申请");
	}

	@Override
	public void onItemClick(View view, int i, GroupAuditMessage content, UIMessage uiMessage) {
		Intent intent = new Intent(mContext, GroupAuditActivity.class);
		// Needed because mContext may not be an Activity, and starting an activity from a
		// non-activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("id", content.getId());
		mContext.startActivity(intent);
	}

	private static class ViewHolder{
		TextView tv_content;//文本内容
	}
}
