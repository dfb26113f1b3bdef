/*
 * Drives SelectViewActivity, the second tab, over the catalogue loaded from StandInServer. It
 * checks the site list, a site's toon list with its order and colours, and tapping a toon to
 * toggle its subscription. It also checks a long press that opens a toon, the title search, and a
 * recycled row losing its old thumbnail.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;

/** Browse the sites and their toons, subscribe, search. */
public class BrowseTest extends AppTestBase {

	private String[] titles(ListView list) {
		// Each row is built with a null convertView, so the titles come from fresh rows whatever
		// is on screen.
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.detailcell_text_title)).getText().toString();
		return titles;
	}

	@Test
	public void browsesASiteAndTogglesSubscriptions() {
		loadCatalogue();
		SelectViewActivity select = openTab(1, SelectViewActivity.class);
		ListView sites = (ListView) select.findViewById(R.id.sv_selectList);
		assertEquals(3, sites.getAdapter().getCount());
		assertEquals("네이버 웹툰", ((TextView) sites.getAdapter().getView(0, null, sites).findViewById(R.id.lr_label)).getText().toString());

		shadowOf(sites).performItemClick(0);
		assertTrue(select.m_isDetailmode);
		ListView toons = (ListView) select.findViewById(R.id.sv_detailList);
		// Running toons come before ended ones, in black, and ended ones follow in gray.
		assertEquals("하늘 정원", titles(toons)[0]);	// running first
		assertEquals("바다의 노래", titles(toons)[1]);	// then ended
		assertEquals(Color.BLACK, ((TextView) toons.getAdapter().getView(0, null, toons).findViewById(R.id.detailcell_text_title)).getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) toons.getAdapter().getView(1, null, toons).findViewById(R.id.detailcell_text_title)).getCurrentTextColor());

		View row = toons.getAdapter().getView(1, null, toons);
		// The listener is called directly with this row, so checkImg can be checked on the same
		// view the tap changed.
		toons.getOnItemClickListener().onItemClick(toons, row, 1, 1);
		assertNotNull(app.getFavByCode(102));
		assertEquals(View.VISIBLE, row.findViewById(R.id.checkImg).getVisibility());
		assertTrue(app.favUpdated);
		// A second tap on the same row removes the subscription and hides the check again.
		toons.getOnItemClickListener().onItemClick(toons, row, 1, 1);
		assertNull(app.getFavByCode(102));
		assertEquals(View.GONE, row.findViewById(R.id.checkImg).getVisibility());

		// Returning true means the long press is consumed. The toon's code becomes currentCode,
		// and ContentViewActivity is started.
		assertTrue(toons.getOnItemLongClickListener().onItemLongClick(toons, row, 0, 0));	// handled: no tap follows
		assertEquals(101, app.currentCode);
		assertEquals(ContentViewActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

		// A null view acts as the back control and returns to the site list.
		select.onClick(null);	// back to the sites
		assertFalse(select.m_isDetailmode);

		// The first toon of site 2 has a thumbnail to download. Once it arrives, the same row is
		// reused for position 1, which has none, and must show blank_thumb instead of the old
		// picture.
		shadowOf(sites).performItemClick(2);	// a recycled row of a toon without a thumbnail shows the blank one
		View thumbRow = toons.getAdapter().getView(0, null, toons);
		ImageView thumb = (ImageView) thumbRow.findViewById(R.id.thumbimage);
		waitFor(() -> thumb.getDrawable() != null && shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.blank_thumb);	// downloaded
		assertEquals("별빛 학교", ((TextView) toons.getAdapter().getView(1, thumbRow, toons).findViewById(R.id.detailcell_text_title)).getText().toString());
		assertEquals(R.drawable.blank_thumb, shadowOf(thumb.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchesByTitleAndIgnoresAnEmptySearch() {
		loadCatalogue();
		SelectViewActivity select = openTab(1, SelectViewActivity.class);
		EditText search = (EditText) select.findViewById(R.id.sv_searchText);
		ViewFlipper flipper = (ViewFlipper) select.findViewById(R.id.sv_flipper);
		ListView toons = (ListView) select.findViewById(R.id.sv_detailList);

		// With no text, the button neither switches to detail mode nor moves the flipper.
		select.findViewById(R.id.sv_searchButton).performClick();	// empty: nothing happens
		assertFalse(select.m_isDetailmode);
		assertEquals(0, flipper.getDisplayedChild());

		search.setText("정원");
		// The keyboard's search action searches the entered text and shows the one matching toon
		// in the detail list.
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		assertTrue(select.m_isDetailmode);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(1, toons.getAdapter().getCount());
		assertEquals("하늘 정원", titles(toons)[0]);
	}
}
