/*
 * Gives tests one way to drive the app. The constructor starts MainActivity through an
 * ActivityController, and each setup, tap or rotation ends with settle, so the looper and the
 * background threads have finished before a test reads views. Views are looked up by id name at
 * run time, and tests expect null for a view that is not on the current screen.
 */
package jp.garririx.AtCalculator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts MainActivity in Robolectric and taps its views by id name, as a user would. */
class Host {

	final ActivityController<MainActivity> controller;
	final MainActivity activity;

	Host() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		settle();
	}

	/** Starts the app and agrees to the consent dialog. */
	static Host agreed() {
		Host host = new Host();
		// thirdButton is the consent dialog's agree button; firstButton declines.
		host.tap("thirdButton");
		return host;
	}

	View view(String idName) {
		return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
	}

	/** Taps each named view in turn. */
	Host tap(String... idNames) {
		for (String name : idNames) {
			View v = view(name);
			assertNotNull(name, v);
			// Tapping a hidden view fails the test, because a user could not reach it.
			assertTrue(name + " is not shown", v.isShown());
			v.performClick();
			settle();
		}
		return this;
	}

	/** Runs the main looper's due work (delays up to a second included) and lets the app's threads end. */
	void settle() {
		for (int round = 0; round < 20; round++) {
			// Each round moves the clock 1.1 s ahead, so tasks posted with delays of up to a
			// second run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			boolean waited = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Unnamed Java threads are called Thread-N. Each is waited for up to 5 s, and up
				// to 20 rounds cover work that starts more threads.
				if (t.getName().startsWith("Thread-") && t.isAlive() && t != Thread.currentThread()) {
					try { t.join(5000); } catch (InterruptedException e) { throw new AssertionError(e); }
					waited = true;
				}
			}
			if (!waited) break;
		}
		// A last idle runs whatever the final threads posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the device to "land" or "port"; the activity handles the change itself. */
	Host rotate(String orientation) {
		// The + prefix adds the qualifier to the current ones instead of replacing them.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		controller.configurationChange();
		settle();
		return this;
	}

	/** The text that a TextView, a Button or an LcBtn shows. */
	String text(String idName) {
		View v = view(idName);
		return v instanceof LcBtn ? ((LcBtn) v).getText() : ((TextView) v).getText().toString();
	}

	String result() {
		return ((LcBtn) activity.findViewById(R.id.textResult)).getText();
	}
}
