/*
 * Sets up the application process once, before any activity runs. It initializes the IM kit, the
 * image loader, the emoji SDK and the wallet SDK, then registers six custom message types with
 * their display providers and installs the input-bar plugins. Next it registers with the WeChat
 * API. Last it creates the two app-wide singletons, so the statics it fills (mWXApi,
 * SealAppContext, SealUserInfoManager) are ready for later code. Two lazily built image display
 * option sets are shared through static getters.
 */
package com.bradanix.im.lezhuan;

import android.app.Application;

import com.bradanix.im.lezhuan.match.MatchItemProvider;
import com.bradanix.im.lezhuan.match.MatchMessage;
import com.bradanix.im.lezhuan.providergroupaudit.GroupAuditItemProvider;
import com.bradanix.im.lezhuan.providergroupaudit.GroupAuditMessage;
import com.bradanix.im.lezhuan.providergroupinvitation.GroupInvitationItemProvider;
import com.bradanix.im.lezhuan.providergroupinvitation.GroupInvitationMessage;
import com.bradanix.im.lezhuan.providershareimage.ShareImageItemProvider;
import com.bradanix.im.lezhuan.providershareimage.ShareImageMessage;
import com.bradanix.im.lezhuan.providersharelink.ShareLinkItemProvider;
import com.bradanix.im.lezhuan.providersharelink.ShareLinkMessage;
import com.bradanix.im.lezhuan.redpackage.RedPackageItemProvider;
import com.bradanix.im.lezhuan.redpackage.RedPackageMessage;
import com.bradanix.im.lezhuan.redpackage.RedPackagePlugin;
import com.bradanix.im.lezhuan.shot.ShotPlugin;
import com.ixdetec.bqmmplugin.rc.bqmmsdk.sdk.BQMM;
import com.jrmf360.rylib.wallet.JrmfWalletClient;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.ImageLoaderConfiguration;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public class App extends Application {

    /**
     * Application id handed to the WeChat SDK, both when the API object is created and when the
     * app is registered.
     */
    public static String WEIXIN_APP_ID = "WECHAT_MAIN_APP_ID";
    /**
     * Null until onCreate fills it, so callers must run after the application has started.
     */
    public static IWXAPI mWXApi;

    /**
     * Built on first use by the getters below and reused on every later call.
     */
    private static DisplayImageOptions headOptions;
    private static DisplayImageOptions options;

    @Override
    public void onCreate() {
        super.onCreate();
        // The IM kit is set up before the message types and templates below are registered with
        // it.
        RongIM.init(this);
        // Uses the default configuration for this context; getHeadOptions and getOptions add
        // caching and placeholders per display call.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        BQMM.getInstance().initConfig(this);
        JrmfWalletClient.init(this);

        // 自定义消息和它们的显示模板
        RongIM.registerMessageType(ShareImageMessage.class);
        RongIM.registerMessageType(ShareLinkMessage.class);
        RongIM.registerMessageType(RedPackageMessage.class);
        RongIM.registerMessageType(GroupAuditMessage.class);
        RongIM.registerMessageType(GroupInvitationMessage.class);
        RongIM.registerMessageType(MatchMessage.class);
        // Each message type registered above gets a provider that renders it in chat, and the two
        // lists pair up one to one.
        RongIM.registerMessageTemplate(new ShareImageItemProvider(this));
        RongIM.registerMessageTemplate(new ShareLinkItemProvider(this));
        RongIM.registerMessageTemplate(new RedPackageItemProvider(this));
        RongIM.registerMessageTemplate(new GroupAuditItemProvider(this));
        RongIM.registerMessageTemplate(new GroupInvitationItemProvider(this));
        RongIM.registerMessageTemplate(new MatchItemProvider(this));

        // 输入栏都有红包（其他会话类型由插件提示不支持），单聊和群聊还有拍摄
        RongExtensionManager.getInstance().registerExtensionModule(new IExtensionModule() {
            @Override
            public List<IPluginModule> getPluginModules(Conversation.ConversationType type) {
                // A fresh list with new plugin instances is built on each call, so no plugin
                // object is shared between conversations.
                List<IPluginModule> plugins = new ArrayList<>();
                plugins.add(new RedPackagePlugin());
                if (type == Conversation.ConversationType.PRIVATE || type == Conversation.ConversationType.GROUP) {
                    plugins.add(new ShotPlugin());
                }
                return plugins;
            }
        });

        // The third argument is the SDK's signature-check flag; registerApp then registers the
        // same id.
        mWXApi = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
        mWXApi.registerApp(WEIXIN_APP_ID);

        // Both singletons keep the application context. The user database is not opened here: it
        // opens lazily on first use, or through openDB after login.
        SealAppContext.init(this);
        SealUserInfoManager.init(this);
    }

    /**
     * 头像的显示选项：加载中、空地址和失败都显示默认头像
     */
    public static DisplayImageOptions getHeadOptions() {
        // Built only on the first call and stored in the static field; later calls return that
        // same instance.
        if (headOptions == null) {
            headOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.app_head_default)
                    .showImageForEmptyUri(R.drawable.app_head_default)
                    .showImageOnFail(R.drawable.app_head_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return headOptions;
    }

    public static DisplayImageOptions getOptions() {
        // Same lazy caching as getHeadOptions, with memory and disk caching but no placeholder
        // drawables set.
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return options;
    }
}
