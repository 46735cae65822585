/*
 * Fills the whole window with a web page fragment that loads the intent's url extra.
 */
package com.valletix.appstudent.ui.web;

import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;

/**
 * The web page of the url extra.
 */
@Route(path = "/jalrorix/openBaseWebView")
public class BaseWebViewActivity extends SimpleWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the old fragment itself, so a new one is
        // only added on the first start.
        if (savedInstanceState == null) {
            AbsWebViewFragment fragment = new AbsWebViewFragment();
            fragment.setOriginUrl(getIntent().getStringExtra("url"));
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }
}
