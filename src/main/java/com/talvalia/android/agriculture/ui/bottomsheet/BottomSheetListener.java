package com.talvalia.android.agriculture.ui.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {

    void onSheetShown();

    void onSheetItemSelected(MenuItem item);

    /**
     * @param which the picked item's id, or {@link BottomSheet#NO_ITEM}
     */
    void onSheetDismissed(int which);
}
