/*
 * A RelativeLayout that keeps its own pressed and selected flags and merges the matching platform
 * states into its drawable state, so state-list backgrounds and drawables react to both.
 */
package kr.co.ixdario.lineagem.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PressableRelativeLayout extends RelativeLayout {
    private static final int[] PRESSED_STATE_SET = { android.R.attr.state_pressed };
    private static final int[] SELECTED_STATE_SET = { android.R.attr.state_selected };
 
    private boolean pressed = false;
    private boolean selected = false;
 
    public PressableRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // --- generate our drawable state ---
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        // Two extra slots were reserved above because mergeDrawableStates writes into the free
        // space of this array, and up to two states can be added here.
        if (pressed)  {
            mergeDrawableStates(drawableState, PRESSED_STATE_SET);
        }
        if (selected) {
            mergeDrawableStates(drawableState, SELECTED_STATE_SET);
        }
        return drawableState;
    }
    @Override
    public void setPressed(final boolean pressed) {
        super.setPressed(pressed);
        // Only a real change redraws and rebuilds the drawable state. refreshDrawableState calls
        // onCreateDrawableState again, which reads the field updated just before.
        if (this.pressed != pressed) {
            this.pressed = pressed;
            invalidate();
            refreshDrawableState();
        }
    }
    @Override
    public void setSelected(final boolean selected) {
        super.setSelected(selected);
        // Follows the same rule as setPressed, for the selected state.
        if (this.selected != selected) {
            this.selected = selected;
            invalidate();
            refreshDrawableState();
        }
    }
}
