/*
 * Turns the fragment lifecycle into two hooks, onVisible and onHidden, for subclasses to override.
 * Resuming an added, unhidden fragment or unhiding it calls onVisible; pausing a visible fragment
 * or hiding it calls onHidden.
 */
package com.zensalio.ideamost.wordhelp.fragment;

import androidx.fragment.app.Fragment;

/**
 * @title BaseFragment
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded()) {
            return;
        }
        if (!isHidden()) {
            onVisible();
        }
    }

    @Override
    public void onPause() {
        if (isVisible()) {
            onHidden();
        }
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) { // 这里表示是否是隐藏之后的恢复显示对象
            onVisible(); // 显示上一个页面看到页面
        } else { // 这里表示隐藏当前页面看不到此页面
            onHidden();
        }
    }

    /**
     * Both hooks are empty by default, so subclasses override only the ones they need.
     */
    protected void onVisible() {
    }

    protected void onHidden() {
    }
}
