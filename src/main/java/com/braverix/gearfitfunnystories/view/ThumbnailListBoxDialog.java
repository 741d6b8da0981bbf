/*
 * Shows a story filter dialog listing an entry for all stories and one per letter group that has
 * stories, each as a 60x60 icon. onCreate picks a plain list box for vertical screens or a
 * thumbnail strip for horizontal ones, and both give each item the id of its picture index. A
 * click on the filter already stored in the Controller just closes the dialog. Any other click
 * stores the new id, opens a GearActivity with all stories or with that letter's list, and
 * finishes both the parent and this dialog.
 */
package com.braverix.gearfitfunnystories.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupListBox;
import com.samsung.android.sdk.cup.ScupThumbnailListBox;
import com.samsung.android.sdk.cup.ScupWidgetBase;
import com.braverix.gearfitfunnystories.R;
import com.braverix.gearfitfunnystories.control.Controller;
import com.braverix.gearfitfunnystories.model.ModelStory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ThumbnailListBoxDialog extends ScupDialog {

	 /* Vertical */
    public static final int ORIENTATION_VERTICAL = 1;

    /* Horizontal */
    public static final int ORIENTATION_HOROZONTAL = 2;
	private ScupListBox mListBox;
	
	private final Context mContext;
	/**
	 * Item ids are indexes into this array: 0 is all stories, 1 and 2 are never listed, and 3
	 * onward map to mListAppLetter[id - 3], so that array needs at least 27 lists.
	 */
	int[] picture={R.drawable.all,R.drawable.locked,R.drawable.unlocked,R.drawable.a,R.drawable.b,R.drawable.c,R.drawable.d,R.drawable.e,R.drawable.f,R.drawable.g,R.drawable.h,R.drawable.i,R.drawable.j,R.drawable.k,R.drawable.l,R.drawable.m,R.drawable.n,R.drawable.o,R.drawable.p,R.drawable.q,R.drawable.r,R.drawable.s,R.drawable.t,R.drawable.u,R.drawable.v,R.drawable.w,R.drawable.x,R.drawable.y,R.drawable.z,R.drawable.other};
	Controller mControl;
	int[] count;
	private final ArrayList<ModelStory>[] mListAppLetter;
	int mode;
	GearActivity mParrent;
	private ScupThumbnailListBox mThumbnailListBox;
	private int getOrientation() {
        return ((getScreenWidth() < 10) ? ORIENTATION_VERTICAL : ORIENTATION_HOROZONTAL);
    }
	public ThumbnailListBoxDialog(Context context,GearActivity parrent) {
		super(context);
		mContext=context;
		mControl=Controller.getInstance(context);
		
		// Read once here; both init methods and both click handlers index this same array.
		mListAppLetter = mControl.getListAppLetter();
		mParrent=parrent;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		setTitle("Search story by letter");
		if (getOrientation() == ORIENTATION_VERTICAL) {
			initVertical();
	     } else {
			initHorizontal();
		}
	}
	private void initVertical() {
		mListBox=new ScupListBox(this);
		// Passed as the width to resizeBitmap; the height is also 60, so icons come out square.
		int sizeimg=60;
		for (int i = 0; i < picture.length; i++) {
			// Items 1 and 2 are skipped, letters without stories are hidden
			if(i==1||i==2){
				continue;
			}
			if(i>2&&mListAppLetter[i-3].size()==0){
				continue;
			}
			
			// A resource that fails to decode still gets an item, with the launcher icon in its
			// place.
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), picture[i]);
			if (bitmap != null) {
				Bitmap bimap2=resizeBitmap(bitmap, sizeimg, 60);
				// Empty main text: the icon alone identifies the item, and the id stays the
				// picture index for the click handler.
				mListBox.addItem(i, "");
				mListBox.setItemIcon(i, bimap2);
			} else {
				mListBox.addItem(i, "");
				mListBox.setItemIcon(i, R.drawable.ic_launcher);
			}
			
			
			
		}
		mListBox.setItemClickListener(new ScupListBox.ItemClickListener() {
			
			@Override
			public void onClick(ScupListBox arg0, int id, int arg2, boolean arg3) {
				// Tapping the filter already in effect closes the dialog without opening a new
				// list.
				if(id==mControl.getStatussearch()){
					finish();
					return;
				}
				mControl.setStatussearch(id);
				// Id 0 loads every story, while ids 3 and above load one letter's list; the parent
				// is finished either way, so the new GearActivity takes its place.
				if(id==0){
					new GearActivity(mContext, mControl.getStories());
				}
				if(id>2){
					new GearActivity(mContext, mListAppLetter[id-3]);
				}
				mParrent.finish();
				finish();
				
			}
		});
		mListBox.setWidth(ScupWidgetBase.FILL_DIALOG);
		mListBox.setHeight(ScupWidgetBase.WRAP_CONTENT);
		mListBox.setItemMainTextSize(1);
		mListBox.show();
	}
	
	private void initHorizontal() {
		int sizeimg=60;
		mThumbnailListBox = new ScupThumbnailListBox(this);
        setWidgetAlignment(WIDGET_ALIGN_VERTICAL_CENTER);
        mThumbnailListBox.setHeight(ScupWidgetBase.WRAP_CONTENT);
        mThumbnailListBox.setWidth(ScupWidgetBase.FILL_DIALOG);
        mThumbnailListBox.setBackgroundColor(0x00000000);
        
		for (int i = 0; i < picture.length; i++) {
			// Items 1 and 2 are skipped, letters without stories are hidden
			if(i==1||i==2){
				continue;
			}
			if(i>2&&mListAppLetter[i-3].size()==0){
				continue;
			}
			
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), picture[i]);
			if (bitmap != null) {
				Bitmap bimap2=resizeBitmap(bitmap, sizeimg, 60);
				mThumbnailListBox.addItem(i,bimap2);
			} else {
				mThumbnailListBox.addItem(i,R.drawable.ic_launcher);
			}
		}
		
		
		mThumbnailListBox.setFocusBorderColor(0xffffffff);
		// Focuses the item of the stored filter; if setFocusItem throws, focus falls back to item
		// 0, the all-stories entry.
		try {
		   mThumbnailListBox.setFocusItem(mControl.getStatussearch());
        } catch (Exception e) {
        	mThumbnailListBox.setFocusItem(0);
        }
        // Same rules as the vertical list's click handler: same filter closes, a new one is stored
        // and opened.
        mThumbnailListBox.setClickListener(new ScupThumbnailListBox.ClickListener() {

			@Override
			public void onClick(ScupThumbnailListBox arg0, int id) {
				if(id==mControl.getStatussearch()){
					finish();
					return;
				}
				mControl.setStatussearch(id);
				if(id==0){
					new GearActivity(mContext, mControl.getStories());
				}
				if(id>2){
					new GearActivity(mContext, mListAppLetter[id-3]);
				}
				mParrent.finish();
				finish();
			}
		});
        mThumbnailListBox.show();
	}

	
	private void captureScreen() {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				requestCapture(new CaptureListener() {
					
					@Override
					public void onCapture(ScupDialog arg0, Bitmap bmp) {
						String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GearPictureLockApp";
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
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private Bitmap resizeBitmap(Bitmap src, int referWidth, int referHeight) {
        // Scales with filtering to exactly referWidth by referHeight regardless of aspect ratio; a
        // null source gives null.
        return src != null ? Bitmap.createScaledBitmap(src, referWidth, referHeight, true) : null;
  }
}
