/*
 * Exercises the subscription list screen under Robolectric by seeding the app's subscription list
 * from a saved string and driving the screen with synthetic touches, sort-menu choices and dialog
 * buttons. Touches go to the activity's touch layout at a row's computed screen height, so the
 * list must be laid out before any tap or swipe, and laid out again after its contents change. Row
 * order is read back through _favRows, whose entries index into the app's _favList. Results are
 * checked against the reader's current episode, the favUpdated flag and the saved subscription
 * string.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chky.toondrive.data.AccountObject;
import chky.toondrive.data.FavData;

import org.junit.Test;

/** The subscription list: rows, sorts, swipes and editing. */
public class ListTest extends AppTestBase {
	/**
	 * Set by withList and shared by every helper, so each test must call withList before tapping,
	 * swiping or reading rows.
	 */
	FirstViewActivity first;

	/**
	 * The catalogue is loaded first so the codes in favString resolve to titles; refreshList then
	 * rebuilds the rows, and layout gives them positions.
	 */
	private FirstViewActivity withList(String favString) {
		first = loadCatalogue();
		app.setFavoriteFromString(favString);
		first.refreshList();
		layout();
		return first;
	}

	/**
	 * Gives the list an exact 480 by 800 pixel size at the origin, so the positions computed by
	 * rowY fall on real rows.
	 */
	private void layout() {
		ListView list = (ListView) first.findViewById(R.id.fv_favoriteList);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * Separator rows are included here and show their separator name as the title.
	 */
	private String[] rows() {
		String[] titles = new String[first._favRows.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = app._favList.get(first._favRows.get(i)).title;
		return titles;
	}

	/**
	 * Adds the status bar height, a header of 40dp plus one pixel, and whole rows of 40dp plus one
	 * pixel, then half a row to land mid-row; with dpToPx(40) at 40 and a 25 pixel status bar, row
	 * 2 gives 25 + 41 + 82 + 20.5 = 168.5.
	 */
	private float rowY(int row) {
		int status = first.getResources().getDimensionPixelSize(first.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		int height = app.dpToPx(40) + 1;
		return status + app.dpToPx(40) + 1 + row * height + height / 2f;
	}

	/**
	 * Down time and event time are the same instant; idle runs the tasks the touch posted on the
	 * main looper, so their effects are visible to the next assertion.
	 */
	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		idle();
	}

	private void tap(int row) {
		touch(first._touchLayout, MotionEvent.ACTION_DOWN, 100, rowY(row));
		touch(first._touchLayout, MotionEvent.ACTION_UP, 100, rowY(row));
	}

	/**
	 * Starts at x 200 and moves a quarter of dx before the full distance, so dx 300 gives 200,
	 * 275, 500, 500; a positive dx swipes right and a negative one swipes left.
	 */
	private void swipe(int row, int dx) {
		touch(first._touchLayout, MotionEvent.ACTION_DOWN, 200, rowY(row));
		touch(first._touchLayout, MotionEvent.ACTION_MOVE, 200 + dx / 4, rowY(row));
		touch(first._touchLayout, MotionEvent.ACTION_MOVE, 200 + dx, rowY(row));
		touch(first._touchLayout, MotionEvent.ACTION_UP, 200 + dx, rowY(row));
	}

	@Test
	public void rowsShowTheSubscriptions() {
		// Toon 101 at episode 2, a named separator, then 103 at episode 3 with a scroll position
		// of 40.
		withList("101|2_0|연재중_103|3:40_");
		ListView list = (ListView) first.findViewById(R.id.fv_favoriteList);
		// Row views are built straight from the adapter, so these checks do not depend on layout.
		View row = first._favListAdapter.getView(0, null, list);
		assertEquals("하늘 정원", ((TextView) row.findViewById(R.id.favcell_text_title)).getText().toString());
		assertEquals("김하늘", ((TextView) row.findViewById(R.id.favcell_text_author)).getText().toString());
		assertEquals(0xFFFF7878, ((android.graphics.drawable.ColorDrawable) row.findViewById(R.id.favcell_layout).getBackground()).getColor());	// new episodes
		assertEquals(View.GONE, row.findViewById(R.id.bookmark).getVisibility());
		android.widget.ImageView thumb = (android.widget.ImageView) row.findViewById(R.id.thumbimage);
		// The thumbnail arrives asynchronously, so the test polls until the ImageView holds a 40
		// pixel wide bitmap.
		waitFor(() -> thumb.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);	// downloaded
		View separator = first._favListAdapter.getView(1, null, list);
		assertEquals(View.GONE, separator.findViewById(R.id.favcell_text_author).getVisibility());
		View read = first._favListAdapter.getView(2, null, list);
		assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable) read.findViewById(R.id.favcell_layout).getBackground()).getColor());
		assertEquals(View.VISIBLE, read.findViewById(R.id.bookmark).getVisibility());

		tap(0);	// opens the reader at the next episode
		assertEquals(0, app.currentFav);
		// The tap moves the bookmark from episode 2 to 3 before the reader starts.
		assertEquals(3, app.getFavByCode(101).current);
		assertEquals(ContentViewActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sortsAndMarksAllRead() {
		withList("105|1_0|구분_101|5_103|3_");	// to see: 105 five, 101 and 103 none
		// Item 0 of the sort menu sorts by title and stores the choice in the current account.
		first.findViewById(R.id.btn_sort).performClick();
		chooseItem(0);
		assertEquals(AccountObject.SORT_OPTION.SORT_BY_TITLE, app.getCurrentAccountObject().option_sort);
		assertEquals("[고양이 일기, 도시 탐정, 하늘 정원]", java.util.Arrays.toString(rows()));
		first.findViewById(R.id.btn_sort).performClick();
		chooseItem(1);
		assertEquals(AccountObject.SORT_OPTION.SORT_BY_TOSEE, app.getCurrentAccountObject().option_sort);
		// 101 and 103 both have nothing to read and keep their earlier relative order; neither of
		// these sorts shows the separator.
		assertEquals("[도시 탐정, 하늘 정원, 고양이 일기]", java.util.Arrays.toString(rows()));
		first.findViewById(R.id.btn_sort).performClick();
		chooseItem(2);
		// Item 2 brings back the saved order, so the separator reappears between 105 and 101.
		assertEquals("[도시 탐정, 구분, 하늘 정원, 고양이 일기]", java.util.Arrays.toString(rows()));

		first.findViewById(R.id.btn_sort).performClick();
		chooseItem(3);
		// Item 3 asks for confirmation, and then each subscription's current becomes its last
		// episode index, count - 1.
		press(DialogInterface.BUTTON_POSITIVE);
		for (FavData f : app._favList)
			assertEquals(f.count - 1, f.current);
	}

	@Test
	public void swipeLeftDeletesAndSwipeRightMovesToTheLast() {
		withList("101|0_103|1_105|2_");
		// Row 1 holds 103; the right swipe only takes effect once the dialog is confirmed, and
		// then 103's current becomes 3.
		swipe(1, 300);
		assertEquals("책갈피를 최종화로 변경합니다.", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, app.getFavByCode(103).current);
		assertTrue(app.favUpdated);

		// Cleared so the next assertion proves that the delete sets it again.
		app.favUpdated = false;
		swipe(0, -300);
		assertEquals("목록에서 삭제하시겠습니까?", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, app.getFavByCode(101));
		assertEquals(2, first._favRows.size());
		assertTrue(app.favUpdated);

		// The title sort rebuilds the rows and layout runs again, so the left swipe on row 0
		// removes the first title alphabetically rather than the first saved entry.
		app.setFavoriteFromString("101|0_103|0_105|0_");	// sorted by title, the rows left keep their toons
		first.findViewById(R.id.btn_sort).performClick();
		chooseItem(0);
		layout();
		swipe(0, -300);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[도시 탐정, 하늘 정원]", java.util.Arrays.toString(rows()));
	}

	@Test
	public void editMovesRowsAndAddsAndRenamesSeparators() {
		withList("101|0_103|0_105|0_");
		// Edit mode shows the move buttons; a tap then selects a row as currentFav instead of
		// opening the reader.
		first.findViewById(R.id.fv_editButton).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.btn_top).getVisibility());
		tap(2);
		assertEquals(2, app.currentFav);
		// Top moves the selected row to the front and bottom moves it to the end.
		first.findViewById(R.id.btn_top).performClick();
		assertEquals("[도시 탐정, 하늘 정원, 고양이 일기]", java.util.Arrays.toString(rows()));
		first.findViewById(R.id.btn_bottom).performClick();
		assertEquals("[하늘 정원, 고양이 일기, 도시 탐정]", java.util.Arrays.toString(rows()));

		// drag the first row by its handle one row down
		layout();
		// The move handle sits at the right edge, so the drag touches five pixels in from the
		// screen width.
		DisplayMetrics dm = first.getResources().getDisplayMetrics();
		View move = first.findViewById(R.id.moveLayout);
		touch(move, MotionEvent.ACTION_DOWN, dm.widthPixels - 5, rowY(0));
		// Moving 1.6 row heights down carries the first row past the middle of the next row, so it
		// drops one place lower.
		touch(move, MotionEvent.ACTION_MOVE, dm.widthPixels - 5, rowY(0) + app.dpToPx(40) * 1.6f);
		long now = SystemClock.uptimeMillis();
		// Dispatched without idling, so the drop is still pending when the next touch arrives.
		move.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, dm.widthPixels - 5, rowY(0) + app.dpToPx(40) * 1.6f, 0));
		assertEquals("[고양이 일기, 하늘 정원, 도시 탐정]", java.util.Arrays.toString(rows()));
		touch(move, MotionEvent.ACTION_DOWN, 100, rowY(0));	// a touch off the handle while the row drops
		assertEquals(-1, first._pickedRowId);
		// Only three rows exist, so row 5's height lies below the list.
		touch(move, MotionEvent.ACTION_DOWN, dm.widthPixels - 5, rowY(5));	// the handle below the last row picks nothing
		assertEquals(-1, first._pickedRowId);

		// The new separator is inserted at this _favList index, ahead of the entry that sits
		// there.
		app.currentFav = 1;
		first.findViewById(R.id.btn_sep).performClick();
		EditText name = (EditText) shadowOf(dialog()).getView().findViewById(R.id.sp_editText);
		name.setText("완결_모음");
		press(DialogInterface.BUTTON_POSITIVE);
		// The typed '_' is stored as a full-width low line, because '_' ends an entry in the saved
		// string.
		assertEquals("[고양이 일기, 완결＿모음, 하늘 정원, 도시 탐정]", java.util.Arrays.toString(rows()));
		assertEquals("103|0_0|완결＿모음_101|0_105|0_", app.getCurrentFavString());

		first.findViewById(R.id.fv_editButton).performClick();	// done: a tap on the separator renames it
		tap(1);
		name = (EditText) shadowOf(dialog()).getView().findViewById(R.id.sp_editText);
		assertEquals("완결＿모음", name.getText().toString());
		name.setText("연재");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("연재", app._favList.get(1).title);

		first.findViewById(R.id.fv_editButton).performClick();	// permanent sort drops separators
		first.findViewById(R.id.btn_sort).performClick();
		chooseItem(0);
		// Both separators are dropped and the entries are rewritten in title order.
		assertEquals("103|0_105|0_101|0_", app.getCurrentFavString());
	}
}
