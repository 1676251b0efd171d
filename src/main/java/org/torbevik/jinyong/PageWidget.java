package org.torbevik.jinyong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

// Shows the current page and turns it: the page folds back from a corner along the line halfway
// between that corner and the finger, and the page beneath shows on the corner's side.
public class PageWidget extends View {

	private static final int TURN_MILLIS = 600;

	private final int mWidth;
	private final int mHeight;
	private final Scroller mScroller;
	private final PointF mTouch = new PointF();
	private final Path mCornerSide = new Path();
	private final Matrix mFold = new Matrix();
	private final Paint mFlapPaint = new Paint();
	private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private int mCornerX;
	private int mCornerY;
	private boolean mTurning;

	public PageWidget(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
		mScroller = new Scroller(context);
		mFlapPaint.setColor(Color.rgb(0xD8, 0xCF, 0xB8));
		mEdgePaint.setColor(Color.argb(0x60, 0, 0, 0));
		mEdgePaint.setStrokeWidth(6);
	}

	public void setBitmaps(Bitmap cur, Bitmap next) {
		mCurPageBitmap = cur;
		mNextPageBitmap = next;
	}

	// The corner that the turn lifts: the one nearest the touch.
	public void calcCornerXY(float x, float y) {
		mCornerX = x <= mWidth / 2 ? 0 : mWidth;
		mCornerY = y <= mHeight / 2 ? 0 : mHeight;
	}

	// A turn from a left corner goes back a page.
	public boolean DragToRight() {
		return mCornerX == 0;
	}

	public boolean doTouchEvent(MotionEvent e) {
		mTurning = true;
		mTouch.set(e.getX(), e.getY());
		if (e.getAction() == MotionEvent.ACTION_UP) {
			// The finger's point travels to the corner's mirror beyond the far edge, where the
			// fold line reaches that edge and the page beneath shows whole.
			int toX = mCornerX == 0 ? 2 * mWidth : -mWidth;
			mScroller.startScroll((int) mTouch.x, (int) mTouch.y, toX - (int) mTouch.x,
					mCornerY - (int) mTouch.y, TURN_MILLIS);
		}
		invalidate();
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mTouch.set(mScroller.getCurrX(), mScroller.getCurrY());
			if (mScroller.isFinished())
				endTurn();
			postInvalidate();
		}
	}

	public void abortAnimation() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			endTurn();
		}
	}

	private void endTurn() {
		mTurning = false;
		mCurPageBitmap = mNextPageBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null)
			return;
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		float nx = mCornerX - mTouch.x;
		float ny = mCornerY - mTouch.y;
		float length = (float) Math.hypot(nx, ny);
		if (!mTurning || length < 1)
			return;
		// n is the unit normal of the fold line, pointing to the corner; m is the line's middle.
		nx /= length;
		ny /= length;
		float mx = (mCornerX + mTouch.x) / 2;
		float my = (mCornerY + mTouch.y) / 2;
		float far = 2 * (mWidth + mHeight);
		mCornerSide.reset();
		mCornerSide.moveTo(mx - ny * far, my + nx * far);
		mCornerSide.lineTo(mx + ny * far, my - nx * far);
		mCornerSide.lineTo(mx + ny * far + nx * far, my - nx * far + ny * far);
		mCornerSide.lineTo(mx - ny * far + nx * far, my + nx * far + ny * far);
		mCornerSide.close();

		canvas.save();
		canvas.clipPath(mCornerSide);
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		canvas.restore();

		// The lifted part of the page lies folded over the line: its mirror image in that line.
		float d = 2 * (mx * nx + my * ny);
		mFold.setValues(new float[] {
				1 - 2 * nx * nx, -2 * nx * ny, d * nx,
				-2 * nx * ny, 1 - 2 * ny * ny, d * ny,
				0, 0, 1 });
		canvas.save();
		canvas.concat(mFold);
		canvas.clipPath(mCornerSide);
		canvas.drawRect(0, 0, mWidth, mHeight, mFlapPaint);
		canvas.restore();
		canvas.drawLine(mx - ny * far, my + nx * far, mx + ny * far, my - nx * far, mEdgePaint);
	}
}
