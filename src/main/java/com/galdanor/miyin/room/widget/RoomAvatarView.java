/*
 * Builds one round mic-seat widget from an inflated layout: an avatar image, a nickname line and a
 * mute badge. `init` reads the widget width and two seat icons (normal and locked) from styled
 * attributes, then shows the normal empty-seat icon over the seat background. An empty seat is
 * drawn by `setAvatarLock`, an occupied one by `setUser`, which loads the avatar URL through Glide
 * with a circle crop. A click on the inner image is passed on through `performClick`, so listeners
 * set on the whole widget still fire.
 */
package com.galdanor.miyin.room.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdanor.miyin.R;
import com.galdanor.miyin.base.MiYinGlide;

public class RoomAvatarView extends RelativeLayout implements View.OnClickListener {

    private AppCompatImageView avatarView;
    private AppCompatImageView voiceDisableView;
    private TextView nickView;

    private int defaultMicRes;
    private int lockMicRes;

    public RoomAvatarView(@NonNull Context context) {
        this(context, null);
    }

    public RoomAvatarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomAvatarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Inflates into this view itself, so the child ids looked up below exist only after the
     * inflate call.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.widget_room_avatar, this);

        // 默认宽度
        int defaultWidth = getResources().getDimensionPixelOffset(R.dimen.room_user_avatar_size);
        // Styled-attribute indices 0, 1 and 2 are read as the width, the normal-seat drawable and
        // the locked-seat drawable; each falls back to a default resource when the attribute is
        // absent.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoomAvatarView, defStyleAttr, 0);
        int width = array.getDimensionPixelOffset(0, defaultWidth);
        defaultMicRes = array.getResourceId(1, R.drawable.ic_room_mic_normal);
        lockMicRes = array.getResourceId(2, R.drawable.ic_room_mic_lock);
        array.recycle();

        // Height stays wrap_content, so only the width is fixed here, e.g. the
        // room_user_avatar_size dimension when no width attribute is given.
        setLayoutParams(new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        avatarView = findViewById(R.id.iv_room_user_avatar);
        voiceDisableView = findViewById(R.id.iv_room_voice_disable);
        nickView = findViewById(R.id.tv_room_user_nick);

        avatarView.setImageResource(defaultMicRes);
        avatarView.setBackgroundResource(R.drawable.bg_room_mic_position);

        avatarView.setOnClickListener(this);
    }

    public AppCompatImageView getAvatarView() {
        return avatarView;
    }

    /**
     * 麦序没人时，设为加锁的麦序
     *
     * @param isAvatarLock 头像麦序是否加锁
     */
    public void setAvatarLock(boolean isAvatarLock) {
        // Restores the seat background, which `setUser` clears, so a seat can go from occupied
        // back to empty.
        avatarView.setBackgroundResource(R.drawable.bg_room_mic_position);
        avatarView.setImageResource(isAvatarLock ? lockMicRes : defaultMicRes);
    }

    /**
     * `defaultImg` is shown alone when the URL is null or empty; otherwise it serves as Glide's
     * placeholder while loading and as the fallback on a failed load.
     */
    public void setUser(String avatarUrl, String nick, int defaultImg) {
        avatarView.setBackgroundDrawable(null);
        nickView.setText(nick);
        avatarView.setBackgroundDrawable(null);
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageResource(defaultImg);
        } else {
            MiYinGlide.with(getContext())
                    .load(avatarUrl)
                    .transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop())
                    .placeholder(defaultImg)
                    .error(defaultImg)
                    .into(avatarView);
        }
    }

    /**
     * Only the nickname is cleared; the avatar image keeps whatever was last drawn into it.
     */
    public void clearNick() {
        nickView.setText("");
    }

    public void setVoiceDisable(boolean isMicClose) {
        voiceDisableView.setVisibility(isMicClose ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        performClick();
    }
}
