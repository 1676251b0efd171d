/*
 * Runs the app's activities through Robolectric with native graphics and checks what each job
 * leaves in BookDisplay's fields, its page bitmap and its page factory. The tests get activities
 * from open() or buildActivity and drive them by menu items, button clicks and touch events sent
 * through touch(). The shelf test expects tongdeng.txt to be the only .txt asset.
 */
package org.torbevik.jinyong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.function.ToIntFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// The reader's jobs, each run from the activity that the app starts.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookJobsTest {

	private static final String BOOK = "tongdeng.txt";

	/**
	 * Sends the same "title" extra that BookShelf sends, and setup() takes the activity through
	 * create, start and resume.
	 */
	private static ActivityController<BookDisplay> open(String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDisplay.class);
		return Robolectric.buildActivity(BookDisplay.class, intent.putExtra("title", title)).setup();
	}

	/**
	 * Both event times are 0, and dispatching through the view lets the view's own listener decide
	 * the returned value.
	 */
	private static boolean touch(View view, int action, float x, float y) {
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void shelfListsTheBookAndATapOpensIt() {
		BookShelf shelf = Robolectric.buildActivity(BookShelf.class).setup().get();
		assertEquals(1, shelf.getListAdapter().getCount());
		assertEquals(BOOK, shelf.getListAdapter().getItem(0));
		// Robolectric records the started intent instead of launching it, so the next started
		// activity can be read back.
		shelf.getListView().performItemClick(null, 0, 0);
		Intent started = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookDisplay.class.getName(), started.getComponent().getClassName());
		assertEquals(BOOK, started.getStringExtra("title"));
	}

	@Test
	public void bookOpensOnItsFirstPageAndAnUnknownOneShowsTheToast() {
		BookDisplay display = open(BOOK).get();
		// Opening must leave the book's copy under mybook/ on external storage, where
		// BookPageFactory reads it.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "mybook/" + BOOK).exists());
		assertTrue(display.mPagefactory.mLines.get(0).startsWith("　　小镇"));
		Bitmap page = display.mCurPageBitmap;
		// The bottom-right pixel must be exactly this colour, and row 50 must hold a pixel with
		// red below 0x80, so something dark was drawn.
		assertEquals(Color.rgb(0xF4, 0xEC, 0xD8), page.getPixel(page.getWidth() - 1, page.getHeight() - 1));
		int dark = 0;
		for (int x = 0; x < page.getWidth(); x++)
			dark += Color.red(page.getPixel(x, 50)) < 0x80 ? 1 : 0;
		assertTrue(dark > 0);

		// A title with no asset behind it must show this toast while the activity stays open.
		BookDisplay unknown = open("none.txt").get();
		assertEquals("书籍打开错误", ShadowToast.getTextOfLatestToast());
		assertFalse(unknown.isFinishing());
	}

	/**
	 * Opens a dialog and checks that the shown number matches the factory value. One right click
	 * must add one and redraw the page, e.g. 20 to 21, and two left clicks must then end one below
	 * the start, 19.
	 */
	private static void checkDialog(int menuItem, ToIntFunction<BookPageFactory> value) {
		BookDisplay display = open(BOOK).get();
		shadowOf(display).clickMenuItem(menuItem);
		int start = value.applyAsInt(display.mPagefactory);
		assertEquals(String.valueOf(start), display.mPrecentTextView.getText().toString());
		// The copy holds the pixels from before the click, even if the same bitmap is redrawn in
		// place.
		Bitmap before = display.mCurPageBitmap.copy(Bitmap.Config.ARGB_8888, false);
		display.mRightButton.performClick();
		assertEquals(start + 1, value.applyAsInt(display.mPagefactory));
		assertEquals(String.valueOf(start + 1), display.mPrecentTextView.getText().toString());
		assertFalse(before.sameAs(display.mCurPageBitmap));
		display.mLeftButton.performClick();
		display.mLeftButton.performClick();
		assertEquals(start - 1, value.applyAsInt(display.mPagefactory));
	}

	@Test
	public void fontSizeDialogChangesTheSize() {
		checkDialog(R.id.menu_ziti, BookPageFactory::getFontSize);
	}

	@Test
	public void lineSpaceDialogChangesTheSpacing() {
		checkDialog(R.id.menu_line_space, BookPageFactory::getFontSpace);
	}

	@Test
	public void dialogsKeepValuesWithin0To100() {
		// Stores both settings at their limits before opening, so a step past either end must
		// leave the value as it was.
		RuntimeEnvironment.getApplication().getSharedPreferences("SET", 0).edit()
				.putInt("FONT", 100).putInt("FONTSPACE", 0).commit();
		BookDisplay display = open(BOOK).get();
		shadowOf(display).clickMenuItem(R.id.menu_ziti);
		display.mRightButton.performClick();
		assertEquals(100, display.mPagefactory.getFontSize());
		shadowOf(display).clickMenuItem(R.id.menu_line_space);
		display.mLeftButton.performClick();
		assertEquals(0, display.mPagefactory.getFontSpace());
	}

	@Test
	public void jumpDialogMovesByOnePercent() {
		BookDisplay display = open(BOOK).get();
		shadowOf(display).clickMenuItem(R.id.menu_jump);
		assertEquals("0.0%", display.mPrecentTextView.getText().toString());
		String firstLine = display.mPagefactory.mLines.get(0);
		display.mRightButton.performClick();
		assertEquals("1%", display.mPrecentTextView.getText().toString());
		assertEquals(1, display.mPagefactory.getPercent(), 0.2);
		assertNotEquals(firstLine, display.mPagefactory.mLines.get(0));
	}

	@Test
	public void touchTurnsForwardAndBack() {
		BookDisplay display = open(BOOK).get();
		BookPageFactory factory = display.mPagefactory;
		View widget = ((FrameLayout) display.findViewById(R.id.lib_body)).getChildAt(0);
		// On the first page a press at the left edge is refused and the place stays 0.
		assertFalse(touch(widget, MotionEvent.ACTION_DOWN, 20, 200));
		assertEquals(0, factory.getPercent(), 0);

		assertTrue(touch(widget, MotionEvent.ACTION_DOWN, 300, 400));
		touch(widget, MotionEvent.ACTION_MOVE, 100, 300);
		touch(widget, MotionEvent.ACTION_UP, 100, 300);
		// The sleep outlasts PageWidget's 600 ms turn, so computeScroll finishes the turn and the
		// factory must have moved on.
		SystemClock.sleep(1000);
		widget.computeScroll();
		assertTrue(factory.getPercent() > 0);

		// The same left press now succeeds and turns straight back to 0.
		assertTrue(touch(widget, MotionEvent.ACTION_DOWN, 20, 200));
		assertEquals(0, factory.getPercent(), 0);
	}

	@Test
	public void placeAndFontSizeComeBack() throws IOException {
		ActivityController<BookDisplay> first = open(BOOK);
		BookPageFactory factory = first.get().mPagefactory;
		factory.nextPage();
		factory.nextPage();
		factory.setFontSize(40);
		float percent = factory.getPercent();
		// The percent and font size must outlive this activity's pause, stop and destroy.
		first.pause().stop().destroy();

		BookPageFactory again = open(BOOK).get().mPagefactory;
		assertEquals(percent, again.getPercent(), 0);
		assertEquals(40, again.getFontSize());
	}
}
