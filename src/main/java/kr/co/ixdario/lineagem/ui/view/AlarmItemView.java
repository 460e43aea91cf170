/*
 * Shows one alarm setting as a titled row with an on/off toggle image, backed by a boolean in the
 * "ALARM" preferences file under the key given to bindAlarmKey. The constructor reads the title
 * from XML attributes and inflates the row without attaching it, so a subclass must add container
 * itself. Callers bind a key before use. Taps on the toggle then flip the stored flag through
 * applyAlarmState, which saves the flag, swaps the image, can show a toast and can notify the
 * registered listener.
 */
package kr.co.ixdario.lineagem.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.ixdario.lineagem.AlarmItemAttributes;
import kr.co.ixdario.lineagem.R;

public class AlarmItemView extends RelativeLayout {
	protected String alarmKey = "";
	protected Context context;
	protected String title;
	protected LayoutInflater inflater;
	protected ViewGroup container;
	protected SharedPreferences prefs;
	protected TextView titleView;
	protected ImageView toggleView;
	
	/**
	 * Receives the key and the new state after applyAlarmState runs with callListener set to true.
	 */
	public interface AlarmSetChangeListener {
		public void onAlarmSetChanged(String alarmKey, boolean on);
	}
	private AlarmSetChangeListener listener;
	
	public AlarmItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		// Index 1 is a position within AlarmItemAttributes.alarmItemAttributeIds, so reordering that array
		// changes which attribute becomes the title.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AlarmItemAttributes.alarmItemAttributeIds, 0, 0);
		try {
		    title = a.getString(1);
		} finally {
			a.recycle();
		}
		
		inflater = LayoutInflater.from(context);
		prefs = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
		// Inflated with no parent, so the row is not yet a child of this view, and its fixed
		// layout params take effect only once a subclass adds it.
		container = (ViewGroup) inflater.inflate(R.layout.floating_base_alarm, null);
		// The row is 280 by 34 dp; on a display with density 2.0 that becomes 560 by 68 pixels.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dpToPx(280f), dpToPx(34f));
		container.setLayoutParams(lp);
		
		titleView = container.findViewById(R.id.textView_alarmTitle);
		titleView.setText(title);
		toggleView = container.findViewById(R.id.imageView_toggle);
		toggleView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// The default of false does not matter after bindAlarmKey, which always leaves the
            	// key stored: a missing key is written as true there.
            	boolean prevState = prefs.getBoolean(alarmKey, false);
            	applyAlarmState(!prevState, true, true);
            }
         });
	}
	
	/**
	 * applyDimension multiplies dp by the display density and the cast truncates; 34 dp at density
	 * 1.5 gives 51.0, so 51 px.
	 */
	protected int dpToPx(float dp){
		return  (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
	}
	
	public void bindAlarmKey(String key) {
		alarmKey = key;
		// A key that was never stored counts as on and is written back as true. A stored false is
		// left as it is, so after this call the key is always present.
		boolean alarmOn = prefs.getBoolean(key, true); // default true
		if (alarmOn) {
			toggleView.setImageResource(R.drawable.toggle_bar_on);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, true);
			editor.apply();
		}
		else toggleView.setImageResource(R.drawable.toggle_bar);
	}
	
	/**
	 * The default of false applies only when bindAlarmKey has not yet stored the current key.
	 */
	public boolean isAlarmOn() {
		return prefs.getBoolean(alarmKey, false);
	}
	
	/**
	 * Sets the image and the stored flag, applies the edit, and only then calls the listener. With
	 * callListener true a listener must already be set, because it is called without a null check.
	 */
	public void applyAlarmState(boolean alarmOn, boolean emitToast, boolean callListener) {
		SharedPreferences.Editor editor = prefs.edit();
		if (alarmOn) {
			toggleView.setImageResource(R.drawable.toggle_bar_on);
			editor.putBoolean(alarmKey, true);
			if (emitToast) Toast.makeText(context, title + " ON", Toast.LENGTH_SHORT).show();
		}
		else {
			toggleView.setImageResource(R.drawable.toggle_bar);
			editor.putBoolean(alarmKey, false);
			if (emitToast) Toast.makeText(context, title + " OFF", Toast.LENGTH_SHORT).show();
		}
		editor.apply();
		if (callListener) listener.onAlarmSetChanged(alarmKey, alarmOn);
	}

	public void setOnAlarmSetChangeListener(AlarmSetChangeListener listener){
		this.listener = listener;
	}
}
