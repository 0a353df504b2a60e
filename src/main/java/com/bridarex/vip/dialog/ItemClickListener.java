/*
 * Adapts the adapter's item-click callback to VipDialogHelper.onItemClicked. The dialog holder,
 * text view, two strings, activity and item list are captured at construction and passed along
 * with the clicked adapter, view and position.
 */
package com.bridarex.vip.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ui.DialogHolder;
import v5.BaseRecyclerAdapter;

public final class ItemClickListener implements BaseRecyclerAdapter.OnItemClickListener {
    public final DialogHolder holder;
    public final TextView textView;
    public final String firstText;
    public final String secondText;
    public final Activity activity;
    public final ArrayList items;

    public ItemClickListener(DialogHolder holder, TextView textView, String firstText, String secondText, Activity activity, ArrayList items) {
        this.holder = holder;
        this.textView = textView;
        this.firstText = firstText;
        this.secondText = secondText;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onItemClick(BaseRecyclerAdapter baseAdapter, View view, int position) {
        // Arguments are passed through unchanged; position is not checked against items here.
        VipDialogHelper.onItemClicked(holder, textView, firstText, secondText, activity, items, baseAdapter, view, position);
    }
}
