package com.fensatra.appstore.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the stocktake tabs. Each subclass receives its events through an @Subscribe
 * onMessageEvent; it stays registered from creation to destruction, so an event posted while
 * another screen is in front still resets it.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Resets the screen's form or reloads its data.
     */
    public abstract void initData();
}
