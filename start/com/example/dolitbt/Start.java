/*
 * Three one-second sleeps, each followed by idling the main looper, let the app's periodic refresh
 * run. Then the view tree under android.R.id.content is printed depth first, one line per text
 * view.
 */
package com.example.dolitbt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start command runs this through JUnitCore. It starts the app in Robolectric, its host here, as
// the Android system would: creates MainApplication and MainActivity, lets the main looper run a few
// seconds, then prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 3; i++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.findViewById(android.R.id.content));
	}

	/**
	 * Recurses through view groups in child order and prints only text views, each named by its
	 * resource entry name. Views of any other type are skipped.
	 */
	private static void print(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView) {
			String line = view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText();
			// CompoundButton is tested before Button because it is a Button subclass. Checkboxes
			// and radio buttons show their checked state, and other buttons show whether they are
			// enabled.
			if (view instanceof CompoundButton)
				line += ((CompoundButton) view).isChecked() ? " (checked)" : " (not checked)";
			else if (view instanceof Button)
				line += view.isEnabled() ? " (enabled)" : " (disabled)";
			System.out.println(line);
		}
	}
}
