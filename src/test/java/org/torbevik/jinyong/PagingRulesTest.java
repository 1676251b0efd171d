/*
 * Checks BookPageFactory and PageWidget directly on a 320 by 470 page with real font measurement.
 * One test pages a generated book both ways and after font changes; the other checks which corner
 * a touch picks and what is drawn before and after a turn.
 */
package org.torbevik.jinyong;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The rules that paging and turning rest on, measured with real fonts.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagingRulesTest {

	private final Canvas mCanvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

	/**
	 * Drawing lays out an empty page, and the copy is needed because each layout refills the same
	 * list.
	 */
	private List<String> page(BookPageFactory factory) {
		factory.onDraw(mCanvas);
		return new ArrayList<String>(factory.mLines);
	}

	private static BookPageFactory open(String text, int size) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "mybook");
		dir.mkdirs();
		Files.write(new File(dir, "t.txt").toPath(), text.getBytes(UTF_8));
		BookPageFactory factory = new BookPageFactory(320, 470);
		factory.setFontSize(size);
		factory.setFontSpace(size / 2);
		factory.openbook("t.txt");
		return factory;
	}

	@Test
	public void factoryPagesTheTextOnceEachWayAndKeepsItsPlace() throws IOException {
		// Each paragraph ends "\r\n\n", so layout gives it an empty line after it and strips the
		// '\r' and '\n'.
		StringBuilder book = new StringBuilder();
		for (int i = 0; i < 30; i++)
			book.append("第").append(i).append("段，山高水长，风清月白。\r\n\n");
		String text = book.toString();
		BookPageFactory factory = open(text, 40);
		factory.prePage();
		assertTrue(factory.isfirstPage());

		List<List<String>> pages = new ArrayList<List<String>>();
		pages.add(page(factory));
		for (factory.nextPage(); !factory.islastPage(); factory.nextPage())
			pages.add(page(factory));
		StringBuilder shown = new StringBuilder();
		for (List<String> lines : pages)
			shown.append(String.join("", lines));
		// The joined pages must equal the text without line breaks, so no character is lost or
		// repeated between pages.
		assertEquals(text.replaceAll("[\r\n]", ""), shown.toString());
		float end = factory.getPercent();
		factory.nextPage();
		assertEquals(end, factory.getPercent(), 0);

		// prePage lays lines out from paragraph starts as layout() does, so each earlier page must
		// come back line for line.
		for (int i = pages.size() - 2; i >= 0; i--) {
			factory.prePage();
			assertFalse(factory.isfirstPage() || factory.islastPage());
			assertEquals(pages.get(i), page(factory));
		}
		factory.prePage();
		assertTrue(factory.isfirstPage());

		factory.nextPage();
		float percent = factory.getPercent();
		BookPageFactory reopened = open(text, 40);
		// setPercent rounds percent times length back to the same offset, so the second page comes
		// back.
		reopened.setPercent(percent);
		assertEquals(pages.get(1), page(reopened));
		assertEquals(percent, reopened.getPercent(), 0);

		factory.setFontSize(20);
		List<String> smaller = page(factory);
		assertEquals(percent, factory.getPercent(), 0);
		assertTrue(smaller.size() > pages.get(1).size());
		// With size and spacing 0, the max(1, ...) guards in linesPerPage and lineEnd still give a
		// non-empty page.
		factory.setFontSize(0);
		factory.setFontSpace(0);
		assertFalse(page(factory).isEmpty());
	}

	private static Bitmap drawn(PageWidget widget) {
		Bitmap shown = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		widget.draw(new Canvas(shown));
		return shown;
	}

	@Test
	public void widgetFoldsTheNearestCornerAndCompletesTheTurn() {
		PageWidget widget = new PageWidget(RuntimeEnvironment.getApplication(), 320, 470);
		// x 10 is left of the middle, 160, so the corner x is 0, while x 310 picks 320.
		widget.calcCornerXY(10, 10);
		assertTrue(widget.DragToRight());
		widget.calcCornerXY(10, 460);
		assertTrue(widget.DragToRight());
		widget.calcCornerXY(310, 10);
		assertFalse(widget.DragToRight());
		widget.calcCornerXY(310, 460);
		assertFalse(widget.DragToRight());

		Bitmap cur = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		cur.eraseColor(Color.RED);
		Bitmap next = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		next.eraseColor(Color.BLUE);
		widget.setBitmaps(cur, next);
		// With corner (320, 470) kept from the last call, the press at (250, 350) folds along the
		// line between them, so the corner shows the next page and the far corner shows the
		// current one.
		widget.doTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 350, 0));
		assertEquals(Color.BLUE, drawn(widget).getPixel(319, 469));
		assertEquals(Color.RED, drawn(widget).getPixel(5, 5));

		// Release sends the touch to (-320, 470), and when the turn finishes endTurn makes the
		// next bitmap current.
		widget.doTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 350, 0));
		SystemClock.sleep(1000);
		widget.computeScroll();
		assertEquals(Color.BLUE, drawn(widget).getPixel(5, 5));
	}
}
