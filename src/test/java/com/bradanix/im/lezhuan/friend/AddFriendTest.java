/*
 * Tests for the add-friend screen. Searching a phone number shows a result row that opens the
 * user's profile, while a non-mobile number or an unknown number only shows a toast. The WeChat
 * invite is checked by swapping App.mWXApi for a proxy that forwards every call to the real SDK
 * and records each sendReq request together with its return value.
 */
package com.bradanix.im.lezhuan.friend;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.ui.activity.AddFriendActivity;
import com.bradanix.im.lezhuan.ui.activity.UserDetailActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {

    @Test
    public void aFoundUserOpensTheProfile() {
        People.me();
        Backend.User friend = People.user("张三");
        AddFriendActivity activity = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        View result = activity.findViewById(R.id.ll_search_result);

        ((EditText) activity.findViewById(R.id.et_search)).setText(friend.phone);
        // The search starts when the text changes, and the result row turns visible once the
        // server answers.
        Server.await(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("张三", ((TextView) activity.findViewById(R.id.tv_search_name)).getText().toString());
        result.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
        // The profile screen receives the found user's id in the "userId" extra.
        assertEquals(friend.id, next.getStringExtra("userId"));
    }

    @Test
    public void aNonMobileNumberOrNoMatchIsToldAndNothingOpens() {
        People.me();
        AddFriendActivity activity = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.et_search);

        // A number starting with 2 fails the local mobile-number check, so the toast appears
        // without any request.
        search.setText("23456789012");
        Server.await(() -> "非法手机号".equals(ShadowToast.getTextOfLatestToast()));
        // This is a valid mobile format that matches no user, so the server's empty answer gives
        // the second toast.
        search.setText("13799999999");
        Server.await(() -> "没有搜索到指定的用户".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search_result).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theWeChatInviteIsBuiltAndHandedToTheSdk() {
        People.me();
        AddFriendActivity activity = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        final IWXAPI sdk = App.mWXApi;
        final List<Object> sent = new ArrayList<>();
        App.mWXApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    // Every call goes to the saved real SDK, so the invite behaves as it would
                    // without the proxy.
                    Object answer = method.invoke(sdk, args);
                    if (method.getName().equals("sendReq")) {
                        // Stores the request, then the SDK's answer, so sent.get(0) is the request
                        // and sent.get(1) is what sendReq returned.
                        sent.add(args[0]);
                        sent.add(answer);
                    }
                    return answer;
                });

        activity.findViewById(R.id.ll_invitation_wechat).performClick();

        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        // The request passes the SDK's own argument check.
        assertTrue(((BaseReq) req).checkArgs());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("邀请你使用乐转", req.message.title);
        // The shared page is Api.SHARE_URL with the "fid=1" query.
        assertEquals(Api.SHARE_URL + "?fid=1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // The thumbnail is non-empty and smaller than 32768 bytes.
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length < 32 * 1024);
        // no WeChat app on this device: the SDK refuses, and the screen stays as it is
        assertEquals(false, sent.get(1));
        assertFalse(activity.isFinishing());
    }
}
