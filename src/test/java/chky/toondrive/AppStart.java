/*
 * Runs the app once as a launcher would and prints what it shows, asserting nothing. It starts
 * StandInServer, finds the launcher activity from the manifest and lets the title screen pass on
 * its next intent. It then registers a billing service, builds the main tab activity and starts
 * each of its five tabs. Last, it waits for the catalogue load and prints the first tab's state
 * and the site names in the local DB.
 */
package chky.toondrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start (README): runs the app in Robolectric, its host here, as a phone would, and prints what
 * it shows. Not in the default test set: mvn -B test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();

		// 매니페스트의 런처 액티비티 (타이틀 화면)
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// get(0) takes the first match and throws if the manifest declares no launcher activity.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> launcherClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity title = Robolectric.buildActivity(launcherClass, launcher).setup().get();
		System.out.println("launcher: " + launcherClass.getSimpleName());
		// Moves the main looper clock on by one second. A hand-off the title screen posted with a
		// delay of up to a second then runs, and its started intent can be read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(title).getNextStartedActivity();

		// 타이틀이 넘겨준 메인 화면: 결제 서비스 스탠드인을 Play 스토어의 결제 서비스로 등록
		AppTestBase.registerBilling(app, new StandInBillingService());
		ToonDriveActivity main = (ToonDriveActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("started: " + main.getClass().getSimpleName());

		FirstViewActivity first = null;
		for (int i = 0; i < 5; i++) {
			// Tab tags run from "Tab1" to "Tab5". Each tab's recorded content intent names the
			// activity class that is built for it.
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag("Tab" + (i + 1));
			Intent content = shadowOf(spec).getContentAsIntent();
			@SuppressWarnings("unchecked")
			Activity child = AppTestBase.tab(main, i, (Class<Activity>) Class.forName(content.getComponent().getClassName())).get();
			TextView label = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.label);
			System.out.println("tab " + (i + 1) + ": " + label.getText() + " -> " + child.getClass().getSimpleName());
			// Only the first tab is kept, for the list and title printed below.
			if (i == 0)
				first = (FirstViewActivity) child;
		}

		// needUpdate turns false once the catalogue load has finished. waitFor fails the run after
		// 15 seconds.
		AppTestBase.waitFor(() -> !app.needUpdate);
		ListView list = (ListView) first.findViewById(R.id.fv_favoriteList);
		System.out.println("first tab: " + ((TextView) first.findViewById(R.id.fv_label_title)).getText()
				+ ", " + list.getAdapter().getCount() + " rows, account: " + app.getCurrentAccountObject().title);
		// The latest dialog may be an earlier one still held by Robolectric, so it is printed only
		// as a hint.
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			System.out.println("first tab says: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
					+ " / " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ArrayList<String> sites = new ArrayList<>();
		app.dbHelper.getSiteNameList(sites);
		System.out.println("catalogue from the data server: " + sites + ", updated at " + app.dbHelper.getLastUpdateTimeStamp());
	}
}
