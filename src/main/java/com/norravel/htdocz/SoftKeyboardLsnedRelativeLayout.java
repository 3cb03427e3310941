/*
 * Detects whether the soft keyboard is showing by watching this layout's measured height. Each
 * measure pass keeps the tallest height seen so far and compares the current height against it.
 * When the height drops to 80% or less of that peak, registered listeners are told the keyboard
 * appeared. When it rises back above 80%, they are told it was hidden. A flag makes each change
 * fire only once.
 */
package com.norravel.htdocz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 检测软键盘是否显示的RelativeLayout
 */

public class SoftKeyboardLsnedRelativeLayout extends RelativeLayout {

    //检查键盘大小的变量
    private float layoutMaxH = 0;
    //指定界面缩小多少剩下多少此时为键盘弹出状态
    private static final float DETECT_ON_SIZE_PERCENT = 0.80f;

    /**
     * Remembers the last reported state, so listeners hear only transitions and not every measure
     * pass.
     */
    private boolean isKeyboardShown = false;

    public void addSoftKeyboardLsner(SoftKeyboardLsner softKeyboardLsner){
        this.lsners.add(softKeyboardLsner);
    }

    public void removeSoftKeyboardLsner(SoftKeyboardLsner softKeyboardLsner){
        this.lsners.remove(softKeyboardLsner);
    }

    private List<SoftKeyboardLsner> lsners = new ArrayList<>();

    public SoftKeyboardLsnedRelativeLayout(Context context) {
        super(context);
    }

    public SoftKeyboardLsnedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyboardLsnedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Callback invoked when the soft keyboard is shown or hidden.
     */
    public interface SoftKeyboardLsner {
        void onSoftKeyboardShow();
        void onSoftKeyboardHide();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, with a peak of 2000 a height of 1200 gives 0.6, which means shown, and
        // returning to 2000 gives 1.0, which means hidden.
        float heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if(heightSize>layoutMaxH) {
            // Only ever grows, so it holds the largest height measured since creation.
            layoutMaxH = heightSize;
        }

        // Skips the ratio until a nonzero height has been seen, which avoids dividing by zero.
        if(layoutMaxH!=0){
            float scale = heightSize / layoutMaxH;
            // 这里就是关键的判断逻辑了
            if (!isKeyboardShown && scale <= DETECT_ON_SIZE_PERCENT) {
                // 认为是软键盘被弹出
                isKeyboardShown = true;
                for(SoftKeyboardLsner lsner : lsners){
                    lsner.onSoftKeyboardShow();
                }
            } else if (isKeyboardShown && scale > DETECT_ON_SIZE_PERCENT) {
                // 认为是软键盘被收起
                isKeyboardShown = false;
                for(SoftKeyboardLsner lsner : lsners){
                    lsner.onSoftKeyboardHide();
                }
            }

        }
        // Listeners are called before this layout's own measurement runs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
