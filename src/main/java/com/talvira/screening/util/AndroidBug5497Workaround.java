package com.talvira.screening.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * In full screen the window does not resize for the soft keyboard: while the keyboard shows,
 * the content gets the visible height, so that the page stays above it.
 */
public class AndroidBug5497Workaround {

    public interface KeyboardListener {
        void onKeyboardHidden();
    }

    public static void assistActivity(Activity activity, KeyboardListener listener) {
        new AndroidBug5497Workaround(activity, listener);
    }

    private final View mChildOfContent;
    private final KeyboardListener mListener;
    private int mUsableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity, KeyboardListener listener) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mListener = listener;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom - visible.top;
        if (usableHeightNow == mUsableHeightPrevious) {
            return;
        }
        mUsableHeightPrevious = usableHeightNow;

        int fullHeight = mChildOfContent.getRootView().getHeight();
        ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
        if (fullHeight - usableHeightNow > fullHeight / 4) {
            // the keyboard shows
            params.height = usableHeightNow;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mListener.onKeyboardHidden();
        }
        mChildOfContent.requestLayout();
    }
}
