/*
 * Carries one chat-room event as a mutable value object: an int code from the constants below plus
 * whichever payload fields that code needs, such as an account, a mic position, a chat message,
 * gift results or a car attachment. Every setter stores its argument and returns this, so a sender
 * can build and fill an event in one chained expression. The class does not tie fields to codes. A
 * reader should check getEvent() first and then read only the fields that matter for that code,
 * since fields that were never set keep their defaults.
 */
package com.galdanor.lib_business.room.vo;

import com.galdanor.lib_business.face.vo.FaceResultVo;
import com.galdanor.lib_business.gift.vo.GiftMulResultVo;
import com.galdanor.lib_business.gift.vo.GiftOneResultVo;
import com.galdanor.lib_business.room.attachment.CarMsgAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.List;

import kotlin.Pair;

public class RoomEvent {
    /**
     * Starts at NONE (0), so getEvent() on an event whose code was never set returns 0 rather than
     * any real event code.
     */
    private int event = NONE;
    private int code;
    private String account;
    private RoomVo roomInfo;
    /**
     * Defaults to Integer.MIN_VALUE instead of 0, so getMicPosition() on an event that never set a
     * position returns that value, not a value that looks like position 0.
     */
    private int micPosition = Integer.MIN_VALUE;
    /**
     * Defaults to -1 until setPosState runs, so any state the sender sets is told apart from the
     * unset case by value.
     */
    private int posState = -1;
    private boolean success;
    /**
     * Holds the SDK's kick-out event object; it stays null unless setReason is called.
     */
    private ChatRoomKickOutEvent reason;
    private ChatRoomMessage mChatRoomMessage;
    /**
     * Each element is a kotlin Pair of two Integers; the list is kept exactly as passed to the
     * setter.
     */
    private List<Pair<Integer, Integer>> micPositionList;
    private ChatRoomMember mChatRoomMember;
    private GiftOneResultVo mGiftOneResultVo;
    private GiftMulResultVo mGiftMulResultVo;

    public RoomQueueInfo roomQueueInfo;

    /**
     * Codes are plain ints compared by value and are not contiguous (17 jumps to 21, 21 to 34, 41
     * to 48), so a new code must use a number no other constant already holds.
     */
    public static final int NONE = 0;//没有
    public static final int ENTER_ROOM = 1;//进入房间
    public static final int KICK_OUT_ROOM = 2;//踢出房间
    public static final int RECEIVE_MSG = 3;//接受消息
    public static final int KICK_DOWN_MIC = 4;//踢下麦
    public static final int INVITE_UP_MIC = 5;//邀请上麦
    public static final int DOWN_MIC = 6;//下麦
    public static final int MIC_QUEUE_STATE_CHANGE = 7;//麦序队列状态变化
    public static final int ADD_BLACK_LIST = 8;//拉黑
    public static final int UP_MIC = 9;//上麦
    public static final int ROOM_INFO_UPDATE = 10;//房间更新
    public static final int ROOM_MANAGER_ADD = 11;//设置管理
    public static final int ROOM_MANAGER_REMOVE = 12;//移除管理
    public static final int SPEAK_STATE_CHANGE = 13;//麦序状态从新开麦
    public static final int FOLLOW = 14;//关注
    public static final int UNFOLLOW = 15;//取消关注
    public static final int RECHARGE = 16;//充值
    public static final int ROOM_MY_MIC_CLOSE = 17;//没人空麦
    public static final int AUCTION_UPDATE_FAIL = 21;//竞拍更新失败
    public static final int ROOM_MEMBER_IN = 34;//进入房间
    public static final int ROOM_MEMBER_EXIT = 35;//离开房间
    public static final int ROOM_CHAT_RECONNECTION = 36;//聊天室重连成功
    public static final int DOWN_CROWDED_MIC = 37;//拥挤麦下麦
    public static final int RTC_ENGINE_NETWORK_BAD = 38;//客户端与网易房间连接通信状态不良
    public static final int RTC_ENGINE_NETWORK_CLOSE = 39;
    public static final int METHOD_ON_AUDIO_MIXING_FINISHED = 40;//伴奏结束播放
    public static final int ON_NOBLE_CAN_USE = 41;//有座驾解封
    public static final int ON_NOBLE_MEMBER_IN = 48;//贵族进入房间
    public static final int ON_OPEN_NOBLE_NOTICE = 49;//前台有人购买贵族
    public static final int ON_QUEUE_MEMBER_INFO_UPDATE = 50;//麦序信息更新
    public static final int CAR_MEMBER_IN = 51;//座驾进场
    public static final int RECEIVE_ONE_GIFT = 52;//单个礼物结果
    public static final int RECEIVE_MULTI_GIFT = 53;//全麦礼物结果
    public static final int RECEIVE_SVGA_GIFT = 54;//SVGA礼物结果
    public static final int RECEIVE_FACE = 55;//特效结果

    private String svgaUrl;
    private CarMsgAttachment mCarMsgAttachment;
    private FaceResultVo mFaceResultVo;
    /**
     * Boxed Boolean starting at false; setNeedBanner(null) makes getNeedBanner() return null, and
     * unboxing that into a boolean throws NullPointerException.
     */
    private Boolean needBanner = false;

    public RoomEvent() {
        super();
    }

    public int getEvent() {
        return event;
    }

    /**
     * Returns this for chaining, e.g. new RoomEvent().setEvent(ENTER_ROOM).setSuccess(true) gives
     * event 1 with success true and all other fields at their defaults.
     */
    public RoomEvent setEvent(int event) {
        this.event = event;
        return this;
    }

    public ChatRoomKickOutEvent getReason() {
        return reason;
    }

    public RoomEvent setReason(ChatRoomKickOutEvent reason) {
        this.reason = reason;
        return this;
    }

    public RoomEvent setRoomQueueInfo(RoomQueueInfo roomQueueInfo) {
        this.roomQueueInfo = roomQueueInfo;
        return this;
    }

    public int getMicPosition() {
        return micPosition;
    }

    public RoomEvent setMicPosition(int micPosition) {
        this.micPosition = micPosition;
        return this;
    }

    public int getPosState() {
        return posState;
    }

    public RoomEvent setPosState(int posState) {
        this.posState = posState;
        return this;
    }

    public String getAccount() {
        return account;
    }

    public RoomEvent setAccount(String account) {
        this.account = account;
        return this;
    }

    public RoomVo getRoomInfo() {
        return roomInfo;
    }

    public RoomEvent setRoomInfo(RoomVo roomInfo) {
        this.roomInfo = roomInfo;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public RoomEvent setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public ChatRoomMessage getChatRoomMessage() {
        return mChatRoomMessage;
    }

    public RoomEvent setChatRoomMessage(ChatRoomMessage mChatRoomMessage) {
        this.mChatRoomMessage = mChatRoomMessage;
        return this;
    }

    public int getCode() {
        return code;
    }

    public RoomEvent setCode(int code) {
        this.code = code;
        return this;
    }

    public List<Pair<Integer, Integer>> getMicPositionList() {
        return micPositionList;
    }

    /**
     * Stores the caller's list reference without copying, so later changes to that list by the
     * caller show through getMicPositionList().
     */
    public RoomEvent setMicPositionList(List<Pair<Integer, Integer>> micPositionList) {
        this.micPositionList = micPositionList;
        return this;
    }

    public ChatRoomMember getChatRoomMember() {
        return mChatRoomMember;
    }

    public RoomEvent setChatRoomMember(ChatRoomMember mChatRoomMember) {
        this.mChatRoomMember = mChatRoomMember;
        return this;
    }

    /**
     * The setter is named setGiftOneResult while the matching getter is getGiftOneResultVo; both
     * use the same field.
     */
    public RoomEvent setGiftOneResult(GiftOneResultVo mGiftOneResultVo) {
        this.mGiftOneResultVo = mGiftOneResultVo;
        return this;
    }

    public RoomEvent setGiftMulResult(GiftMulResultVo mGiftMulResultVo) {
        this.mGiftMulResultVo = mGiftMulResultVo;
        return this;
    }

    public GiftOneResultVo getGiftOneResultVo() {
        return mGiftOneResultVo;
    }

    public GiftMulResultVo getGiftMulResultVo() {
        return mGiftMulResultVo;
    }

    public String getSvgaUrl() {
        return svgaUrl;
    }

    public RoomEvent setSvgaUrl(String svgaUrl) {
        this.svgaUrl = svgaUrl;
        return this;
    }

    public CarMsgAttachment getCarMsgAttachment() {
        return mCarMsgAttachment;
    }

    public RoomEvent setCarMsgAttachment(CarMsgAttachment mCarMsgAttachment) {
        this.mCarMsgAttachment = mCarMsgAttachment;
        return this;
    }

    public FaceResultVo getFaceResultVo() {
        return mFaceResultVo;
    }

    public RoomEvent setFaceResultVo(FaceResultVo mFaceResultVo) {
        this.mFaceResultVo = mFaceResultVo;
        return this;
    }

    public Boolean getNeedBanner() {
        return needBanner;
    }

    public RoomEvent setNeedBanner(Boolean needBanner) {
        this.needBanner = needBanner;
        return this;
    }
}
