package com.jalrorix.commonlib.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the library's pages.
 */
public abstract class AbsFragment extends Fragment {
}
