package us.welretia.spytoolkitfree;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lock overlay laid over a whole screen so taps don't reach the buttons below. Nothing else
 * hides it, so it unlocks itself on a long press.
 */
public class LockPopup {
	private static View lockView;
	private static boolean visible;
	private final ViewGroup parent;
	private final TextView view;

	public LockPopup(Context context, ViewGroup parent) {
		this.parent = parent;
		view = new TextView(context);
		view.setText("LOCKED - long press to unlock");
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(0xE0000000);
		view.setTextColor(0xFFFFFFFF);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				LockPopup.this.parent.removeView(view);
				visible = false;
				return true;
			}
		});
		// A new screen starts unlocked, whatever an earlier one left behind.
		lockView = view;
		visible = false;
	}

	public void show() {
		parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		visible = true;
	}

	public static boolean isVisible() {
		return visible;
	}

	public static View getLockPopup() {
		return lockView;
	}
}
