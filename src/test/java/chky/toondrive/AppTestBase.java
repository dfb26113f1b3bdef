/*
 * Shared setup for the app tests. StandInServer starts once per class, and each test takes the
 * application from Robolectric. The helpers build ToonDriveActivity with a billing service bound,
 * start its tabs with main as parent, and run the main looper. The toast and dialog accessors read
 * Robolectric's shadows, so tests check the latest toast or dialog rather than a particular one.
 */
package chky.toondrive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.android.vending.billing.StandInBillingService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Starts the app as a phone would: the stand-in server, the billing service, the tab host and its tabs. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)	// the JDK's own TLS on both sides, as the stand-in server's is
public abstract class AppTestBase {
	protected MyApp app;
	protected ToonDriveActivity main;
	/**
	 * A field initializer, so each test instance starts with its own billing service.
	 */
	protected final StandInBillingService billing = new StandInBillingService();

	@BeforeClass
	public static void startServer() throws IOException {
		StandInServer.start();
	}

	@Before
	public void setUpApp() {
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	public static void registerBilling(MyApp app, StandInBillingService billing) {
		// Intents the app binds with this action and package then connect to the given service
		// instead of a real store.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
	}

	protected ToonDriveActivity startMain() {
		registerBilling(app, billing);
		main = Robolectric.buildActivity(ToonDriveActivity.class).setup().get();
		idle();
		return main;
	}

	/** Starts a tab's recorded intent as the tab host does on a phone, with ToonDriveActivity as parent. */
	public static <T extends Activity> ActivityController<T> tab(ToonDriveActivity main, int index, Class<T> type) {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag("Tab" + (index + 1));
		ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(spec).getContentAsIntent());
		// With the parent set, the tab activity's getParent() returns main, as under a TabHost.
		// Without it, tab code that reaches its parent gets null.
		shadowOf(controller.get()).setParent(main);
		return controller.setup();
	}

	protected <T extends Activity> T openTab(int index, Class<T> type) {
		return tab(main, index, type).get();
	}

	/** Starts the app and its first tab, and waits for the catalogue load. */
	protected FirstViewActivity loadCatalogue() {
		startMain();
		FirstViewActivity first = openTab(0, FirstViewActivity.class);
		waitFor(() -> !app.needUpdate);
		return first;
	}

	protected <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/**
	 * Polls until the condition holds. Each pass runs the due main-looper tasks, checks the
	 * condition and sleeps 10 ms, which gives worker threads time to post their results. A
	 * condition still false after 15000 ms fails the test.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void idle() {
		// Runs only the main-looper tasks already due. Work on other threads is not awaited here,
		// which is why waitFor loops.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		// Returns null when no toast has been shown since the last reset. AccountsTest relies on
		// that case.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogMessage() {
		// String.valueOf turns a null message into "null" instead of throwing, but a missing
		// dialog still throws in shadowOf.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	protected static void press(int whichButton) {
		// The latest dialog must exist and have that button. The looper then runs, so the click's
		// follow-up work has happened before the next check.
		dialog().getButton(whichButton).performClick();
		idle();
	}

	protected static void chooseItem(int index) {
		shadowOf(dialog()).clickOnItem(index);
		idle();
	}
}
