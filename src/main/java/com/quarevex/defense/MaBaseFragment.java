package com.quarevex.defense;

import android.support.v4.app.Fragment;

/**
 * Base of the main screen's tab fragments.
 */
public class MaBaseFragment extends Fragment {
}
