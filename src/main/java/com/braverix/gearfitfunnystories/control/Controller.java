/*
 * Holds the app's story collection as a process-wide singleton. Construction deserializes the
 * story list from a bundled asset, then sorts each story into a bucket by the first letter of its
 * title, so callers can fetch either the full list or the per-letter arrays. A second path parses
 * stories from a bundled HTML-like text file, which is copied once into the cache directory; it
 * sorts them and serializes the result to external storage. The search status and current page are
 * plain values kept here for the view code to read and set.
 */
package com.braverix.gearfitfunnystories.control;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.braverix.gearfitfunnystories.model.ModelStory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Controller {
	/**
	 * Static and set only by the first getInstance call; contexts passed to later calls are
	 * ignored.
	 */
	private static Context mContext;
	/**
	 * Forty buckets: indexes 0 to 25 hold titles starting with a to z, and 26 holds every other
	 * first character.
	 */
	private ArrayList<ModelStory>[] mListAppLetter;
	private ArrayList<ModelStory> listStory;
	private static Controller instance;
	private int statussearch;
	private static int mCurrentpage;

	public static Controller getInstance(Context context) {
		if (instance == null) {
			// The context must be stored before the constructor runs, because loadList reads
			// assets through it.
			mContext=context;
			instance = new Controller();
		}
		return instance;
	}

	public int getStatussearch() {
		return statussearch;
	}

	public void setStatussearch(int statussearch) {
		this.statussearch = statussearch;
	}

	@SuppressWarnings("unchecked")
	private Controller() {
		loadList();
		char w;
		mListAppLetter = new ArrayList[40];
		for (int i = 0; i < 40; i++) {
			mListAppLetter[i] = new ArrayList<ModelStory>();
		}
		for (int i = 0; i < listStory.size(); i++) {
			// Titles are lowercased first, so 'Cat' and 'cat' both land in bucket 2.
			w = listStory.get(i).getTitle().toLowerCase().charAt(0);
			if (w >= 'a' && w <= 'z') {
				mListAppLetter[convertCharToIndex(w)].add(listStory.get(i));
			} else {
				mListAppLetter[26].add(listStory.get(i));
			}
		}
	}

	public static int getmCurrentpage() {
		return mCurrentpage;
	}

	public static void setmCurrentpage(int mCurrentpage) {
		Controller.mCurrentpage = mCurrentpage;
	}

	public ArrayList<ModelStory>[] getListAppLetter() {
		return mListAppLetter;
	}

	public int convertCharToIndex(char w) {
		return (int) (w - 'a');
	}

	private void loadData() {
		{
			Elements elms;
			listStory = new ArrayList<ModelStory>();
			try {
				Document mDoc = Jsoup.parse(new File(getPath()), "UTF-8");
				elms = mDoc.select("div.funny_story");
				for (int i = 0; i < elms.size(); i++) {
					ModelStory story = new ModelStory();
					story.setTitle(elms.get(i).attr("title").toString());
					if (story.getTitle() == null
							|| story.getTitle().length() <= 0)
						story.setTitle("#");
					// Break tags are swapped for a marker before text() collapses the markup and
					// whitespace, and the marker is then turned back into newlines; for example
					// 'a<br>b' becomes 'abr2nb', then 'a', a newline and 'b'.
					String parse=elms.get(i).html()
							.replaceAll("(?i)<br[^>]*>", "br2n");
					String result = Jsoup.parse(parse).text();
					result=result.replaceAll("br2n", "\n");
					story.setContent(result);
					// add story to list
					listStory.add(story);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Sorting requires ModelStory to implement Comparable.
			Collections.sort(listStory);
			Log.e("Hazard",
					"Hazard - read success: " + listStory.size());
			saveList();
		}

	}

	private String getPath() {
		File file = new File(mContext.getApplicationContext()
				.getCacheDir() + "/funnystories.dat");
		// The asset is copied only once; later calls reuse the cached file.
		if (!file.exists()) {
			try {
				InputStream is = mContext.getAssets().open(
						"funny_story_data.txt");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(buffer);
				fos.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return file.getPath();
	}

	public ArrayList<ModelStory> getStories() {
		return listStory;
	}

	private void saveList() {
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard.getAbsolutePath() + "/dir1/dir2");
			dir.mkdirs();
			File file = new File(dir, "data.dat");
			FileOutputStream f = new FileOutputStream(file);
			ObjectOutputStream s = new ObjectOutputStream(f);
			s.writeObject(listStory);
			s.close();
			f.close();
			Log.e("Hazard","Hazard - write success");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void loadList() {
		try {
			InputStream inputStream = mContext
					.getApplicationContext().getAssets().open("data.dat");
			ObjectInputStream objectInputStream = new ObjectInputStream(
					inputStream);
			listStory = (ArrayList<ModelStory>) objectInputStream.readObject();
			objectInputStream.close();
			Log.e("Hazard",
					"Hazard - load success");
		} catch (Exception ex) {
			Log.e("Hazard",
					"Hazard - load faild: "+ex.toString());
			ex.printStackTrace();
		}
	}
}
