/*
 * Shows a text book full-screen as pages that turn by dragging. Each page is drawn by
 * BookPageFactory into one of two screen-sized bitmaps, which PageWidget uses for the turn
 * animation. On create it copies the book named by the intent out of the assets, opens it, and
 * restores the reading percent and font settings from SharedPreferences; onPause writes them back.
 * A touch-down picks the turn direction, moves the factory back or forward and renders the target
 * page. The options menu opens one of three dialogs; the mType value they share tells onClick
 * whether to step the font size, the line space or the percent by one.
 */
package org.torbevik.jinyong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BookDisplay extends Activity implements View.OnClickListener{
		
		/**
		 * Preference keys: PERCENT goes into a preferences file named after the book title, while
		 * FONT and FONTSPACE go into the file named by SET.
		 */
		private static final String PERCENT = "PERCENT";
		private static final String FONT = "FONT";
		private static final String FONTSPACE = "FONTSPACE";
		private static final String SET = "SET";
		
        private PageWidget mPageWidget;
        private FrameLayout mBodyLayout;
        private int mPageWidth; 
        private int mPageHeight;
        /**
         * Which dialog is open: 1 font size, 2 line space, 3 jump to percent.
         * onOptionsItemSelected sets it before showing the dialog and onClick reads it, so the
         * buttons act on the right value.
         */
        private int mType;
        
        Context mContext; 
        /**
         * These point at the widgets of the most recently built dialog; each showMyDialog call
         * replaces them, so onClick only updates the latest dialog.
         */
        Button mLeftButton;
        Button mRightButton;
        TextView mPrecentTextView;
        ProgressBar mProgressBar;
        
        BookPageFactory mPagefactory;
        
        /**
         * Both bitmaps match the display size: the current one holds the page on screen and the
         * next one the page being turned to. The two canvases draw into them.
         */
        Bitmap mCurPageBitmap, mNextPageBitmap;
        Canvas mCurPageCanvas, mNextPageCanvas;
        
        private String mTitle;
        
        public void onCreate(Bundle savedInstanceState) {
                
                super.onCreate(savedInstanceState);
                // requestWindowFeature has to come before setContentView, so this order is needed.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(    
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,     
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);    
                DisplayMetrics  metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                // The page size is the full display size, so the bitmaps, factory and widget all
                // share one geometry.
                mPageWidth = metric.widthPixels;
                mPageHeight = metric.heightPixels;
                mPageWidget = new PageWidget(this,mPageWidth, mPageHeight);
                setContentView(R.layout.book);       
                mBodyLayout = findViewById(R.id.lib_body);
                mBodyLayout.addView(mPageWidget);
                // ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 screen costs about 8.3 MB per
                // bitmap, two of them here.
                mCurPageBitmap = Bitmap.createBitmap(mPageWidth, mPageHeight, Bitmap.Config.ARGB_8888);
                mNextPageBitmap = Bitmap.createBitmap(mPageWidth, mPageHeight, Bitmap.Config.ARGB_8888);
    
                mCurPageCanvas = new Canvas(mCurPageBitmap);
                mNextPageCanvas = new Canvas(mNextPageBitmap);
                mPagefactory = new BookPageFactory(mPageWidth, mPageHeight);
                mPagefactory.setBgBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.bg));
                
                mContext  = getApplicationContext();
                SharedPreferences set = mContext.getSharedPreferences(SET, Context.MODE_PRIVATE);

                // When nothing is saved yet, font size 45 and space 20 are used.
                int fontsize = set.getInt(FONT, 45);
                mPagefactory.setFontSize(fontsize);

                int fontspace = set.getInt(FONTSPACE, 20);
                mPagefactory.setFontSpace(fontspace);

                mPagefactory.onDraw(mCurPageCanvas);
                
                // The title extra serves as the asset name, the file name under /mybook/ and the
                // name of the preferences file for the reading position.
                mTitle = getIntent().getStringExtra("title");
                try {
                        // copyFile catches its own exceptions, so only an IOException from
                        // openbook reaches the toast below.
                        copyFile(mTitle);
                        mPagefactory.openbook(mTitle);
                        SharedPreferences sp = mContext.getSharedPreferences(mTitle, Context.MODE_PRIVATE);
                        float per = sp.getFloat(PERCENT, 0);
                        // 0 is also the default, so a saved 0 and no saved value both leave the
                        // factory's position untouched.
                        if (per!=0)
                        	mPagefactory.setPercent(per);
                        
                        mPagefactory.onDraw(mCurPageCanvas);
                    } catch (IOException e1) {
                        Toast.makeText(this, "书籍打开错误", Toast.LENGTH_SHORT).show();
                }
                
                // Passing the same bitmap twice shows the current page still, with no turn in
                // progress.
                mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);

                mPageWidget.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent e) {
                                if (v == mPageWidget) {
                                    // Setup happens only on ACTION_DOWN; move and up events go
                                    // straight to doTouchEvent below.
                                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                                        // Stops any running turn before a new one starts, so the
                                        // two bitmaps are not swapped mid-animation.
                                        mPageWidget.abortAnimation();
                                        mPageWidget.calcCornerXY(e.getX(), e.getY());
 
                                        // The current page is drawn again before the factory
                                        // moves, so the current bitmap still shows the page being
                                        // left.
                                        mPagefactory.onDraw(mCurPageCanvas);
                                        if (mPageWidget.DragToRight()) {
                                        	try {
												// An IOException here is only printed; the code goes
												// on to the boundary check and drawing.
												mPagefactory.prePage();
											} catch (IOException e1) {
												e1.printStackTrace();
											}
                                             
                                             // Returning false at the first page (or the last one
                                             // in the other branch) skips the turn animation for
                                             // this gesture.
                                             if (mPagefactory.isfirstPage()) return false;
                                             mPagefactory.onDraw(mNextPageCanvas);
                                        } else {
                                        	
                                        	try {
												mPagefactory.nextPage();
											} catch (IOException e1) {
												e1.printStackTrace();
											}
                                             
                                             if (mPagefactory.islastPage()) return false;
                                             mPagefactory.onDraw(mNextPageCanvas);
                                        }
                                        // From here the widget animates from the current bitmap to
                                        // the freshly drawn next bitmap.
                                        mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                                    }
                                    return mPageWidget.doTouchEvent(e);
                            }
                                return false;
                    }


                });
        }

        @Override
	public void onPause() {
		super.onPause();

		// The position is stored per book title, while the font settings below go to the common
		// SET file and apply to every book. apply() writes in the background.
		SharedPreferences sp = mContext.getSharedPreferences(mTitle, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		float per = mPagefactory.getPercent();
		editor.putFloat(PERCENT, per);
		editor.apply();
		
		SharedPreferences set = mContext.getSharedPreferences(SET, Context.MODE_PRIVATE);

		editor = set.edit();
		int fontSize = mPagefactory.getFontSize();

		int fontspace = mPagefactory.getFontSpace();
		editor.putInt(FONT, fontSize);
		editor.putInt(FONTSPACE, fontspace);
		editor.apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.book_opention, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 super.onOptionsItemSelected(item);
		 boolean ret = true;
		 // mType is set before the dialog is shown, because the dialog's buttons report to
		 // onClick, which branches on it.
		 switch(item.getItemId()) {
		 case R.id.menu_ziti:
			 mType = 1;
			 showMyDialog(1).show();
			 break;
		 case R.id.menu_line_space:
			 mType = 2;
			 showMyDialog(2).show();
			 break;
		 case R.id.menu_jump:
			 mType = 3;
			 showMyDialog(3).show();
			 break;
		 // Unknown items return false, leaving them to the system.
		 default:
			 ret = false;
		 }
		return ret;
	}
	 
	/**
	 * Builds a new dialog on every call. All three cases inflate the same layout and differ only
	 * in title and starting value; any other id returns null.
	 */
	protected Dialog showMyDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog dialog = null;
		
		switch(id) {
		case 1:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);

			LayoutInflater inflater1 = (LayoutInflater)BookDisplay.this.getSystemService(LAYOUT_INFLATER_SERVICE);
	        View importPanel1 = inflater1.inflate(R.layout.dialog, null);
	        mLeftButton = importPanel1.findViewById(R.id.left);
	        mRightButton = importPanel1.findViewById(R.id.right);
	        mPrecentTextView = importPanel1.findViewById(R.id.progress_percent_view);
	        mProgressBar = importPanel1.findViewById(R.id.progressBar);
	        // A maximum of 100 matches the upper limit onClick enforces, so the bar tracks font
	        // size, line space or percent directly.
	        mProgressBar.setMax(100);
	        int fontSize = mPagefactory.getFontSize();
	        mPrecentTextView.setText(String.valueOf(fontSize));
	        mProgressBar.setProgress(fontSize);
	        mLeftButton.setOnClickListener(this);
	        mRightButton.setOnClickListener(this);
	        
	        builder.setTitle(R.string.ziti);
	        builder.setView(importPanel1);
	        builder.setCancelable(true);
	        // OK only dismisses the dialog; every change was already applied live in onClick, and
	        // cancelling does not undo it.
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int i) {
	                	dialog.dismiss();
	                }
	        });

	        dialog = builder.create();
			return dialog;
			
		case 2:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);

			LayoutInflater inflater2 = (LayoutInflater)BookDisplay.this.getSystemService(LAYOUT_INFLATER_SERVICE);
	        View importPanel2 = inflater2.inflate(R.layout.dialog, null);
	        mLeftButton = importPanel2.findViewById(R.id.left);
	        mRightButton = importPanel2.findViewById(R.id.right);
	        mPrecentTextView = importPanel2.findViewById(R.id.progress_percent_view);
	        mProgressBar = importPanel2.findViewById(R.id.progressBar);
	        mProgressBar.setMax(100);
	        int fontspace = mPagefactory.getFontSpace();
	        mPrecentTextView.setText(String.valueOf(fontspace));
	        mProgressBar.setProgress(fontspace);
	        mLeftButton.setOnClickListener(this);
	        mRightButton.setOnClickListener(this);
	        
	        builder.setTitle(R.string.line_space);
	        builder.setView(importPanel2);
	        builder.setCancelable(true);
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int i) {
	                	dialog.dismiss();
	                }
	        });

	        dialog = builder.create();
			return dialog;

		case 3:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);

			LayoutInflater inflater3 = (LayoutInflater)BookDisplay.this.getSystemService(LAYOUT_INFLATER_SERVICE);
	        View importPanel3 = inflater3.inflate(R.layout.dialog, null);
	        mLeftButton = importPanel3.findViewById(R.id.left);
	        mRightButton = importPanel3.findViewById(R.id.right);
	        mPrecentTextView = importPanel3.findViewById(R.id.progress_percent_view);
	        mProgressBar = importPanel3.findViewById(R.id.progressBar);
	        mProgressBar.setMax(100);
	        // The label shows the fraction but the bar gets the truncated value: 37.6 shows
	        // "37.6%" with the bar at 37.
	        float per = mPagefactory.getPercent();
	        mPrecentTextView.setText(String.valueOf(per)+"%");
	        mProgressBar.setProgress((int) per);
	        mLeftButton.setOnClickListener(this);
	        mRightButton.setOnClickListener(this);
	        
	        builder.setTitle(R.string.jump);
	        builder.setView(importPanel3);
	        builder.setCancelable(true);
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int i) {
	                	dialog.dismiss();
	                }
	        });

	        dialog = builder.create();
			return dialog;
		default:
				break;
		}
		
		return null;
	}

	// Copies the book asset to external storage unless a copy already exists there.
	private void copyFile(String filename) {

				// Asset streams are closed in the finally block on every path.
				AssetManager assetManager = this.getAssets();
		
				String newFileName = null;
				InputStream in = null;
				OutputStream out = null;
		
				try {
					Log.i("test", "copyFile() "+filename);
		
					in = assetManager.open(filename);
		
					
					// mkdir creates only the last directory level.
					File  dir = new File(Environment.getExternalStorageDirectory()+"/mybook/");
					if(!dir.exists()) {
						dir.mkdir();
					}
					
					newFileName = Environment.getExternalStorageDirectory()+"/mybook/"+filename;
					File     outFile       = new File(newFileName);
					// An existing copy is used as is, without comparing it to the asset; this
					// return still runs the finally block.
					if(outFile.exists()) 
						return;
					
					outFile.createNewFile();
					
					out = new FileOutputStream(newFileName);
		
					// Copies in 1 KiB chunks; read returns -1 at the end of the asset, and only
					// the bytes actually read are written.
					byte[] buffer = new byte[1024];
					int read;
					while((read = in.read(buffer)) != -1){
						  out.write(buffer, 0, read);
					}
		
					in.close();
		
					out.flush();
					out.close();
					
				} catch (Exception e) {
		
					// Errors are only logged; the caller goes on and relies on openbook to fail if
					// the file is missing.
					Log.e("tag", "Exception in copyFile() of "+newFileName);
					Log.e("tag", "Exception in copyFile() "+e.toString());
		
				} // catch
				finally {
					// Closes what the early return or an exception left open; a second close is harmless.
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException e) {
						Log.e("tag", "Exception in copyFile() "+e.toString());
					}
				}
			} // copyFile()
		

	@Override
	public void onClick(View v) {
		// Left steps the chosen value down by one and right steps it up by one, with mType
		// choosing which value.
		if (v.getId() == R.id.left) {
			switch (mType) {
			case 1:
				int fontSize = mPagefactory.getFontSize();
				// Only values above 0 step down, so font size and space stop at 0.
				if (fontSize > 0) {
					mPrecentTextView.setText(String.valueOf(fontSize-1));
					mProgressBar.setProgress(fontSize-1);
					mPagefactory.setFontSize(fontSize-1);
					mPagefactory.onDraw(mCurPageCanvas);
					// After the redraw, invalidating and setting both bitmaps to the current one
					// shows the new layout at once, with no turn.
					mPageWidget.postInvalidate();
				    mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);	
				}
				break;
			case 2:
				int fontSpace = mPagefactory.getFontSpace();
				if (fontSpace > 0) {
					mPrecentTextView.setText(String.valueOf(fontSpace-1));
					mProgressBar.setProgress(fontSpace-1);
					mPagefactory.setFontSpace(fontSpace-1);
					mPagefactory.onDraw(mCurPageCanvas);
					mPageWidget.postInvalidate();
				    mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);	
				}
				break;
			case 3:
				float per = mPagefactory.getPercent();
				// Casting truncates toward zero, so 0.5 gives (int)(-0.5) = 0 and the percent
				// stays at 0.
				if (per >0) {
					mPrecentTextView.setText(String.valueOf((int)(per-1))+"%");
					mProgressBar.setProgress((int) (per-1));
					// The label and the factory both get the truncated int: 37.6 becomes 36.
					mPagefactory.setPercent((int)(per-1));
					// A percent jump clears the factory's text before redrawing, which the font
					// steps do not do.
					mPagefactory.clearText();
					mPagefactory.onDraw(mCurPageCanvas);
					mPageWidget.postInvalidate();
				    mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);	
				}
				break;
			default:
				break;
			}
		}
		else if(v.getId() == R.id.right) {
			
			switch (mType) {
			case 1:
				int fontSize = mPagefactory.getFontSize();
				// Only values below 100 step up, so 100 is the ceiling and matches the bar's
				// maximum.
				if (fontSize < 100) {
					mPrecentTextView.setText(String.valueOf(fontSize+1));
					mProgressBar.setProgress(fontSize+1);
					mPagefactory.setFontSize(fontSize+1);
					mPagefactory.onDraw(mCurPageCanvas);
					mPageWidget.postInvalidate();
				    mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);	
				}
				break;
				
			case 2: 
				int fontSpace = mPagefactory.getFontSpace();
				if (fontSpace < 100) {
					mPrecentTextView.setText(String.valueOf(fontSpace+1));
					mProgressBar.setProgress(fontSpace+1);
					mPagefactory.setFontSpace(fontSpace+1);
					mPagefactory.onDraw(mCurPageCanvas);
					mPageWidget.postInvalidate();
				    mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);	
				}
				break;
			case 3:
				float per = mPagefactory.getPercent();
				// 99.5 passes the check and becomes (int)100.5 = 100, so the result never goes
				// above 100.
				if (per < 100) {
					
					mPrecentTextView.setText(String.valueOf((int)(per+1))+"%");
					mProgressBar.setProgress((int)(per+1));
					// The label and the factory both get the truncated int: 37.6 becomes 38.
					mPagefactory.setPercent((int)(per+1));
					mPagefactory.clearText();
					mPagefactory.onDraw(mCurPageCanvas);
					mPageWidget.postInvalidate();
				    mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);	
				}
				break;
			default:
				break;
			}			
		}
	}
}
