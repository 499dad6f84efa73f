/*
 * Walks from the view up through its parents and fails at the first one not set VISIBLE; whether
 * the views are on screen or have a size is not checked.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewParent;

/**
 * Whether a view and all its parents are set visible.
 */
public class HierarchyVisibilityChecker {
    public boolean isVisible(@NonNull final View view) {
        View current = view;
        while (current != null) {
            if (current.getVisibility() != View.VISIBLE) {
                return false;
            }
            final ViewParent parent = current.getParent();
            // The walk ends at the first parent that is not a View, such as the root of the view
            // tree, and counts the chain as visible.
            current = parent instanceof View ? (View) parent : null;
        }
        return true;
    }
}
