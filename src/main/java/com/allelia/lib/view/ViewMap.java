/*
 * Looks up a fixed set of views by id under one parent, keeps them keyed by id, and can give each
 * of them the same click listener.
 */
package com.allelia.lib.view;

import android.util.SparseArray;
import android.view.View;

public class ViewMap {

    private SparseArray<View> views;

    public ViewMap(final int[] ids, final View parent) {
        this.views = new SparseArray<>();
        for (final int id : ids) {
            this.views.put(id, parent.findViewById(id));
        }
    }

    public void setClickListener(final View.OnClickListener listener) {
        for (int i = 0; i < this.views.size(); i++) {
            this.views.valueAt(i).setOnClickListener(listener);
        }
    }

    public View findView(final int id) {
        return this.views.get(id);
    }
}
