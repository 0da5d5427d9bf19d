package com.telbevan.Holly;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Watches a layout and tells when the soft keyboard opens or closes: it is taken as open while
 * the window's visible part is more than a quarter shorter than the layout's root view.
 */
public class SoftKeyboard {
    private ViewGroup layout;
    private InputMethodManager im;
    private SoftKeyboardChanged mCallback;
    private boolean isKeyboardShow = false;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            layout.getWindowVisibleDisplayFrame(visible);
            int rootHeight = layout.getRootView().getHeight();
            boolean shown = im.isActive() && rootHeight - visible.height() > rootHeight / 4;
            if (shown != isKeyboardShow && mCallback != null) {
                isKeyboardShow = shown;
                if (shown) {
                    mCallback.onSoftKeyboardShow();
                } else {
                    mCallback.onSoftKeyboardHide();
                }
            }
        }
    };

    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.layout = layout;
        this.im = im;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged mCallback) {
        this.mCallback = mCallback;
    }

    public void unRegisterSoftKeyboardCallback() {
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        mCallback = null;
    }

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }
}
