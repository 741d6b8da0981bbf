/*
 * Shows the stories on the Gear Fit screen as a paged list dialog of titles, fifteen per page,
 * with extra rows to step to the previous or next page. Tapping a title opens a TextActiity for
 * that story. The action button, drawn from a picture chosen by the controller's search status,
 * opens a ThumbnailListBoxDialog. The page index is static, so a new dialog reopens on the last
 * page shown, clamped to the new list. A delayed screen-capture helper saves the dialog's
 * rendering as a PNG on external storage.
 */
package com.braverix.gearfitfunnystories.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;
import com.samsung.android.sdk.cup.ScupListBox;
import com.samsung.android.sdk.cup.ScupWidgetBase;
import com.braverix.gearfitfunnystories.R;
import com.braverix.gearfitfunnystories.control.Controller;
import com.braverix.gearfitfunnystories.model.ModelStory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GearActivity extends ScupDialog {
	private final Context mContext;
	private final ScupDialog mMain;
	private final Controller mControl;
	/**
	 * Anonymous listeners use parent to pass this dialog, since this inside them refers to the
	 * listener itself.
	 */
	private final GearActivity parent;
	private final ArrayList<ModelStory> mFiles;
	private ScupListBox mListFiles;
	private int totalPage;
	private static int currentPage;
	private final int LIST_MAX_ITEM = 15;
	public static final int ORIENTATION_VERTICAL = 1;
	public static final int ORIENTATION_HOROZONTAL = 2;

	/**
	 * Indexed by the controller's search status, so index 0 is the all picture; a status at or
	 * beyond the array length leaves the action button unset.
	 */
	int[] picture = new int[] { R.drawable.all, R.drawable.locked,
			R.drawable.unlocked, R.drawable.a, R.drawable.b, R.drawable.c,
			R.drawable.d, R.drawable.e, R.drawable.f, R.drawable.g,
			R.drawable.h, R.drawable.i, R.drawable.j, R.drawable.k,
			R.drawable.l, R.drawable.m, R.drawable.n, R.drawable.o,
			R.drawable.p, R.drawable.q, R.drawable.r, R.drawable.s,
			R.drawable.t, R.drawable.u, R.drawable.v, R.drawable.w,
			R.drawable.x, R.drawable.y, R.drawable.z, R.drawable.other

	};

	public GearActivity(Context context, ArrayList<ModelStory> mList) {
		super(context);
		parent = this;
		mContext = context;
		mMain = this;
		mControl = Controller.getInstance(context);
		Log.e("Hazard", "Hazard crete activity");
		mFiles = mList;
		// Ceiling division: 31 stories give 31/15 = 2, plus 1 for the remainder, so 3 pages.
		totalPage = mFiles.size() / LIST_MAX_ITEM;
		if (mFiles.size() % LIST_MAX_ITEM > 0)
			totalPage++;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// With no stories, a label is shown instead of the list and no action button is set.
		if (mFiles == null || mFiles.size() == 0) {
			ScupLabel noSongLabel = new ScupLabel(this);
			noSongLabel.setWidth(ScupWidgetBase.FILL_DIALOG);
			noSongLabel.setHeight(ScupWidgetBase.FILL_DIALOG);
			noSongLabel.setText("No file available.");
			noSongLabel.show();

		} else {
			setActionButtonClickListener(new ActionButtonClickListener() {

				@Override
				public void onClick(ScupDialog dialog) {
					// Actions when action button clicked, called for each
					// clicking if action button is accessible
					new ThumbnailListBoxDialog(mContext, parent);
				}
			});
			int index = mControl.getStatussearch();
			if (index < picture.length) {
				Bitmap picbitmap = BitmapFactory.decodeResource(
						mContext.getResources(), picture[index]);
				if (picbitmap != null) {
					picbitmap = resizeBitmap(picbitmap, 55, 55);
					setActionButton(picbitmap);
				}
			}

			showPage(currentPage);
		}
		Log.e("Hazard", "Hazard on dialog w: " + getScreenWidth());
		setUpdateCompleteListener(new UpdateCompleteListener() {
			@Override
			public void onUpdateComplete(ScupDialog dialog, String arg1) {
				Log.e("Hazard", "Hazard on complete: " + arg1);
			}
		});
		setGestureListener(new GestureListener() {
			@Override
			public void onSingleTap(ScupDialog dialog, float arg1, float arg2) {
			}

			@Override
			public void onDoubleTap(ScupDialog dialog, float arg1, float arg2) {

			}
		});
	}

	private int getOrientation() {
		// A width below 10 counts as vertical, anything else as horizontal.
		if (getScreenWidth() < 10f)
			return ORIENTATION_VERTICAL;
		else
			return ORIENTATION_HOROZONTAL;
	}

	@Override
	protected void onScreenChanged(float width, float height, int widthPixel,
			int heightPixel) {
		Log.e("Hazard", "Hazard on screen change w: " + width);
		// Any size or orientation change closes the dialog rather than laying it out again.
		finish();
	}

	private Bitmap resizeBitmap(Bitmap src, int referWidth, int referHeight) {
		if (src != null) {
			return Bitmap.createScaledBitmap(src, referWidth, referHeight, true);
		}
		return null;
	}

	private void showPage(int page) {
		// Clamps a too-large page to the last page; for example, page 5 with 3 pages becomes 2.
		if (page >= totalPage)
			page = totalPage - 1;
		currentPage = page;
		// The list box is created and configured once; later calls only refill it.
		if (mListFiles == null) {
			mListFiles = new ScupListBox(this);
			mListFiles.setItemClickListener(new ScupListBox.ItemClickListener() {
				@Override
				public void onClick(ScupListBox list, int groupIndex,
						int itemIndex, boolean selected) {
					// Navigation rows use ids size+1 and size+2, which no story index can reach.
					// Story rows use their absolute list index, so groupIndex maps straight into
					// mFiles.
					if (groupIndex == mFiles.size() + 1) {
						showPage(currentPage - 1);
					} else if (groupIndex == mFiles.size() + 2) {
						showPage(currentPage + 1);
					} else if (groupIndex >= 0 && groupIndex < mFiles.size()) {
						new TextActiity(mContext, mFiles.get(groupIndex));
					}
				}
			});
			mListFiles.setWidth(ScupWidgetBase.FILL_DIALOG);
			mListFiles.setHeight(ScupWidgetBase.WRAP_CONTENT);
			mListFiles.setItemMainTextSize(7f);
			mListFiles.setItemSubTextSize(5.5f);
			mListFiles.show();
		}
		mListFiles.removeItemAll();

		// Show list files
		int start = page * LIST_MAX_ITEM;
		// For page 1 of 31 stories, start is 15 and end is 30.
		int end = Math.min(start + LIST_MAX_ITEM, mFiles.size());

		if (page > 0) {
			// Labels are one-based, so leaving zero-based page 1 shows 'Goto page 1/3'.
			mListFiles.addItem(mFiles.size() + 1, "Goto page " + page + "/"
					+ totalPage);
			int[] picid = { R.drawable.up, R.drawable.up, R.drawable.up,
					R.drawable.up, R.drawable.up, R.drawable.up };
			mListFiles.setItemButtonImage(mFiles.size() + 1, picid);
		}

		for (int i = start; i < end; i++) {
			mListFiles.addItem(i, mFiles.get(i).getTitle());
			mListFiles.setItemMainText(i, mFiles.get(i).getTitle());
		}
		// A next row is added only when stories remain after this page; with 31 stories, page 1
		// adds 'Goto page 3/3' because 30 < 31.
		if (start + LIST_MAX_ITEM < mFiles.size()) {
			mListFiles.addItem(mFiles.size() + 2, "Goto page " + (page + 2)
					+ "/" + totalPage);
			int[] picid = { R.drawable.down, R.drawable.down, R.drawable.down,
					R.drawable.down, R.drawable.down, R.drawable.down };
			mListFiles.setItemButtonImage(mFiles.size() + 2, picid);
		}
		// Applies the refilled list to the dialog.
		update();
	}

	private void captureScreen(long milis) {
		final Handler handler = new Handler();
		// The capture is requested one second later, and the PNG is named with the current time in
		// milliseconds under a GearPicture folder.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				requestCapture(new CaptureListener() {

					@Override
					public void onCapture(ScupDialog dialog, final Bitmap b) {
						String file_path = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + "/GearPicture";
						File dir = new File(file_path);
						if (!dir.exists())
							dir.mkdirs();
						File file = new File(dir, System.currentTimeMillis()
								+ ".png");

						FileOutputStream fOut;
						try {
							fOut = new FileOutputStream(file);
							b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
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
	protected void onResume() {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
