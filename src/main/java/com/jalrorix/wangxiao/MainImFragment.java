package com.jalrorix.wangxiao;

/**
 * The class chat beside the video on tablets in landscape.
 */
public class MainImFragment extends TabImFragment {

    public static MainImFragment newInstance() {
        return new MainImFragment();
    }

    @Override
    protected int screenMode() {
        return 1;
    }

    @Override
    protected int inputTag() {
        return 1;
    }
}
