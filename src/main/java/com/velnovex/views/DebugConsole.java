/*
 * Keeps one lazily created overlay view that shows a running text log over the main activity's
 * window. Every public method does nothing unless Constants.SHOW_DEBUG_CONSOLE is set. The log
 * methods append text and a newline to the shared view, and clear empties it. show and hide add
 * and remove that same instance through the activity's window manager, and any exception from them
 * is swallowed.
 */
package com.velnovex.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.Spanned;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovex.Constants;
import com.velnovex.VelnovexApp;

public class DebugConsole extends LinearLayout {

	/**
	 * The single instance used by every static method, built on first use with the application
	 * context, so text logged before show is kept and appears once shown.
	 */
	private static DebugConsole gConsole;
	private TextView textView;

	private static DebugConsole sharedConsole() {
		if (gConsole == null) {
			gConsole = new DebugConsole(VelnovexApp.getAppContext());
		}
		return gConsole;
	}

	public DebugConsole(Context context) {
		super(context);
		setPadding(8, 8, 8, 8);
		// An alpha of 100 out of 255 gives a semi-transparent white backing.
		setBackgroundColor(Color.argb(100, 255, 255, 255));
		textView = new TextView(context);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public static void show() {
		if (Constants.SHOW_DEBUG_CONSOLE) {
			try {
				WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
				wlp.gravity = Gravity.BOTTOM;
				wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
				// Not touchable and not focusable, so touches and key events pass through to the
				// activity underneath while the log stays visible.
				wlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				wlp.format = PixelFormat.RGBA_8888;

				VelnovexApp.getMainActivity().getWindowManager()
						.addView(sharedConsole(), wlp);
			} catch (Exception exc) {

			}
		}
	}

	public static void hide() {
		if (Constants.SHOW_DEBUG_CONSOLE) {
			try {
				VelnovexApp.getMainActivity().getWindowManager()
						.removeView(sharedConsole());
			} catch (Exception exc) {

			}
		}
	}

	public static void log(Spanned log) {
		if (Constants.SHOW_DEBUG_CONSOLE) {
			sharedConsole().textView.append(log);
			sharedConsole().textView.append("\n");
		}
	}

	public static void log(String log) {
		if (Constants.SHOW_DEBUG_CONSOLE) {
			sharedConsole().textView.append(log);
			sharedConsole().textView.append("\n");
		}
	}

	public static void clear() {
		if (Constants.SHOW_DEBUG_CONSOLE) {
			sharedConsole().textView.setText("");
		}
	}

}
