package org.torbevik.jinyong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Lays a book's text out in pages of the screen's size and draws the page shown.
public class BookPageFactory {

	private static final int MARGIN = 15;

	private final int mWidth;
	private final int mHeight;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mBgBitmap;
	private int mFontSize;
	private int mFontSpace;

	// With no book open the text is empty: no lines, and both ends at once.
	private String mText = "";
	// The page shown is the text from mBegin up to mEnd; mLines holds its lines once laid out.
	private int mBegin;
	private int mEnd;
	final List<String> mLines = new ArrayList<String>();
	private boolean mFirstPage;
	private boolean mLastPage;

	public BookPageFactory(int width, int height) {
		mWidth = width;
		mHeight = height;
		mPaint.setColor(Color.rgb(0x20, 0x20, 0x20));
	}

	// Opens the UTF-8 copy that BookDisplay.copyFile made under mybook/, at its start.
	public void openbook(String title) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "mybook/" + title);
		mText = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		mBegin = 0;
		clearText();
	}

	public void setBgBitmap(Bitmap bg) {
		mBgBitmap = bg;
	}

	public int getFontSize() {
		return mFontSize;
	}

	public void setFontSize(int size) {
		mFontSize = size;
		mPaint.setTextSize(size);
		clearText();
	}

	public int getFontSpace() {
		return mFontSpace;
	}

	public void setFontSpace(int space) {
		mFontSpace = space;
		clearText();
	}

	public void clearText() {
		mLines.clear();
	}

	public boolean isfirstPage() {
		return mFirstPage;
	}

	public boolean islastPage() {
		return mLastPage;
	}

	public float getPercent() {
		return mText.isEmpty() ? 0 : mBegin * 100f / mText.length();
	}

	public void setPercent(float percent) {
		mBegin = (int) Math.round(percent * (double) mText.length() / 100);
	}

	public void onDraw(Canvas canvas) {
		if (mBgBitmap != null)
			canvas.drawBitmap(mBgBitmap, null, new Rect(0, 0, mWidth, mHeight), null);
		if (mLines.isEmpty())
			layout();
		int y = MARGIN;
		for (String line : mLines) {
			y += mFontSize;
			canvas.drawText(line, MARGIN, y, mPaint);
			y += mFontSpace;
		}
	}

	public void nextPage() throws IOException {
		if (mLines.isEmpty())
			layout();
		mLastPage = mEnd >= mText.length();
		if (mLastPage)
			return;
		mFirstPage = false;
		mBegin = mEnd;
		layout();
	}

	// The previous page holds the lines that end right before mBegin. Lines are counted from
	// the start of their paragraph, as layout() counts them.
	public void prePage() throws IOException {
		mFirstPage = mBegin <= 0;
		if (mFirstPage)
			return;
		mLastPage = false;
		int lines = linesPerPage();
		List<Integer> starts = new ArrayList<Integer>();
		int end = mBegin;
		while (end > 0 && starts.size() < lines) {
			int start = mText.lastIndexOf('\n', end - 2) + 1;
			List<Integer> paragraph = new ArrayList<Integer>();
			for (int pos = start; pos < end; pos = Math.min(lineEnd(pos), end))
				paragraph.add(pos);
			starts.addAll(0, paragraph);
			end = start;
		}
		mBegin = starts.get(Math.max(0, starts.size() - lines));
		layout();
	}

	private int linesPerPage() {
		return Math.max(1, (mHeight - 2 * MARGIN) / Math.max(1, mFontSize + mFontSpace));
	}

	// Where the line that starts at pos ends: past its paragraph's '\n', or where the next
	// character would pass the page width.
	private int lineEnd(int pos) {
		int newline = mText.indexOf('\n', pos);
		int paragraphEnd = newline < 0 ? mText.length() : newline;
		int n = pos == paragraphEnd ? 0
				: Math.max(1, mPaint.breakText(mText, pos, paragraphEnd, true, mWidth - 2 * MARGIN, null));
		return pos + n < paragraphEnd || newline < 0 ? pos + n : newline + 1;
	}

	private void layout() {
		mLines.clear();
		int lines = linesPerPage();
		int pos = mBegin;
		while (pos < mText.length() && mLines.size() < lines) {
			int end = lineEnd(pos);
			mLines.add(mText.substring(pos, end).replaceAll("[\r\n]", ""));
			pos = end;
		}
		mEnd = pos;
	}
}
