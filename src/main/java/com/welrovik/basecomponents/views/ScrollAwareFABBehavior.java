/*
 * A CoordinatorLayout behavior that hides a floating action button while content scrolls down and
 * shows it again on scroll up. It accepts every nested scroll, then reacts in onNestedScroll to
 * the sign of the consumed vertical distance. layoutDependsOn ties the button to any RecyclerView
 * sibling.
 */
package com.welrovik.basecomponents.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    private static final String TAG = "ScrollAwareFABBehavior";
    /**
     * The two-argument constructor lets the behavior be set from XML layout attributes; both
     * arguments are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepting every axis means horizontal scrolls also arrive; with dyConsumed 0 neither
        // branch below runs.
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if (dyConsumed > 0) {
            // User scrolled down and the FAB is currently visible.
            // Hide the FAB, leaving it INVISIBLE rather than GONE.
            if (child.getVisibility() == View.VISIBLE) {
                child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton fab) {
                        // CoordinatorLayout skips nested scroll callbacks for GONE children, so
                        // INVISIBLE keeps scroll-up events reaching this behavior.
                        fab.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } else if (dyConsumed < 0) {
            // User scrolled up and the FAB is currently not visible.
            // Show the FAB.
            if (child.getVisibility() != View.VISIBLE) {
                child.show();
            }
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Any RecyclerView sibling counts as a dependency, whatever its position in the layout.
        if (dependency instanceof RecyclerView) {
            return true;
        }
        return false;
    }
}
