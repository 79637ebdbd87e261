/*
 * Finds the activity that the launcher intent resolves to in this package. It starts that activity
 * through Robolectric with the same intent and walks its content view, printing the resource name
 * and text of every TextView. Host has to be set up first, because the activity binds its services
 * and reads the cell in onCreate. Nothing is asserted; the screen is only printed.
 */
package de.torlatec.android.csc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.torlatec.android.csc.sms.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens the app as the launcher does, under Robolectric, and prints
 * what its screen shows. Host stands in for the phone's services, SIM and cell.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.services();
		Host.cell(4711, 12345);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Host.app().getPackageName());
		ResolveInfo info = Host.app().getPackageManager().resolveActivity(launcher, 0);
		// Loads the class named in the resolved manifest entry, so the printout follows whatever
		// activity the launcher would open.
		Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

		System.out.println("== " + activity.getTitle() + " (" + activityClass.getSimpleName() + ", resumed)");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	/**
	 * Depth-first: a view's own text comes before its children's, in child order.
	 */
	static void print(View view) {
		if (view instanceof TextView) {
			// getResourceEntryName turns the view id into its layout name, such as text_gps.
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
