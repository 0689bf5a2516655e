/*
 * Routes NIM system-message, unread-count and custom-notification events to handlers on one shared
 * instance; the register methods attach the listeners when passed true and detach them when passed
 * false. System messages and unread counts are only logged. A custom notification whose JSON
 * "first" and "second" match the recharge message types starts a wallet fetch on an IO thread, and
 * a successful result is written to UserInfoCache on the main thread.
 */
package com.galdanor.lib_business.im.api;

import cn.velrovo.utilscore.UtilsCore;
import cn.velrovo.utilscore.log.LogUtils;

import com.alibaba.fastjson.JSONObject;
import com.galdanor.lib_business.room.attachment.BaseMsgAttachment;
import com.galdanor.lib_business.user.DataProvider;
import com.galdanor.lib_business.user.cache.UserInfoCache;
import com.galdanor.lib_business.user.vo.WalletInfo;
import com.galdanor.lib_common.common.ServiceResult;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.SystemMessageObserver;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.SystemMessage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SystemNotifyObserver {
    private static final String TAG = "c";

    /**
     * The JVM initializes the holder class on the first call, so the instance is created once and
     * only when first needed.
     */
    public static SystemNotifyObserver getInstance(){
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SystemNotifyObserver instance = new SystemNotifyObserver();
    }

    public void registerSystemMessageObservers(boolean register) {
        NIMClient.getService(SystemMessageObserver.class)
                .observeReceiveSystemMsg(message -> onReceiveSystemMsg(message), register);
        NIMClient.getService(SystemMessageObserver.class)
                .observeUnreadCountChange(unreadCount -> onUnreadCountChanged(unreadCount), register);
    }

    private static void onReceiveSystemMsg(SystemMessage message) {
        LogUtils.logDebug("observeReceiveSystemMsg ---%s",message.toString());
    }

    private static void onUnreadCountChanged(Integer unreadCount) {

        LogUtils.logDebug("observeUnreadCountChange ---%d",unreadCount);
    }


    public void registerCustomNotificationObserver(boolean register) {

        NIMClient.getService(MsgServiceObserve.class)
                .observeCustomNotification(notification -> handleCustomNotification(notification), register);
    }

    private static void handleCustomNotification(CustomNotification notification) {

        // Content that is not a JSON object makes parseObject fail or return null, and such a
        // notification is ignored.
        JSONObject obj;
        try {
            obj = JSONObject.parseObject(notification.getContent());
        } catch (RuntimeException e) {
            obj = null;
        }
        if (obj == null) {
            return;
        }
        LogUtils.logDebug("自定义全局通知返回数据:{%S}",obj.toJSONString());
        // fastjson's getIntValue yields 0 for a missing key, so a notification without these
        // fields matches only if a recharge type is itself 0.
        int first = obj.getIntValue("first");
        int second = obj.getIntValue("second");
        if(   first== BaseMsgAttachment.Companion.getRechargeFirstMsgType()
                && second== BaseMsgAttachment.Companion.getRechargeSecondMsgType()){
            Long uid = UserInfoCache.Companion.getInstance().getCurrentUid();
            String ticket = UserInfoCache.Companion.getInstance().getTicket();
            // Without a cached uid and ticket, as when no user is signed in, the notification is
            // dropped and no request is made.
            if(uid != null && ticket != null) {
                DataProvider.Companion
                        .getInstance(UtilsCore.get().getContext())
                        .provideUserApi()
                        .getMySelfWalletInfo(uid, ticket)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> onWalletInfoResult(result), e -> onWalletInfoError(e));
            }
        }

    }

    /**
     * A result that is not successful is logged but leaves the cached wallet unchanged; a
     * successful one replaces it with its data cast to WalletInfo.
     */
    private static void onWalletInfoResult(ServiceResult result) throws Exception{
        LogUtils.log("后台更新钱包信息成功---" + result.toString());
        if(result.isSuccess()) {
            UserInfoCache.Companion.getInstance().setWalletInfo((WalletInfo) result.getData());
        }
    }

    /**
     * A failed request is only logged; the cached wallet keeps its previous value.
     */
    private static void onWalletInfoError(Throwable e) throws Exception{
        e.printStackTrace();
        LogUtils.log("后台更新钱包信息失败---");
    }
}
