/*
 * Hosts the draggable circular views of one sound mix and keeps three things in step: the child
 * views, the soundViews list, and mixSoundData.mixSoundModelList. A DOWN that lands inside a view
 * is intercepted. onTouchEvent then treats the touch as a tap, a drag, or, after a one-second
 * hold, a volume adjustment driven by VolumeFadeHandler. rebindViews enters edit mode, where taps
 * delete sounds and an add button opens MixChooseActivity. updateAddButtonState leaves edit mode
 * and calls saveMix, which copies view translations into the models before persisting them.
 * setActivity and setService are used without null checks, so they must be called before adding
 * sounds or editing.
 */
package com.garneza.soundclub.ss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garneza.soundclub.AppUtils;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundCache;
import com.garneza.soundclub.SoundClubService;
import com.garneza.soundclub.player.MixSound;

import java.util.ArrayList;
import java.util.List;

/**
 * MIXActivity界面中混音声音的区域
 * 主要处理touch事件
 */
public class MixWorkspace extends FrameLayout {

    private static final String TAG = MixWorkspace.class.getSimpleName();

    /* 判断是移动还是单击 */
    private static int touchSlop = 20;

    /* 记录MixSoundView在屏幕上view的状态 */
    private int touchState;
    /**
     * touchState is shared by onInterceptTouchEvent, onTouchEvent and the delayed long-press
     * runnable. MOVING means the DOWN hit a view; MOVING_VOLUME means the one-second hold fired.
     */
    private static final int TOUCH_STATE_RESTING = 0;       // 不在滑动
    private static final int TOUCH_STATE_MOVING = 1;        // 正在移动
    private static final int TOUCH_STATE_MOVING_VOLUME = 2; // 调整声音

    /**
     * Raw coordinates of the last DOWN, recorded during interception. They serve as both the drag
     * origin and the slop reference.
     */
    private final PointF downPoint = new PointF();
    private final PointF lastPoint = new PointF();
    /* 记录起点的偏移量 */
    private final PointF startOffset = new PointF();

    /**
     * Set on every DOWN and cleared once the finger passes touchSlop; a release while still set is
     * dispatched as a click.
     */
    private boolean clickPending = false;

    /**
     * The view under the DOWN point, found by hit-testing soundViews. It stays null when the touch
     * began on empty space.
     */
    private MixSoundView selectedView;
    /* 添加按钮 */
    private MixSoundView addButtonView;
    /**
     * When the add button is present it sits at index 0, because addAddButton inserts it there.
     */
    private List<MixSoundView> soundViews;
    private SoundCache soundDataManager;
    /**
     * Add and delete change this model list directly, so the list is the data that saveMix later
     * persists.
     */
    private MixSoundData mixSoundData;
    /**
     * Carries both the delayed long-press runnable and the repeating volume messages, so one
     * removeCallbacksAndMessages(null) call cancels both.
     */
    private VolumeFadeHandler volumeHandler;

    public MixWorkspace(Context context) {
        super(context);
    }

    public MixWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MixWorkspace(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The list, the cache reference and the handler are created here rather than in the
     * constructors. A workspace built in code without inflation therefore keeps them null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        soundViews = new ArrayList<>();
        soundDataManager = SoundCache.getInstance();
        volumeHandler = new VolumeFadeHandler();
    }

    /* 结束编辑：没有声音时显示添加按钮，否则移除添加按钮并隐藏删除状态 */
    public final void updateAddButtonState() {
        // Before setMixSoundData has run, this does nothing, including no save.
        if (mixSoundData != null) {
            // With no sounds left, edit mode ends but the add button stays, so the user still has
            // a way to add sounds.
            if (mixSoundData.mixSoundModelList.size() == 0) {
                activity.setEditing(false);

                addAddButton();
            } else {
                /* 将addbutton删除，隐藏其它MixSoundView的删除状态 */
                int index = 0;
                // Index of the add button in soundViews, or -1 when none is present.
                int addButtonIndex = -1;
                for (MixSoundView mixSoundView : soundViews) {
                    if (!mixSoundView.isAdd) {
                        mixSoundView.hideSelection();
                        // Swapping in an empty listener stops taps from deleting sounds once edit
                        // mode is over.
                        mixSoundView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    } else {
                        addButtonIndex = index;
                    }
                    index++;
                }

                removeView(addButtonView);
                addButtonView = null;
                // The button is removed by index after the loop, because removing it during the
                // for-each would throw ConcurrentModificationException.
                if (addButtonIndex >= 0) {
                    soundViews.remove(addButtonIndex);
                }
            }

            /* 保存修改后的声音设置 */
            saveMix();
        }
    }

    /**
     * 添加一个加入更多声音的按钮，点击后跳转到MixChooseActivity
     */
    private void addAddButton() {
        // Does nothing when a button already exists, so callers may invoke it repeatedly.
        if (addButtonView == null) {
            addButtonView = (MixSoundView) LayoutInflater.from(getContext()).inflate(R.layout
                    .item_mixsound_view, null, false);
            addButtonView.setAddView(true);
            addButtonView.showSelection();
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // The button is placed 120 dp from the right and 300 dp from the bottom of the full
            // display. For example, on a 1080×1920 screen at density 3: x = 1080 − 360 = 720 and y
            // = 1920 − 900 = 1020.
            int x = screenWidth - AppUtils.dpToPx(getContext(), 120);
            int y = screenHeight - AppUtils.dpToPx(getContext(), 300);

            addButtonView.moveTo(x, y);
            addButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), MixChooseActivity.class);
                    // The chooser's result comes back to the activity's onActivityResult under
                    // request code 256.
                    activity.startActivityForResult(intent, 256);
                }
            });

            addView(addButtonView, lp);
            // Inserting at index 0 makes onInterceptTouchEvent hit-test the button before the
            // sounds.
            soundViews.add(0, addButtonView);
        }
    }

    /**
     * 添加声音的圆形view，并创建一个Model加入Data的List中
     * <p>
     * 达到6个声音时移除加号按钮
     */
    public final void addSound(String sid) {
        // Adding a sound always enters edit mode. The new view gets the same selection and delete
        // handler that rebindViews installs.
        activity.setEditing(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // The quarter-screen coordinates are placeholders, overwritten just below; new sounds
        // start at volume 0.6.
        MixSoundModel model = new MixSoundModel(sid, (screenWidth / 4), (screenHeight / 4), 0.6f);

        MixSoundView soundView = createSoundView(model);
        soundView.setService(service);

        // x centres the circle horizontally, then shifts it right by 0–100 px; y is a quarter of
        // the screen height plus 0–100 px. For example, width 1080 and circle width 300 give x in
        // [390, 490).
        int x = (int) (screenWidth / 2 - soundView.getCircleWidth() / 2 + Math.random() * 100);
        int y = (screenHeight / 4) + (int) (Math.random() * 100);
        model.coordinate_x = x;
        model.coordinate_y = y;

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        soundView.moveTo(model.coordinate_x, model.coordinate_y);
        soundView.showSelection();
        soundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSoundView mixSoundView = (MixSoundView) v;
                MixSoundModel mixSoundModel = mixSoundView.getMixSoundModel();
                // A tap in edit mode deletes the sound: the model is removed from the data and the
                // view is removed from the layout and from soundViews.
                mixSoundData.mixSoundModelList.remove(mixSoundModel);
                removeView(mixSoundView);
                soundViews.remove(mixSoundView);

                // Deleting the last sound leaves edit mode through updateAddButtonState. Otherwise
                // the add button comes back once the count is below six.
                if (mixSoundData.mixSoundModelList.size() == 0) {
                    updateAddButtonState();
                } else if (mixSoundData.mixSoundModelList.size() < 6 && addButtonView == null) {
                    addAddButton();
                }

                // A deleted sound that is still playing is stopped, looked up by its soundid in
                // the mix-sound map.
                if (SoundClubService.isSoundPlaying(mixSoundModel.soundid)) {
                    service.stopSound((MixSound) SoundCache.getMixSoundMap().get(mixSoundModel.soundid));
                }
            }
        });
        // The view, soundViews and the model list are all extended together, so the three stay the
        // same length apart from the add button.
        addView(soundView, lp);
        soundViews.add(soundView);
        mixSoundData.mixSoundModelList.add(model);
        // At six sounds the add button is dropped. soundViews.remove(null) simply returns false
        // when no button exists.
        if (mixSoundData.mixSoundModelList.size() >= 6) {
            Toast.makeText(getContext(), "6 Sounds at most!", Toast.LENGTH_SHORT).show();
            if (addButtonView != null) {
                removeView(addButtonView);
            }
            soundViews.remove(addButtonView);
            addButtonView = null;
        }
    }

    /**
     * 根据Model创建一个MixSoundView
     */
    private MixSoundView createSoundView(MixSoundModel model) {
        // Inflated without a parent; callers supply WRAP_CONTENT layout params when they call
        // addView.
        MixSoundView msv = (MixSoundView) LayoutInflater.from(getContext())
                .inflate(R.layout.item_mixsound_view, null, false);
        msv.setMixSoundModel(model);
        return msv;
    }

    /**
     * 进入编辑状态：显示删除按钮，点击即删除对应的声音，并显示添加按钮
     */
    public final void rebindViews() {
        // Entering edit mode: every view except the add button gets a delete click handler.
        if (soundViews != null && soundViews.size() > 0) {
            for (MixSoundView mixSoundView : soundViews) {
                if (mixSoundView.isAdd) {
                    continue;
                }
                mixSoundView.showSelection();   // 显示删除按钮
                mixSoundView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same delete path as the handler in addSound: the model, the view and the
                        // list entry are removed, then the add button and playback are updated.
                        MixSoundView msView = (MixSoundView) v;
                        MixSoundModel msModel = msView.getMixSoundModel();
                        mixSoundData.mixSoundModelList.remove(msModel);
                        removeView(msView);
                        soundViews.remove(msView);

                        if (mixSoundData.mixSoundModelList.size() == 0) {
                            updateAddButtonState();
                        } else if (mixSoundData.mixSoundModelList.size() < 6 && addButtonView == null) {
                            addAddButton();
                        }

                        if (SoundClubService.isSoundPlaying(msModel.soundid)) {
                            service.stopSound((MixSound) SoundCache.getMixSoundMap().get(msModel.soundid));
                        }
                    }
                });
            }
        }

        // Runs even when the mix is empty; addAddButton skips creation if a button is already
        // shown.
        addAddButton();
    }

    /**
     * 记录各声音view的位置并保存
     */
    public final void saveMix() {
        // Positions are read from each view's translation and truncated to int. The add button is
        // skipped because it has no model.
        for (MixSoundView mixSoundView : soundViews) {
            if (!mixSoundView.isAdd) {
                mixSoundView.getMixSoundModel().coordinate_x = (int) mixSoundView.getTranslationX();
                mixSoundView.getMixSoundModel().coordinate_y = (int) mixSoundView.getTranslationY();
            }
        }

        /* 保存修改后的声音设置 */
        soundDataManager.saveMixData(getContext(), SoundCache.getMixData());
    }

    private MIXActivity activity;

    public void setActivity(MIXActivity activity) {
        this.activity = activity;
    }

    private SoundClubService service;

    public void setService(SoundClubService service) {
        this.service = service;
    }

    /**
     * Interception only claims gestures that start on a sound view; other touches still reach the
     * children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getRawX();
        final float y = ev.getRawY();
        // Once a drag is owned, further MOVE events go straight to onTouchEvent without re-running
        // the hit test.
        if ((action == MotionEvent.ACTION_MOVE) && (touchState == TOUCH_STATE_MOVING)) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = x;
                downPoint.y = y;

                // Hit-testing uses raw screen coordinates in soundViews order, and the first match
                // wins.
                for (MixSoundView mixSoundView : soundViews) {
                    if (mixSoundView.isTouchInside(x, y)) {
                        selectedView = mixSoundView;
                        touchState = TOUCH_STATE_MOVING;
                        break;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE reaching here means the DOWN missed every view, so nothing is
                // intercepted.
                touchState = TOUCH_STATE_RESTING;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedView = null;
                touchState = TOUCH_STATE_RESTING;
                break;
        }

        // Returning true at DOWN sends this gesture, starting with the DOWN itself, to this view's
        // onTouchEvent.
        return touchState == TOUCH_STATE_MOVING;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getRawX();
        final float y = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Every DOWN starts as a possible tap; a DOWN on empty space arrives here only
                // when no child consumed it.
                clickPending = true;
                if (selectedView != null) {
                    if (touchState == TOUCH_STATE_MOVING) {
                        startOffset.x = selectedView.getTranslationX();
                        startOffset.y = selectedView.getTranslationY();

                        // Long press: if no drag cancels it within 1000 ms, volume mode starts and
                        // the first volume step follows 100 ms later.
                        volumeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                touchState = TOUCH_STATE_MOVING_VOLUME;
                                selectedView.setVolumeVisible(true);
                                volumeHandler.sendEmptyMessageDelayed(VolumeFadeHandler.MSG_VOLUME_ADD, 100);
                            }
                        }, 1000);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each axis is checked separately. For example, a move of 15 px right and 25 px
                // down cancels the tap because 25 > 20.
                if (Math.abs(x - downPoint.x) > touchSlop || Math.abs(y - downPoint.y) > touchSlop) {
                    clickPending = false;
                }

                if (selectedView != null && touchState == TOUCH_STATE_MOVING) {
                    if (!clickPending) {
                        // Starting a drag cancels the pending long-press timer.
                        volumeHandler.removeCallbacksAndMessages(null);
                        // The new position is the translation at DOWN plus the finger's travel.
                        // For example, startOffset.x 100, down at 500 and now at 560 give x = 160.
                        selectedView.moveTo(x + startOffset.x - downPoint.x, y + startOffset.y - downPoint.y);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Releasing after a volume adjustment hides the volume display and does not count
                // as a click.
                if (touchState == TOUCH_STATE_MOVING_VOLUME) {
                    selectedView.setVolumeVisible(false);
                    selectedView = null;
                } else {
                    // A tap clicks the selected view (a delete in edit mode, a no-op otherwise) or
                    // the workspace itself.
                    if (clickPending) {
                        if (selectedView != null) {
                            selectedView.performClick();
                        } else {
                            performClick();
                        }
                        clickPending = false;
                        selectedView = null;
                    } else {
                        selectedView = null;
                    }
                }

                // Cancels any pending long press or repeating volume step, whichever state the
                // gesture ended in.
                volumeHandler.removeCallbacksAndMessages(null);
                touchState = TOUCH_STATE_RESTING;
                break;
        }

        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * 长按时循环调节volume
     */
    final class VolumeFadeHandler extends Handler {

        /**
         * Each MSG_VOLUME_ADD raises the selected model's volume by 0.04, clamped at 1, and
         * reschedules itself every 60 ms. A volume already at 1 wraps to 0.04. Starting from 0.6,
         * about ten steps reach 1, and the step after that wraps.
         */
        static final int MSG_VOLUME_ADD = 16;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_VOLUME_ADD) {
                MixSoundModel mixSoundModel = selectedView.getMixSoundModel();
                if (mixSoundModel.volume >= 1) {
                    mixSoundModel.volume = 0.04f;
                    selectedView.increaseVolume();
                } else {
                    mixSoundModel.volume += 0.04f;
                    if (mixSoundModel.volume > 1) {
                        mixSoundModel.volume = 1f;
                    }
                    selectedView.decreaseVolume();
                }

                // The loop ends only when onTouchEvent calls removeCallbacksAndMessages on
                // release, cancel or drag.
                sendEmptyMessageDelayed(MSG_VOLUME_ADD, 60);
            }
        }
    }

    /**
     * 将List<MixSoundModel> mixSoundModelList中的数据逐个添加
     */
    public void setMixSoundData(MixSoundData mixSoundData) {
        // A null argument is ignored and the current views are left in place.
        if (mixSoundData != null) {
            if (soundViews != null && soundViews.size() > 0) {
                for (MixSoundView soundView : soundViews) {
                    // Old views are removed from the layout, and soundViews is cleared after.
                    removeView(soundView);
                }
                soundViews.clear();
            }
            // Reset so that addAddButton builds a fresh button for the new data.
            addButtonView = null;

            this.mixSoundData = mixSoundData;
            List<MixSoundModel> list = this.mixSoundData.mixSoundModelList;
            // An empty mix shows only the add button.
            if (list.isEmpty()) {
                addAddButton();
            } else {
                for (MixSoundModel model : list) {
                    MixSoundView soundView = createSoundView(model);
                    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    soundView.moveTo(model.coordinate_x, model.coordinate_y);
                    // Views start outside edit mode, so their taps do nothing until rebindViews
                    // runs.
                    soundView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    addView(soundView, lp);

                    // Views only get the service if setService was called before this method.
                    soundView.setService(service);

                    soundViews.add(soundView);
                }
            }
        }
    }
}
