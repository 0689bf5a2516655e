/*
 * Lays out a voice room's mic area: the owner's avatar, nickname and title, eight seat widgets,
 * and an inline editor for the room description. Seat state is pulled from the shared
 * `RoomInfoCache`: `refreshMics` redraws every seat from the mic queue, while `refreshMic` updates
 * the lock and mute state of one seat. Clicks go out through two callbacks.
 * `OnAvatarClickListener` gets a seat index, which is -1 for the owner, and `OnEditDescListener`
 * gets the trimmed description when it is saved. As a point and size provider it gives
 * `AnimManager` the centre point and width of a user's avatar, looked up by account through the
 * cache's queue position.
 */
package com.galdanor.miyin.room.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.galdanor.lib_business.room.source.local.RoomInfoCache;
import com.galdanor.lib_business.room.vo.RoomMicInfo;
import com.galdanor.lib_business.room.vo.RoomQueueInfo;
import com.galdanor.lib_business.user.cache.UserInfoCache;
import com.galdanor.miyin.R;
import com.galdanor.miyin.base.MiYinGlide;
import com.galdanor.miyin.room.activity.RoomSettingActivity;
import com.galdanor.miyin.room.widget.AnimManager.PointProvider;
import com.galdanor.miyin.room.widget.AnimManager.SizeProvider;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

import java.util.ArrayList;
import java.util.List;

public class RoomMicView extends RelativeLayout implements View.OnClickListener, PointProvider, SizeProvider {

    /**
     * Parallel lists: position i in `avatarViews` and in `avatarImageViews` always refers to the
     * same seat, and `onClick` relies on this to turn a clicked image into a seat index.
     */
    private List<RoomAvatarView> avatarViews = new ArrayList<>(8);
    private List<AppCompatImageView> avatarImageViews = new ArrayList<>(8);

    private AppCompatImageView ownerAvatarView;
    private TextView ownerNickView;

    private TextView descView;
    private AppCompatImageView editView;
    private AppCompatImageView editSoundView;

    private LinearLayout descInputLayout;
    private EditText descEditText;
    private TextView descCountView;
    private Button saveDescButton;

    private OnAvatarClickListener avatarClickListener;
    private OnEditDescListener editDescListener;

    private RoomAvatarView avatar1;
    private RoomAvatarView avatar2;
    private RoomAvatarView avatar3;
    private RoomAvatarView avatar4;
    private RoomAvatarView avatar5;
    private RoomAvatarView avatar6;
    private RoomAvatarView avatar7;
    private RoomAvatarView avatar8;

    public RoomMicView(Context context) {
        this(context, null);
    }

    public RoomMicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomMicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.widget_room_mic, this);

        ownerAvatarView = findViewById(R.id.iv_room_owner_avatar);
        ownerNickView = findViewById(R.id.tv_room_owner_nick);

        descView = findViewById(R.id.tv_room_desc);
        editView = findViewById(R.id.iv_room_edit);
        editSoundView = findViewById(R.id.iv_room_edit_sound);

        descInputLayout = findViewById(R.id.ll_room_desc_input);
        descEditText = findViewById(R.id.et_room_desc);
        descCountView = findViewById(R.id.tv_room_desc_count);
        saveDescButton = findViewById(R.id.btn_save_room_desc);

        avatar1 = findViewById(R.id.iv_room_user_avatar_1);
        avatar2 = findViewById(R.id.iv_room_user_avatar_2);
        avatar3 = findViewById(R.id.iv_room_user_avatar_3);
        avatar4 = findViewById(R.id.iv_room_user_avatar_4);
        avatar5 = findViewById(R.id.iv_room_user_avatar_5);
        avatar6 = findViewById(R.id.iv_room_user_avatar_6);
        avatar7 = findViewById(R.id.iv_room_user_avatar_7);
        avatar8 = findViewById(R.id.iv_room_user_avatar_8);

        avatarViews.add(avatar1);
        avatarViews.add(avatar2);
        avatarViews.add(avatar3);
        avatarViews.add(avatar4);
        avatarViews.add(avatar5);
        avatarViews.add(avatar6);
        avatarViews.add(avatar7);
        avatarViews.add(avatar8);

        // The inner image views are collected so that clicks can be matched by identity against
        // the exact view that was tapped.
        avatarImageViews.add(avatar1.getAvatarView());
        avatarImageViews.add(avatar2.getAvatarView());
        avatarImageViews.add(avatar3.getAvatarView());
        avatarImageViews.add(avatar4.getAvatarView());
        avatarImageViews.add(avatar5.getAvatarView());
        avatarImageViews.add(avatar6.getAvatarView());
        avatarImageViews.add(avatar7.getAvatarView());
        avatarImageViews.add(avatar8.getAvatarView());

        editView.setOnClickListener(this);
        saveDescButton.setOnClickListener(this);

        ownerAvatarView.setOnClickListener(this);

        // Setting this view as the listener replaces the one each `RoomAvatarView` put on its own
        // image, since an Android view keeps a single click listener, so seat taps arrive here
        // directly.
        for (AppCompatImageView imageView : avatarImageViews) {
            imageView.setOnClickListener(this);
        }

        descEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) {
                    return;
                }
                // The counter uses the trimmed length, so leading and trailing spaces are not
                // counted; that length and the fixed 12 fill the `content_length_format` string.
                descCountView.setText(getResources().getString(R.string.content_length_format, s.toString().trim().length(), 12));
            }
        });

        descEditText.setOnFocusChangeListener((v, hasFocus) -> onDescFocusChanged(v, hasFocus));
    }

    /**
     * Gaining focus posts the keyboard request so it runs after the focus change has been handled;
     * losing focus hides the keyboard through the field's window token.
     */
    private void onDescFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            descEditText.requestFocus();
            descEditText.post(this::showDescKeyboard);
        } else {
            descEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) descEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(descEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * The cursor moves to the end only while the text is shorter than 12 characters; at 12 or more
     * the current selection is left as it is.
     */
    private void showDescKeyboard() {
        InputMethodManager im = (InputMethodManager) descEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            im.showSoftInput(descEditText, InputMethodManager.SHOW_IMPLICIT);
        }

        //让光标移动到末尾
        if (descEditText.getText().length() < 12) {
            descEditText.setSelection(descEditText.getText().length());
        }
    }

    public void refreshEditVisibility() {
        // 当前用户本身是房主时，或者是当前用户已经上麦，显示编辑资料按钮
        if (UserInfoCache.Companion.getInstance() != null) {
            long uid = UserInfoCache.Companion.getInstance().getCurrentUid();
            boolean onMic = RoomInfoCache.getINSTANCE().isOnMicId(uid);
            boolean owner = RoomInfoCache.getINSTANCE().isRoomOwnerId(uid);
            editView.setVisibility(onMic || owner ? VISIBLE : GONE);
        }
    }

    /**
     * The avatar always goes through Glide, even for an empty URL, in which case the placeholder
     * or error image is shown. A null or empty title leaves the previous description text in
     * place.
     */
    public void setOwner(String avatarUrl, String nick, String title, int defaultImg) {
        MiYinGlide.with(getContext())
                .load(avatarUrl)
                .transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop())
                .placeholder(defaultImg)
                .error(defaultImg)
                .into(ownerAvatarView);
        ownerNickView.setText(nick);
        if (!TextUtils.isEmpty(title)) {
            descView.setText(title);
        }
    }

    /**
     * The i-th stored entry of the SparseArray, in ascending key order, is drawn into the i-th
     * seat, so the queue must hold no more entries than the eight seat views. `setAvatarLock` runs
     * first and sets the empty-seat icon, and for an occupied seat `setUser` then replaces it with
     * the member's avatar.
     */
    public void refreshMics() {
        SparseArray<RoomQueueInfo> mics = RoomInfoCache.getINSTANCE().getMicQueue();
        for (int i = 0, size = mics.size(); i < size; i++) {
            RoomAvatarView avatarView = avatarViews.get(i);
            RoomQueueInfo queueInfo = mics.valueAt(i);
            RoomMicInfo roomMicInfo = queueInfo.getMRoomMicInfo();
            avatarView.setAvatarLock(roomMicInfo.isMicLock());
            avatarView.setVoiceDisable(roomMicInfo.isMicClose());
            ChatRoomMember member = queueInfo.getMChatRoomMember();
            if (member != null) {
                avatarView.setUser(member.getAvatar(), member.getNick(), R.drawable.ic_default_img);
            } else {
                avatarView.clearNick();
            }
        }

    }

    /**
     * Only indices 0 to 7 map to seats, so the owner's -1 and any other value are ignored.
     */
    public void refreshMic(int index) {
        if (index > 7 || index < 0) {//也可能是负数
            return;
        }
        RoomQueueInfo queueInfo = RoomInfoCache.getINSTANCE().getQueueInfo(index);
        if (queueInfo == null) {
            return;
        }
        // An occupied seat keeps its avatar, so the lock icon is redrawn only when nobody is on
        // the mic; the mute badge below is updated in both cases.
        if (queueInfo.getMChatRoomMember() == null) {
            avatarViews.get(index).setAvatarLock(queueInfo.getMRoomMicInfo().isMicLock());
        }

        avatarViews.get(index).setVoiceDisable(queueInfo.getMRoomMicInfo().isMicClose());
    }

    @Override
    public void onClick(View v) {
        // Stays -1 unless the clicked view is one of the eight seat images, and that -1 is also
        // the index reported for an owner click.
        int index = -1;
        if (v == avatarImageViews.get(0)) {
            index = 0;
        } else if (v == avatarImageViews.get(1)) {
            index = 1;
        } else if (v == avatarImageViews.get(2)) {
            index = 2;
        } else if (v == avatarImageViews.get(3)) {
            index = 3;
        } else if (v == avatarImageViews.get(4)) {
            index = 4;
        } else if (v == avatarImageViews.get(5)) {
            index = 5;
        } else if (v == avatarImageViews.get(6)) {
            index = 6;
        } else if (v == avatarImageViews.get(7)) {
            index = 7;
        }

        switch (v.getId()) {
            case R.id.iv_room_owner_avatar://房主
                if (avatarClickListener != null) {
                    // The owner click reports the owner member from the cache together with index
                    // -1.
                    avatarClickListener.onAvatarClick((ImageView) v, RoomInfoCache.getINSTANCE().getOwnerMember(), index);
                }
                break;
            case R.id.iv_room_edit:
                RoomSettingActivity.Companion.start(getContext());
                break;
            case R.id.btn_save_room_desc:
                // The save button logs an analytics event with Baidu's `StatService` before
                // handing the trimmed text to the listener, if one is set.
                StatService.onEvent(getContext(), "room_desc_save", "room_desc_save", 1);
                if (editDescListener != null) {
                    editDescListener.onSave(descEditText.getText().toString().trim());
                }
                break;
        }
        // Seat clicks are reported even when the seat is empty, in which case the member passed is
        // null; the only case skipped is a missing queue entry in the cache.
        if(index >-1){
            RoomQueueInfo queueInfo = RoomInfoCache.getINSTANCE().getQueueInfo(index);
            if ( avatarClickListener != null && queueInfo != null ) {
                avatarClickListener.onAvatarClick((ImageView)v,queueInfo.getMChatRoomMember(),index);
            }
        }
    }

    /**
     * While editing, the edit buttons and the description use INVISIBLE rather than GONE, so they
     * keep their space and the surrounding layout does not shift.
     */
    public void setDescEditing(boolean isEditing) {
        descInputLayout.setVisibility(isEditing ? VISIBLE : GONE);
        editView.setVisibility(isEditing ? INVISIBLE : VISIBLE);
        editSoundView.setVisibility(isEditing ? INVISIBLE : VISIBLE);
        descView.setVisibility(isEditing ? INVISIBLE : VISIBLE);
    }

    public void setOnAvatarClickListener(OnAvatarClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    @Override
    public Point pointFor(long fromAccount) {
        int fromIndex = RoomInfoCache.getINSTANCE().getQueuePositionById(fromAccount);//麦的index，从0开始，房主为-1
        if (fromIndex < -1 || fromIndex >= avatarViews.size()) {
            return null;
        }

        Point point = new Point();

        View avatarView;
        if (fromIndex == -1) {//房主麦
            avatarView = ownerAvatarView;
        } else {
            // The avatar image inside the seat widget is measured, not the whole widget, so the
            // nickname line below it does not move the centre.
            avatarView = avatarViews.get(fromIndex).findViewById(R.id.iv_room_user_avatar);
        }
        int[] rootCoord = new int[2];
        getLocationInWindow(rootCoord);
        int[] targetCoord = new int[2];
        avatarView.getLocationInWindow(targetCoord);
        point.set(targetCoord[0] - rootCoord[0] + avatarView.getWidth() / 2,
                targetCoord[1] - rootCoord[1] + avatarView.getHeight() / 2 + (int) getContext().getResources().getDimension(R.dimen.room_padding_top));
        return point;
    }


    @Override
    public Integer sizeFor(long account) {
        int index = RoomInfoCache.getINSTANCE().getQueuePositionById(account);

        if (index < -1 || index >= avatarViews.size()) {
            return 0;
        }
        switch (index) {
            case -1:
                return ownerAvatarView.getWidth();
            case 0:
                return avatar1.findViewById(R.id.iv_room_user_avatar).getWidth();
            case 1:
                return avatar2.findViewById(R.id.iv_room_user_avatar).getWidth();
            case 2:
                return avatar3.findViewById(R.id.iv_room_user_avatar).getWidth();
            case 3:
                return avatar4.findViewById(R.id.iv_room_user_avatar).getWidth();
            case 4:
                return avatar5.findViewById(R.id.iv_room_user_avatar).getWidth();
            case 5:
                return avatar6.findViewById(R.id.iv_room_user_avatar).getWidth();
            case 6:
                return avatar7.findViewById(R.id.iv_room_user_avatar).getWidth();
            case 7:
                return avatar8.findViewById(R.id.iv_room_user_avatar).getWidth();
        }
        return 0;
    }

    public interface OnAvatarClickListener {
        /**
         * `index` is -1 for the owner avatar and 0 to 7 for the seats; `member` is null when an
         * empty seat is tapped.
         */
        void onAvatarClick(ImageView view, ChatRoomMember member, int index);
    }

    public void setOnEditRoomDescClickListener(OnEditDescListener editDescListener) {
        this.editDescListener = editDescListener;
    }

    public interface OnEditDescListener {
        void onSave(String desc);
    }
}
