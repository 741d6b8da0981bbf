/*
 * Shows one story in a paged reader dialog. onCreate joins the upper-cased title and the content,
 * splits that text into 1000-character pages, and lays out a previous-page list item, a text label
 * and a next-page list item. The two list items call showpage with the current page minus or plus
 * one. showpage fills, caches and displays that page and decides which of the two items stay
 * visible. The action button cycles the label through three text sizes and swaps its icon to
 * match, and tapping the label toggles the back key together with that button's listener;
 * mCurrentPage, totalpage, content, mContentPage and currentsize are the state these handlers
 * share.
 */
package com.braverix.gearfitfunnystories.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;
import com.samsung.android.sdk.cup.ScupListBox;
import com.samsung.android.sdk.cup.ScupWidgetBase;
import com.braverix.gearfitfunnystories.R;
import com.braverix.gearfitfunnystories.model.ModelStory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextActiity extends ScupDialog {

	private final int W_Gear=432;
	private final int H_gear=128;
	
	/**
	 * Indexed by currentsize; the two image arrays below hold the matching action button icon for
	 * the horizontal and vertical layouts at the same index.
	 */
	private final float[] TEXT_SIZE_VALUE={4,5,6};
	private final int[] TEXT_SIZE_IMAGE={R.drawable.small,R.drawable.normal,R.drawable.large};
	private final int[] TEXT_SIZE_IMAGE_V={R.drawable.smallv,R.drawable.normalv,R.drawable.largev};
	private ModelStory mStory;
	
	private final Context mContext;
	int mCurrentPage;
	private ScupListBox mButtonTop;
	private ScupListBox mButtonBottom;
	/**
	 * Per-page text cache, sized to totalpage in onCreate; an entry stays null until showpage
	 * first cuts that page out of content.
	 */
	private String[] mContentPage;
	
	ScupLabel mImage;
	int currentsize;
	String content;
	
	 /* Vertical */
    public static final int ORIENTATION_VERTICAL = 1;

    /* Horizontal */
    public static final int ORIENTATION_HOROZONTAL = 2;
    int totalpage;
	/**
	 * totalpage starts at 2 only until onCreate recounts it from the story length; currentsize 1
	 * starts on the middle text size, 5.
	 */
	public TextActiity(Context context,ModelStory mStory) {
		super(context);
		this.mStory=mStory;
		mContext=context;
		mCurrentPage=0;
		totalpage=2;
		currentsize=1;
		Log.e("Hazard", "Hazard init Text");
	}
	private int getOrientation() {
        return ((getScreenWidth() < 10) ? ORIENTATION_VERTICAL : ORIENTATION_HOROZONTAL);
    }
	int oren;
    @Override
	protected void onCreate() {
		super.onCreate();
		// Stored so the action button handlers reuse the layout chosen at creation when picking
		// icons.
		oren=getOrientation();
		if(getOrientation()==ORIENTATION_VERTICAL){
			setActionButton(TEXT_SIZE_IMAGE_V[currentsize]);
		}else{
			setActionButton(TEXT_SIZE_IMAGE[currentsize]);
		}
		
		setActionButtonClickListener(new ActionButtonClickListener() {
			
			@Override
			public void onClick(ScupDialog arg0) {
				// Cycles 1, 2, 0, 1, so sizes go 5, 6, 4, 5; the modulo keeps the index inside the
				// three-entry arrays.
				currentsize++;
				currentsize=currentsize%3;
				mImage.setTextSize(TEXT_SIZE_VALUE[currentsize]);
				if(oren==ORIENTATION_VERTICAL){
					setActionButton(TEXT_SIZE_IMAGE_V[currentsize]);
				}else{
					setActionButton(TEXT_SIZE_IMAGE[currentsize]);
				}
				update();
			}
		});
		mButtonTop=new ScupListBox(this);
		mButtonTop.setWidth(ScupWidgetBase.FILL_DIALOG);
		mButtonTop.setHeight(ScupWidgetBase.WRAP_CONTENT);
		mButtonTop.setItemMainTextSize(4);
		mButtonTop.setItemSubTextSize(3);
		mButtonTop.addItem(1, "Previous page..");
		mButtonTop.setItemMainText(1,"Previous page...");
		// Shows 1/2 from the constructor default here; showpage(0) below rewrites it once
		// totalpage is known.
		mButtonTop.setItemSubText(1, "Current page: "+(mCurrentPage+1)+"/"+totalpage);
		
		mButtonTop.setItemIcon(1, R.drawable.up);
		mImage=new ScupLabel(this);
		mImage.setWidth(ScupWidgetBase.FILL_DIALOG);
		mImage.setHeight(ScupWidgetBase.WRAP_CONTENT);
		mImage.setAlignment(ScupWidgetBase.ALIGN_CENTER);
		mImage.setTextSize(TEXT_SIZE_VALUE[currentsize]);
		mImage.setSingleLineModeEnabled(false);
		// Any exception while building the text, for instance from a null story or title, falls to
		// the catch below.
		try{
			content=mStory.getTitle().toUpperCase()+"\n";
			content+=mStory.getContent();
			
			// Story is split into pages of 1000 characters
			totalpage=content.length()/1000;
			// Example: 2350 characters give 2350/1000 = 2 full pages plus a remainder of 350, so
			// totalpage becomes 3, while exactly 2000 gives 2; content always holds at least the
			// newline, so totalpage is at least 1.
			if(content.length()%1000>0){
				totalpage++;
			}
			mContentPage=new String[totalpage];
		}catch(Exception e){
			// The error text becomes the story's only page, so showpage shows it as 1/1.
			content="Cannot open story!";
			totalpage=1;
			mContentPage=new String[totalpage];
			mImage.setText("Cannot open story!");
		}
		
		
		mImage.setTapListener(new ScupLabel.TapListener() {
			
			@Override
			public void onSingleTap(ScupLabel arg0, float arg1, float arg2) {
				// Each tap flips the back key; while it is disabled the action button listener is
				// removed, so the size button does nothing until the next tap installs the same
				// size-cycling listener again.
				setBackEnabled(!isBackEnabled());
				if(!isBackEnabled()){
					setActionButtonClickListener(null);
				}else
				setActionButtonClickListener(new ActionButtonClickListener() {
					
					@Override
					public void onClick(ScupDialog arg0) {
						currentsize++;
						currentsize=currentsize%3;
						mImage.setTextSize(TEXT_SIZE_VALUE[currentsize]);
						if(oren==ORIENTATION_VERTICAL){
							setActionButton(TEXT_SIZE_IMAGE_V[currentsize]);
						}else{
							setActionButton(TEXT_SIZE_IMAGE[currentsize]);
						}
						update();
					}
				});
				update();
			}
			
				
		});
		
			mImage.show();
		
		
		
		mButtonBottom=new ScupListBox(this);
		mButtonBottom.setWidth(ScupWidgetBase.FILL_DIALOG);
		mButtonBottom.setHeight(ScupWidgetBase.WRAP_CONTENT);
		mButtonBottom.setItemMainTextSize(4);
		mButtonBottom.setItemSubTextSize(3);
		mButtonBottom.addItem(1, "Next page..");
		mButtonBottom.setItemMainText(1, "Next page...");
		mButtonBottom.setItemSubText(1, "Current page: "+(mCurrentPage+1)+"/"+totalpage);
		mButtonBottom.setItemIcon(1, R.drawable.down);
		
		mButtonTop.setItemClickListener(new ScupListBox.ItemClickListener() {
			
			@Override
			public void onClick(ScupListBox arg0, int arg1, int arg2, boolean arg3) {
				// The top item is hidden on page 0, so this runs only from page 1 onward.
				showpage(mCurrentPage-1);
				
			}
		});
		mButtonBottom.setItemClickListener(new ScupListBox.ItemClickListener() {
			
			@Override
			public void onClick(ScupListBox arg0, int arg1, int arg2, boolean arg3) {
				// Shown only while totalpage > mCurrentPage + 1, so the next page exists.
				showpage(mCurrentPage+1);
			}
		});
		// Fills the first page and sets both sub texts and the item visibility before the dialog
		// is drawn.
		showpage(0);
		setGestureListener(new GestureListener() {
			
			@Override
			public void onSingleTap(ScupDialog dialog, float x, float y) {
				
			}
			
			@Override
			public void onDoubleTap(ScupDialog dialog, float x, float y) {
				
			}
		});
		update();
	}
	private void captureScreen(long time) {
		
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				requestCapture(new CaptureListener() {
					
					@Override
					public void onCapture(ScupDialog arg0, Bitmap bmp) {
						String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GearPicture";
						File dir = new File(file_path);
						  if(!dir.exists())
							  dir.mkdirs();
						File file = new File(dir, System.currentTimeMillis()+".png");
						FileOutputStream fOut;
						try {
							fOut = new FileOutputStream(file);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							  fOut.flush();
							  fOut.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						    }
					
				});
			}
		}, 1000);
		
		
	}
	
	
	/**
	 * Cuts a page on its first visit: page 2 of 2350 characters takes start 2000 and end min(3000,
	 * 2350) = 2350, then stores it in mContentPage so later visits read the cache; an entry that
	 * is blank after trim is cut again.
	 */
	private void showpage(int page){
		String text="";
		if(mContentPage!=null&&mContentPage.length>0&&page<mContentPage.length&&(mContentPage[page]==null||mContentPage[page].trim().length()==0)){
		int start=page*1000;
		int end=Math.min(start+1000, content.length());
		Log.e("Hazard", "Hazard show start: "+start+" - end: "+end);
       text= content.substring(start, end);
       mContentPage[page]=text;
		}else if(mContentPage!=null&&mContentPage.length>0){
			text=mContentPage[page];
		}
		
		
		// Buttons are hidden and a loading text is pushed with update before the real page is
		// shown.
		mButtonBottom.hide();
		mButtonTop.hide();
		mImage.setText("\r\n \r\n Loading...... \r\n");
		update();
		
		
		
		
		// Clamps mCurrentPage into 0..totalpage-1 after the text was already chosen from the
		// requested page.
		mCurrentPage=page;
		Log.e("Hazard", "Hazard show page: "+page);
		if(mCurrentPage>=totalpage){
			mCurrentPage=totalpage-1;
		}
		if(mCurrentPage<0){
			mCurrentPage=0;
		}
		// Uses the requested page, not the clamped one, to hide the previous item on the first
		// page.
		if(page==0){
			mButtonTop.hide();
		}else{
			mButtonTop.show();
		}
		// Next is offered only when a page follows: with 3 pages it shows on pages 0 and 1 and
		// hides on page 2.
		if(totalpage>mCurrentPage+1){
			mButtonBottom.show();
		}else{
			mButtonBottom.hide();
		}
		mImage.setText(text);
		// Both items carry the same one-based counter, e.g. 2/3 on the middle of three pages.
		mButtonTop.setItemSubText(1, "Current page: "+(mCurrentPage+1)+"/"+totalpage);
		mButtonBottom.setItemSubText(1, "Current page: "+(mCurrentPage+1)+"/"+totalpage);
		
		update();
	}
}
