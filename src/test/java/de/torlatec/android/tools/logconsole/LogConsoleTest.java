/*
 * Exercises LogConsole with its LogConsoleActivity: logged lines reach the console in order, typed
 * commands go to the listener, and the shown lines are capped, survive recreation and come back
 * from storage after a full close. The log buffer is static, so setUp unbinds any console left
 * bound, and the assertions look only at the tail.
 */
package de.torlatec.android.tools.logconsole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import de.torlatec.android.csc.sms.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogConsoleTest {

	Activity caller;

	@Before
	public void setUp() {
		Host.services();
		caller = Robolectric.buildActivity(Activity.class).setup().get();
		LogConsole.unbindLogConsole(caller); // a console an earlier test left bound
	}

	static List<String> lines(LogConsoleActivity console) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < console.logLayout.getChildCount(); i++) {
			lines.add(((TextView) console.logLayout.getChildAt(i)).getText().toString());
		}
		return lines;
	}

	@Test
	public void bufferedLinesReachTheConsoleInOrderAndTypedCommandsTheListener() {
		final List<String> commands = new ArrayList<String>();
		LogConsole.log("one");
		LogConsole.startLogConsole(caller, new LogConsoleListener() {
			public void processCommand(String command) { commands.add(command); }
		}, true);
		LogConsole.log("two");
		shadowOf(Looper.getMainLooper()).idle();
		LogConsole.log("three");
		// The intent recorded by startLogConsole is replayed to build the activity, because
		// Robolectric does not launch it.
		LogConsoleActivity console = Robolectric.buildActivity(LogConsoleActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = lines(console); // after what earlier tests left in the static buffer
		assertEquals(List.of("one", "two", "three"), shown.subList(shown.size() - 3, shown.size()));

		console.commandInput.setText("  help ");
		console.commandButton.performClick();
		// Setting text that ends in a newline acts like Enter: the command is sent without a
		// click, trimmed, and the field is cleared.
		console.commandInput.setText("sentel 1\n"); // Enter
		assertEquals(List.of("help", "sentel 1"), commands);
		// Each command appends an echo prefixed with "<"; the echo for help sits at shown.size(),
		// and this one follows it.
		assertEquals("< sentel 1", lines(console).get(shown.size() + 1));
		assertEquals("", console.commandInput.getText().toString());
	}

	@Test
	public void linesStayNearTheLimitAndComeBackAfterARestart() {
		ActivityController<LogConsoleActivity> controller = Robolectric.buildActivity(LogConsoleActivity.class).setup();
		for (int i = 0; i < 150; i++) controller.get().log("line " + i);
		assertEquals(101, controller.get().logLayout.getChildCount());
		assertEquals("line 49", lines(controller.get()).get(0));

		controller.recreate(); // from the Bundle
		List<String> lines = lines(controller.get());
		assertEquals(102, lines.size());
		assertEquals("--- SESSION MARKER ---", lines.get(101));

		controller.pause().stop().destroy(); // from PropertyStorage
		// A line logged while no console is open is kept and shown when the next console starts.
		Host.logConsoleService.get().log("while closed");
		lines = lines(Robolectric.buildActivity(LogConsoleActivity.class).setup().get());
		assertEquals(103, lines.size()); // its one more line pushes out the oldest
		assertEquals("line 50", lines.get(0));
		assertEquals("while closed", lines.get(102));
	}
}
