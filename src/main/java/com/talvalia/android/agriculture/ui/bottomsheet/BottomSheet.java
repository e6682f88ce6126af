/*
 * A dialog pinned to the bottom of the window that shows one tappable text row for each item of an
 * inflated menu resource. The Builder inflates the menu into a PopupMenu only to obtain a Menu
 * object, then builds the sheet and shows it. The listener gets onSheetShown when the dialog
 * appears and onSheetItemSelected on a tap. It gets onSheetDismissed on every dismissal, with the
 * tapped item's id, or NO_ITEM when the sheet closed without a tap.
 */
package com.talvalia.android.agriculture.ui.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * A dialog at the bottom of the screen that lists a menu's items
 */
public class BottomSheet extends Dialog {

    public static final int NO_ITEM = -1;

    /**
     * Stays NO_ITEM unless a row is tapped, so a dismissal by back or an outside touch reports
     * NO_ITEM.
     */
    private int picked = NO_ITEM;

    private BottomSheet(Context context, Menu menu, final BottomSheetListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 16 dp converted to pixels. At a density of 2.0 this gives 32 px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(context);
            // The row takes the menu item's id, so the row view can be found by the same id as its
            // item.
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismiss, so the dismiss listener, which runs after this, reports
                    // this id rather than NO_ITEM.
                    picked = item.getItemId();
                    listener.onSheetItemSelected(item);
                    dismiss();
                }
            });
            list.addView(row);
        }
        setContentView(list);
        getWindow().setGravity(Gravity.BOTTOM);
        // The sheet spans the full width, and its height fits the rows.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onSheetShown();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onSheetDismissed(picked);
            }
        });
    }

    public static class Builder {

        private final Context context;
        /**
         * A menu resource id. It stays 0 until setSheet is called.
         */
        private int sheet;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * @param sheet the menu resource whose items the sheet lists
         */
        public Builder setSheet(int sheet) {
            this.sheet = sheet;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet show() {
            // The PopupMenu is never shown. Its anchor is a bare view, and it serves only to
            // inflate the resource into a Menu.
            PopupMenu menu = new PopupMenu(context, new View(context));
            menu.inflate(sheet);
            BottomSheet bottomSheet = new BottomSheet(context, menu.getMenu(), listener);
            // Showing the sheet fires the show listener set in the constructor, which calls
            // onSheetShown.
            bottomSheet.show();
            return bottomSheet;
        }
    }
}
