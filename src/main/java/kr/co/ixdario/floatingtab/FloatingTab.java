/*
 * Draws a row or column of text tabs, each tied to the content view at the same index, and shows
 * only the selected tab's view. setTabs must run first. It builds one RelativeLayout per view,
 * tags it with its index and stores the view list. selectTab then finds each tab by that tag and
 * swaps its colours and its view's visibility. Touches on any tab go to the listener set through
 * setMainViewMoveListener, if one is set.
 */
package kr.co.ixdario.floatingtab;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FloatingTab extends LinearLayout {
    private Context context;
    private ArrayList<View> tabViews;
    private MainViewMoveListener moveListener;
    private TableLayout.LayoutParams tabParams;
    private RelativeLayout.LayoutParams ruleParams;

    public interface MainViewMoveListener {
        public boolean handleTouch(View v, MotionEvent event);
    }

    public FloatingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        context.obtainStyledAttributes(attrs, TabAttributes.tabAttributeIds).recycle();
    }

    /**
     * views, tabs and ids are read at the same index, so tabs and ids need at least views.size()
     * entries. views must not be empty, because the first view is shown after the loop.
     */
    public void setTabs(ArrayList<View> views, String[] tabs, int[] ids, int textSize, int orientation) {
        setOrientation(orientation);

        tabViews = views;
        for (int i=0; i<views.size(); i++) {
            RelativeLayout tabLayout = new RelativeLayout(context);
            // Weight 1 on every tab spreads the strip's spare space evenly across the tabs.
            tabParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
            tabLayout.setLayoutParams(tabParams);

            RelativeLayout centerLayout = new RelativeLayout(context);
            ruleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ruleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            centerLayout.setLayoutParams(ruleParams);

            TextView tv = new TextView(context);
            tv.setId(TabViewIds.tabTextId);
            ruleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ruleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tv.setLayoutParams(ruleParams);
            tv.setText(tabs[i]);
            tv.setTextSize(textSize);
            tv.setTextColor(Color.parseColor("#ffffff"));
            // Tab 0 starts in the selected colours and the rest start unselected, matching the
            // view that is made visible after the loop.
            if (i == 0)
                tv.setTextColor(getResources().getColor(TabColors.colorSelectedText));
            else
                tv.setTextColor(getResources().getColor(TabColors.colorUnselectedText));
            centerLayout.addView(tv);
            tabLayout.addView(centerLayout);

            if (i == 0)
                tabLayout.setBackgroundColor(getResources().getColor(TabColors.colorSelectedBg));
            else
                tabLayout.setBackgroundColor(getResources().getColor(TabColors.colorUnselectedBg));
            // selectTab finds this tab through the index tag with findViewWithTag, so tabs must
            // keep these tags.
            tabLayout.setTag(i);
            tabLayout.setId(ids[i]);
            tabLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns the listener's answer. With no listener it returns false, so the
                    // touch is not consumed here.
                    if (moveListener != null)
                        return moveListener.handleTouch(v, event);

                    return false;
                }
            });
            addView(tabLayout);

            // Each content view is hidden as its tab is built; only the first is shown again
            // afterwards.
            tabViews.get(i).setVisibility(View.GONE);
        }
        tabViews.get(0).setVisibility(View.VISIBLE);
    }

    /**
     * A selectTabNumber outside 0 to size-1 matches no tab, which leaves every view hidden and
     * every tab in unselected colours.
     */
    public void selectTab(int selectTabNumber) {
        for (int i=0; i<tabViews.size(); i++) {
            RelativeLayout tabLayout = findViewWithTag(i);
            if (selectTabNumber == i) {
                tabViews.get(i).setVisibility(View.VISIBLE);
                tabLayout.setBackgroundColor(getResources().getColor(TabColors.colorSelectedBg));

                // The lookup is scoped to this tab, because every tab's TextView carries the same
                // tabTextId.
                TextView tv = tabLayout.findViewById(TabViewIds.tabTextId);
                tv.setTextColor(getResources().getColor(TabColors.colorSelectedText));
            } else {
                tabViews.get(i).setVisibility(View.GONE);
                tabLayout.setBackgroundColor(getResources().getColor(TabColors.colorUnselectedBg));

                TextView tv = tabLayout.findViewById(TabViewIds.tabTextId);
                tv.setTextColor(getResources().getColor(TabColors.colorUnselectedText));
            }
        }
    }

    public void setTagid(String tagid) {
    }

    public void setMainViewMoveListener(MainViewMoveListener listener) {
        moveListener = listener;
    }
}
