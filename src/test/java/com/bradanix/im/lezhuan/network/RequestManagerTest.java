/*
 * Tests RequestManager against the test backend returned by Server.use(), with every request's
 * listeners writing into one shared answers list. A test posts a JsonRequest or a GsonRequest,
 * waits until a final answer arrives and checks it. The checks are: a parsed success, a server
 * refusal reaching the error listener, a GsonRequest posting its map, the token listener firing
 * before the error, and failover to the backup address after a second empty answer. In that last
 * case the later AuthorizationActivity requests also go to the new address.
 */
package com.bradanix.im.lezhuan.network;

import android.content.Intent;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.network.request.GsonRequest;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.LoginResultTO;
import com.bradanix.im.lezhuan.ui.activity.AuthorizationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    /**
     * The backend handle the tests read SMS codes and the port from, and whose silent flag and app
     * registry they change.
     */
    private Backend backend;
    /**
     * Success, error and token listeners all append here; the token listener adds the marker
     * string "token" so it can be told apart from reply objects and VolleyErrors.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        backend = Server.use();
    }

    /**
     * Api.BASE_URI is read on each call, so reassigning it, as the failover test does, redirects
     * every later send.
     */
    private void send(JSONObject params, Type type) {
        RequestManager.startRequest(RuntimeEnvironment.getApplication(), new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                answers::add, answers::add, () -> answers.add("token"), params, type));
    }

    private Object sendAndWait(JSONObject params, Type type) {
        answers.clear();
        send(params, type);
        // The token listener fires before the error, so waiting for any answer could stop on the
        // marker; for an unknown token the list becomes ["token", VolleyError] and the wait ends
        // at size 2.
        Server.await(() -> answers.size() > 0 && !"token".equals(answers.get(answers.size() - 1)));
        return answers.get(answers.size() - 1);
    }

    @Test
    public void answerReachesListenerParsed() throws Exception {
        // This first request makes the backend issue an SMS code, which lastSms reads for the
        // login below.
        sendAndWait(new JSONObject().put("msg_type", "phone_code").put("phone", "13800000001"), BaseTO.class);
        Object login = sendAndWait(new JSONObject().put("msg_type", "login").put("type", "4").put("phone", "13800000001")
                .put("code", backend.lastSms("13800000001")), LoginResultTO.class);
        LoginResultTO result = (LoginResultTO) login;
        assertNotNull(result.getToken());
        assertEquals("13800000001", result.getUser().getPhone());
        // A new user starts at zero, and the delta of 0 makes this an exact comparison.
        assertEquals(0f, result.getUser().getMoney1().floatValue(), 0f);
    }

    @Test
    public void refusalReachesErrorListenerWithServerMessage() throws Exception {
        Object error = sendAndWait(new JSONObject().put("msg_type", "phone_code").put("phone", ""), BaseTO.class);
        // The server's refusal text for an empty phone arrives unchanged as the VolleyError
        // message.
        assertEquals("手机号不能为空", ((VolleyError) error).getMessage());
    }

    @Test
    public void gsonRequestPostsItsParametersAsTheJsonItAnnounces() {
        Map<String, Object> params = new HashMap<>();
        params.put("msg_type", "phone_code");
        params.put("phone", "13800000004");
        answers.clear();
        RequestManager.startRequest(RuntimeEnvironment.getApplication(), new GsonRequest<>(Request.Method.POST, Api.BASE_URI,
                answers::add, answers::add, params, BaseTO.class));
        // GsonRequest gets no token listener here, so the first answer is the final one.
        Server.await(() -> answers.size() > 0);
        assertTrue(answers.get(0) instanceof BaseTO);
        // A recorded SMS for that phone shows the backend read the phone from the posted map.
        assertNotNull(backend.lastSms("13800000004"));
    }

    @Test
    public void unknownTokenCallsTokenListenerBeforeError() throws Exception {
        Object error = sendAndWait(new JSONObject().put("msg_type", "user_ling_qian").put("token", "nobody"), BaseTO.class);
        // Index 0 holds the marker, which proves the token listener ran before the error listener.
        assertEquals("token", answers.get(0));
        assertTrue(error instanceof VolleyError);
    }

    @Test
    public void secondEmptyAnswerFailsOverToTheSecurityServer() throws Exception {
        Server.login("13800000003");
        // The backup address points at the same local backend, so the failed-over requests can
        // still be answered.
        System.setProperty("guandu.server.api-backup.example", "127.0.0.1:" + backend.port());
        Api.BASE_URI = "http://127.0.0.1:" + backend.port() + "/old?";
        // While silent, the backend's answers are empty.
        backend.silent = true;
        try {
            JSONObject params = new JSONObject().put("msg_type", "phone_code").put("phone", "13800000002");
            // The first empty answer only yields the "网络连接失败" error; the address stays on the
            // /old? path.
            assertEquals("网络连接失败", ((VolleyError) sendAndWait(params, BaseTO.class)).getMessage());
            assertTrue(Api.BASE_URI.endsWith("/old?"));
            sendAndWait(params, BaseTO.class);
            // The second empty answer switches BASE_URI to the backup host with the /app? path.
            assertEquals("http://127.0.0.1:" + backend.port() + "/app?", Api.BASE_URI);
            backend.silent = false;
            assertTrue(sendAndWait(params, BaseTO.class) instanceof BaseTO);

            // the sns GETs are built on the failed-over address too: an authorization page loads its app
            backend.otherApps.registerApp("app-f", "备用应用", "");
            Intent intent = new Intent().putExtra("appid", "app-f").putExtra("packageName", "com.example.f");
            AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
            // Waits until the app name registered above appears, which shows the sns GET reached
            // the failed-over address.
            Server.await(() -> "备用应用".equals(((TextView) auth.findViewById(R.id.tv_app_name)).getText().toString()));
        } finally {
            backend.silent = false;
            System.clearProperty("guandu.server.api-backup.example");
        }
    }
}
