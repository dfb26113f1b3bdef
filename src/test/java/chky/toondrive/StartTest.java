/*
 * Checks start-up: the launcher intent resolves to the title activity, which a second later starts
 * the tab host and finishes. With no network, the title activity shows a toast and finishes
 * without starting anything. View intents with the app's scheme set the current code and page, or
 * the account values to restore.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The launcher leads to the five tabs; no network ends the app; deep links are read. */
public class StartTest extends AppTestBase {

	@Test
	public void launcherOpensTheFiveTabs() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		// The first activity resolved for the launcher intent is the title screen.
		assertEquals(TitleViewActivity.class.getName(), found.get(0).activityInfo.name);

		TitleViewActivity title = Robolectric.buildActivity(TitleViewActivity.class, launcher).setup().get();
		// Runs the main looper for one second, so the title screen's delayed start fires.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(title).getNextStartedActivity();
		assertEquals(ToonDriveActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(title.isFinishing());

		// Billing is registered before the tab host is built.
		registerBilling(app, billing);
		main = Robolectric.buildActivity(ToonDriveActivity.class, next).setup().get();
		String[] labels = { "구독 목록", "구독 추가", "구독 랭킹", "게시판", "환경 설정" };
		for (int i = 0; i < 5; i++) {
			// The tabs are tagged Tab1 to Tab5, in label order.
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag("Tab" + (i + 1));
			assertEquals(labels[i], ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.label)).getText().toString());
		}
	}

	@Test
	public void noNetworkToastsAndFinishes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the title screen treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		TitleViewActivity title = start(TitleViewActivity.class);
		assertEquals("네트워크에 연결되어 있지 않아 프로그램을 종료합니다.", toast());
		assertTrue(title.isFinishing());
		assertEquals(null, shadowOf(title).getNextStartedActivity());
	}

	@Test
	public void deepLinksSetTheToonAndTheRestore() {
		// The view host carries code and page as query parameters.
		Robolectric.buildActivity(TitleViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("toondrive://view?code=103&page=2"))).setup();
		assertEquals(103, app.currentCode);
		assertEquals(2, app.currentPage);
		// The restore host's parameters are percent-decoded, so %7C becomes '|'.
		Robolectric.buildActivity(TitleViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("toondrive://restore?acc=%EA%B8%B0%EB%B3%B8&bm=101%7C2_"))).setup();
		assertEquals("기본", app.restoreAcc);
		assertEquals("101|2_", app.restoreBm);
	}
}
