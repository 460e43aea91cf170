/*
 * Adds the row that AlarmItemView inflates without a parent as this layout's child, which makes
 * the toggle row visible.
 */
package kr.co.ixdario.lineagem.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class BossAlarmView extends AlarmItemView {
	
	public BossAlarmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}
	
	private void setupView(Context context) {
		addView(container);
	}
	
}
