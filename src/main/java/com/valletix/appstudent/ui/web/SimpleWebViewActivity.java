package com.valletix.appstudent.ui.web;

import android.support.v7.app.AppCompatActivity;

import com.jalrorix.util.Utils;

/**
 * Base of the screens that hold web pages.
 */
public class SimpleWebViewActivity extends AppCompatActivity {

    public void toast(String message) {
        Utils.toast(this, message);
    }
}
