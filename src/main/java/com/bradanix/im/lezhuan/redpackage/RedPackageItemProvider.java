/*
 * Renders red-package chat messages and handles taps on them. newView builds a bubble and caches
 * its child views in a ViewHolder. bindView picks the label and background from a per-package flag
 * in the "config" preferences, stored under "red_" plus the package id, and registers a
 * "red_package_color" receiver that applies the same choice again. A tap asks the server for the
 * package status, then either shows a claim dialog or opens RedPackageStateActivity, usually after
 * setting the flag; claiming sends a second request and then sets the flag. Each successful status
 * reply broadcasts "red_package_color" so bound bubbles re-read their flag.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jrmf360.rylib.rp.widget.CircleImageView;
import com.jrmf360.rylib.wallet.JrmfWalletClient;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.RedPackageStateDataTO;
import com.bradanix.im.lezhuan.network.to.RedPackageStateListResultTO;
import com.bradanix.im.lezhuan.network.to.RedPackageStateResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:红包消息提供者
 */

@ProviderTag(messageContent = RedPackageMessage.class, showReadState = true)
public class RedPackageItemProvider extends IContainerItemProvider.MessageProvider<RedPackageMessage> {


    /**
     * Shared with the request callbacks: every place that marks a package as opened writes through
     * this one editor and commits it.
     */
    public SharedPreferences sp;
    public SharedPreferences.Editor editor;
    private Context mContext;

    /**
     * The editor is created once here and kept. The lint suppression is needed because nothing is
     * committed in the constructor; commits happen later in the response handlers.
     */
    @SuppressLint("CommitPrefEdits")
    public RedPackageItemProvider(Context context) {
        mContext = context;
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_red_package_item, null);
        // Looking the child views up once and storing them in the view's tag lets bindView reuse
        // them each time this bubble is recycled.
        ViewHolder holder = new ViewHolder();
        holder.mBgLayout = view.findViewById(R.id.layout_bg);
        holder.mMessageTxt = view.findViewById(R.id.txt_message);
        holder.mStateTxt = view.findViewById(R.id.txt_state);
        holder.mSignTxt = view.findViewById(R.id.txt_sign);
        holder.mAmountTxt = view.findViewById(R.id.txt_amount);
        view.setTag(holder);
        return view;
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public void bindView(View view, int i, final RedPackageMessage redPackageMessage, final UIMessage uiMessage) {
        // Reads the same "config" file the field points at; this local copy is captured by the
        // receivers below so they can re-read the flag later.
        final SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Key of the local opened flag: package id 42 gives "red_42". It reads false until a
        // status or claim response writes true for it.
        final String redId = "red_" + redPackageMessage.getRedPackageId();
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Sent and received bubbles use mirrored right and left drawables. Each has a plain
        // variant and a "2" variant for the claimed state, chosen by the flag.
        if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
            if (!sp.getBoolean(redId, false)) {
                holder.mStateTxt.setText("领取红包");
                holder.mBgLayout.setBackgroundResource(R.drawable.custom_redpackage_right);
            } else {
                holder.mStateTxt.setText("已领取");
                holder.mBgLayout.setBackgroundResource(R.drawable.custom_redpackage_right2);
            }
            // Applies the same flag check again whenever "red_package_color" is broadcast. The
            // holder and key are the ones captured during this bind.
            BroadcastManager.getInstance(mContext).addAction("red_package_color", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!sp.getBoolean(redId, false)) {
                        holder.mStateTxt.setText("领取红包");
                        holder.mBgLayout.setBackgroundResource(R.drawable.custom_redpackage_right);
                    } else {
                        holder.mStateTxt.setText("已领取");
                        holder.mBgLayout.setBackgroundResource(R.drawable.custom_redpackage_right2);
                    }
                }
            });

            // Padding is set in each direction because one holder may be recycled between sent and
            // received bubbles. Received bubbles use 5 dp more on the left: 65 against 60 for
            // message and state, 18 against 13 for the sign.
            holder.mMessageTxt.setPadding((int) CommonUtils.dpToPixel(60, mContext), 0, (int) CommonUtils.dpToPixel(10, mContext), 0);
            holder.mSignTxt.setPadding((int) CommonUtils.dpToPixel(13, mContext), 0, (int) CommonUtils.dpToPixel(5, mContext), (int) CommonUtils.dpToPixel(4, mContext));
            holder.mStateTxt.setPadding((int) CommonUtils.dpToPixel(60, mContext), 0, (int) CommonUtils.dpToPixel(10, mContext), 0);
        } else {
            if (!sp.getBoolean(redId, false)) {
                holder.mStateTxt.setText("领取红包");
                holder.mBgLayout.setBackgroundResource(R.drawable.custom_redpackage_left);
            } else {
                holder.mStateTxt.setText("已领取");
                holder.mBgLayout.setBackgroundResource(R.drawable.custom_redpackage_left2);
            }
            BroadcastManager.getInstance(mContext).addAction("red_package_color", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!sp.getBoolean(redId, false)) {
                        holder.mStateTxt.setText("领取红包");
                        holder.mBgLayout.setBackgroundResource(R.drawable.custom_redpackage_left);
                    } else {
                        holder.mStateTxt.setText("已领取");
                        holder.mBgLayout.setBackgroundResource(R.drawable.custom_redpackage_left2);
                    }
                }
            });
            holder.mMessageTxt.setPadding((int) CommonUtils.dpToPixel(65, mContext), 0, (int) CommonUtils.dpToPixel(10, mContext), 0);
            holder.mSignTxt.setPadding((int) CommonUtils.dpToPixel(18, mContext), 0, (int) CommonUtils.dpToPixel(5, mContext), (int) CommonUtils.dpToPixel(4, mContext));
            holder.mStateTxt.setPadding((int) CommonUtils.dpToPixel(65, mContext), 0, (int) CommonUtils.dpToPixel(10, mContext), 0);
            // Only the received branch forces the state label visible.
            holder.mStateTxt.setVisibility(View.VISIBLE);
        }

        if (redPackageMessage.getMoney() != null) {
            float amount = Float.parseFloat(redPackageMessage.getMoney().trim());
        }
        // Text comes straight from the message: the greeting, a fixed sign label, and the
        // message's resMsg in the amount slot.
        holder.mMessageTxt.setText(redPackageMessage.getMessage());
        holder.mSignTxt.setText("乐转红包");
        holder.mAmountTxt.setText(redPackageMessage.getResMsg());
    }

    @Override
    public Spannable getContentSummary(RedPackageMessage redPackageMessage) {
        // Summary text for this message: a fixed bracketed tag followed by the greeting.
        String message = "[乐转红包]" + redPackageMessage.getMessage();
        return new SpannableString(message);
    }

    @Override
    public void onItemClick(View view, int position, RedPackageMessage content, UIMessage message) {
        // Every tap goes to the server first; the local flag is not consulted here.
        doCheckRedPackageState(view.getContext(), content);
    }

    /**
     * Posts a "redpackage_status" request with the saved login token and the package id, then
     * routes on the reply. The caller's context drives the loading dialog, the toasts and the
     * screens started. The stored loginid is compared with the uids in the reply to tell whether
     * the current user sent the package or already took a share. Empty strings are used when no
     * login is stored.
     */
    private void doCheckRedPackageState(final Context context, final RedPackageMessage redPackageMessage) {
        LoadDialog.show(context);
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        final String loginToken = sp.getString("loginToken", "");
        final String userId = sp.getString("loginid", "");
        final JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "redpackage_status");
            jsonParams.put("token", loginToken);
            jsonParams.put("redPackageId", redPackageMessage.getRedPackageId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Recipient name and avatar come from the message, not from the reply, and only the
        // directed dialog uses them.
        final String toName = redPackageMessage.getToName();
        final String toHead = redPackageMessage.getToHead();
        JsonRequest<RedPackageStateResultTO> request = new JsonRequest<>(Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<RedPackageStateResultTO>() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onResponse(final RedPackageStateResultTO result) {
                        // Dismissed first, so every branch below, dialogs included, starts without
                        // the loading overlay.
                        LoadDialog.dismiss(context);
                        // status and toType arrive as strings and must parse as integers. Status 0
                        // means the package can still be opened; any other value leads to the
                        // detail screen.
                        int status = Integer.parseInt(result.getRedPackage().getStatus());
                        int toType = Integer.parseInt(result.getRedPackage().getToType());
                        String toUid = result.getRedPackage().getToUid();
                        String uid = result.getRedPackage().getUid();
                        boolean isMeSend = userId.equals(uid);
                        // Non-private packages: if the current user's uid is in the taker list,
                        // this takes precedence over status.
                        if (toType != RedPackageStateActivity.TYPE_PRIVATE) {
                            boolean isMeGot = false;
                            ArrayList<RedPackageStateDataTO> dataList = result.getData();
                            // Linear scan of the taker list that stops at the first uid equal to
                            // the stored login id; an empty list leaves isMeGot false.
                            for (int i = 0; i < dataList.size(); i++) {
                                String itemUid = dataList.get(i).getUid();
                                if (itemUid.equals(userId)) {
                                    isMeGot = true;
                                    break;
                                }

                            }
                            if (isMeGot) {
                                editor.putBoolean("red_" + redPackageMessage.getRedPackageId(), true);
                                editor.commit();
                                RedPackageStateActivity.actionActivity(context, result);
                            } else {
                                // An empty toUid means anyone may open it. Otherwise the package
                                // is directed, and the dialog only lets the user whose id is toUid
                                // open it.
                                if (TextUtils.isEmpty(toUid)) {
                                    // With status 0 the claim dialog is shown. Otherwise the
                                    // package is marked and its detail screen opened, even though
                                    // this user took no share.
                                    if (status == 0) {
                                        showLingQuDialog(context, result);
                                    } else {
                                        editor.putBoolean("red_" + redPackageMessage.getRedPackageId(), true);
                                        editor.commit();
                                        RedPackageStateActivity.actionActivity(context, result);
                                    }
                                } else {
                                    if (toUid.equals(userId)) {
                                        if (status == 0) {
                                            // The last argument tells the dialog whether the
                                            // current user is the recipient and so may claim.
                                            showDirectedLingQuDialog(context, result, toName, toHead, true);
                                        } else {
                                            editor.putBoolean("red_" + redPackageMessage.getRedPackageId(), true);
                                            editor.commit();
                                            RedPackageStateActivity.actionActivity(context, result);
                                        }
                                    } else {
                                        if (status == 0) {
                                            showDirectedLingQuDialog(context, result, toName, toHead, false);
                                        } else {
                                            editor.putBoolean("red_" + redPackageMessage.getRedPackageId(), true);
                                            editor.commit();
                                            RedPackageStateActivity.actionActivity(context, result);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Private package: the sender always sees the detail screen, and the
                            // flag is set only when status is 1. The other party gets the claim
                            // dialog while status is 0.
                            if (isMeSend) {
                                if (status == 1) {
                                    editor.putBoolean("red_" + redPackageMessage.getRedPackageId(), true);
                                    editor.commit();
                                }
                                RedPackageStateActivity.actionActivity(context, result);
                            } else {
                                if (status == 0) {
                                    showLingQuDialog(context, result);
                                } else {
                                    editor.putBoolean("red_" + redPackageMessage.getRedPackageId(), true);
                                    editor.commit();
                                    RedPackageStateActivity.actionActivity(context, result);
                                }
                            }
                        }
                        // Sent after every successful status reply, whichever branch ran, so
                        // bubbles listening for "red_package_color" re-read their flags.
                        BroadcastManager.getInstance(mContext).sendBroadcast("red_package_color");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LoadDialog.dismiss(context);
                        // Network and server errors only dismiss the loader and show the error
                        // message; no flag is changed.
                        Toast.makeText(context, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                new TokenListener() {
                    @Override
                    public void token() {
                        // Called when the request reports the login token as invalid; the user is
                        // sent to LoginActivity.
                        MyToastUtil.show(mContext, "登录已过期，请重新登录");
                        LoginActivity.actionActivity(context);
                    }
                },
                jsonParams,
                RedPackageStateResultTO.class);
        // Queued on the wallet library's application context. The caller's context is used only
        // inside the callbacks.
        RequestManager.startRequest(JrmfWalletClient.getApplicationContext(), request);
    }

    /**
     * Shows the claim dialog for an undirected or private package. It holds the sender's avatar
     * and name, the greeting, an open button that claims through doReceiveRedPackage, and a close
     * button.
     */
    private void showLingQuDialog(final Context context, final RedPackageStateResultTO msgTO) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(null);
        builder.setTitle(null);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_red_package_open, null);
        builder.setView(view);

        // show() returns the built dialog so the button listeners can dismiss it. The inflated
        // view is already set on the dialog, so the lookups after show still find its children.
        final AlertDialog dialog = builder.show();

        CircleImageView img_header = view.findViewById(R.id.img_header);

        String headUrl = msgTO.getRedPackage().getHead();
        ImageLoader.getInstance().displayImage(headUrl, img_header, App.getHeadOptions());

        TextView tv_name = view.findViewById(R.id.tv_name);
        TextView tv_tip = view.findViewById(R.id.tv_tip);
        TextView tv_look_others = view.findViewById(R.id.tv_look_others);
        ImageView img_open_rp = view.findViewById(R.id.img_open_rp);
        ImageView img_close = view.findViewById(R.id.img_close);

        Friend friend = SealUserInfoManager.getInstance().getFriendByID(msgTO.getRedPackage().getUid());

        // A friend entry with a display name set replaces the sender name from the reply.
        if (friend != null && friend.isDisplayName()) {
            tv_name.setText(friend.getDisplayName());
        } else {
            tv_name.setText(msgTO.getRedPackage().getName());
        }

        tv_tip.setText(msgTO.getRedPackage().getMessage());

        // The link to other takers stays hidden in the claim dialog.
        tv_look_others.setVisibility(View.INVISIBLE);

        // For type "1" the compound drawables are removed from the name.
        if (msgTO.getRedPackage().getType().equals("1")) {
            tv_name.setCompoundDrawables(null, null, null, null);
        }

        img_open_rp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the claim request is sent; a successful claim then
                // opens the detail screen.
                dialog.dismiss();
                doReceiveRedPackage(context, msgTO);
            }
        });

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Claim dialog for a directed package, showing both sender and recipient. When me is false,
     * the open button gets a different background and a tap only closes the dialog, so only the
     * recipient can claim from here.
     */
    private void showDirectedLingQuDialog(final Context context, final RedPackageStateResultTO msgTO, String toName, String toHead,final boolean me) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(null);
        builder.setTitle(null);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_red_package_zhuan_open, null);
        builder.setView(view);

        final AlertDialog dialog = builder.show();

        CircleImageView img_header = view.findViewById(R.id.img_header);

        String headUrl = msgTO.getRedPackage().getHead();
        CircleImageView img_to_header = view.findViewById(R.id.img_to_header);
        ImageLoader.getInstance().displayImage(headUrl, img_header, App.getHeadOptions());
        // The recipient avatar uses toHead from the message, while the sender avatar comes from
        // the reply.
        ImageLoader.getInstance().displayImage(toHead, img_to_header, App.getHeadOptions());

        TextView tv_name = view.findViewById(R.id.tv_name);
        TextView tv_to_name = view.findViewById(R.id.tv_to_name);
        TextView tv_tip = view.findViewById(R.id.tv_tip);
        TextView tv_look_others = view.findViewById(R.id.tv_look_others);
        ImageView img_open_rp = view.findViewById(R.id.img_open_rp);
        ImageView img_close = view.findViewById(R.id.img_close);

        if (!me) {
            img_open_rp.setBackgroundResource(R.drawable.open_rp0);
        }

        tv_tip.setText(msgTO.getRedPackage().getMessage());

        Friend fromFriend = SealUserInfoManager.getInstance().getFriendByID(msgTO.getRedPackage().getUid());
        if (fromFriend != null && fromFriend.isDisplayName()) {
            tv_name.setText(fromFriend.getDisplayName());
        } else {
            tv_name.setText(msgTO.getRedPackage().getName());
        }

        // Recipient name: the friend display name for toUid if one is set, otherwise toName from
        // the message.
        Friend friend = SealUserInfoManager.getInstance().getFriendByID(msgTO.getRedPackage().getToUid());
        if (friend != null && friend.isDisplayName()) {
            tv_to_name.setText("给【" + friend.getDisplayName() + "】发了一个红包");
        } else {
            tv_to_name.setText("给【" + toName + "】发了一个红包");
        }


        tv_look_others.setVisibility(View.INVISIBLE);

        img_open_rp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (me) {
                    dialog.dismiss();
                    doReceiveRedPackage(context, msgTO);
                } else {
                    dialog.dismiss();
                }
            }
        });

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts a "redpackage_chai" request for the package id in the reply. On success it copies the
     * returned taker list into msgTO, marks the package as opened and opens the detail screen with
     * the merged object.
     */
    private void doReceiveRedPackage(final Context context, final RedPackageStateResultTO msgTO) {

        LoadDialog.show(context);

        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String loginToken = sp.getString("loginToken", "");

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "redpackage_chai");
            jsonParams.put("token", loginToken);
            // The flag key below is built from this same id, so bubbles pick up the mark only if
            // it equals the message's redPackageId.
            jsonParams.put("redPackageId", msgTO.getRedPackage().getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<RedPackageStateListResultTO> request = new JsonRequest<>(Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<RedPackageStateListResultTO>() {
                    @Override
                    public void onResponse(RedPackageStateListResultTO result) {
                        LoadDialog.dismiss(context);
                        // The list reply supplies only the takers; the rest of the detail data is
                        // the status reply already held in msgTO.
                        msgTO.setData(result.getData());
                        editor.putBoolean("red_" + msgTO.getRedPackage().getId(), true);
                        editor.commit();
                        RedPackageStateActivity.actionActivity(context, msgTO);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LoadDialog.dismiss(context);
                        Toast.makeText(context, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                new TokenListener() {
                    @Override
                    public void token() {
                        MyToastUtil.show(mContext, "登录已过期，请重新登录");
                        LoginActivity.actionActivity(context);
                    }
                },
                jsonParams,
                RedPackageStateListResultTO.class);
        RequestManager.startRequest(JrmfWalletClient.getApplicationContext(), request);
    }

    /**
     * Child views of one bubble, filled in newView and read in bindView.
     */
    private static class ViewHolder {

        RelativeLayout mBgLayout;
        TextView mMessageTxt;
        TextView mStateTxt;
        TextView mSignTxt;
        TextView mAmountTxt;
    }
}
