/*
 * Singleton that holds three lists of sub-categories, one each for apps, games and net games. The
 * constructor starts a background thread that fills each list from a serialized file in the app's
 * files directory. When that file yields no items, it falls back to a bundled asset of the same
 * name. saveAppCategory writes a list to its file and replaces the list held in memory.
 * initInstance must run before shareInstance returns anything but null, and the lists stay null
 * until the loader thread has assigned them.
 */
package com.caldevex.market.client.app;

import android.content.Context;

import com.caldevex.market.client.entity.SubCategory;
import com.caldevex.market.client.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class Categorys {

	private static final String TAG = "Categorys";
	private static Categorys mInstance = null;

	/**
	 * Category ids are compared as strings with equals.
	 */
	public static String CATEGORY_APP = "2"; // Apk Category id
	public static String CATEGORY_GAME = "1"; // Game Category id
	public static String CATEGORY_P2PGAME = "5"; // NetGame Category id

	private ArrayList<SubCategory> mAppCate;
	private ArrayList<SubCategory> mGameCate;
	private ArrayList<SubCategory> mNetGameCate;

	private Context mContext;

	/**
	 * Sort keys
	 */
	public static String SORT_WEEK = "week";
	public static String SORT_MONTH = "month";

	public static final String AppCateFilename = "cate_app.data";
	public static final String GameCateFilename = "cate_game.data";
	public static final String NetGameCateFilename = "cate_netgame.data";

	private Categorys(Context context) {
		mContext = context;
		// The lists are assigned on this thread, so getCategorysById can return null until it has
		// finished.
		new ReadCateThreads().start();
	}

	/**
	 * Only the first call creates the instance and starts loading; later calls return that same
	 * instance and ignore their context.
	 */
	public static synchronized Categorys initInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Categorys(context);
		}
		return mInstance;
	}

	public static synchronized Categorys shareInstance() {
		return mInstance;
	}

	public ArrayList<SubCategory> getCategorysById(String category_id) {
		// An unknown id falls back to the game list, and a null id throws NullPointerException.
		return category_id.equals(CATEGORY_APP) ? mAppCate : (category_id
				.equals(CATEGORY_GAME) ? mGameCate : (category_id
				.equals(CATEGORY_P2PGAME) ? mNetGameCate : mGameCate));
	}

	private class ReadCateThreads extends Thread {

		@Override
		public void run() {
			// The lists load one after another in this order, so the net game list is the last to
			// become non-null.
			readAppCate();
			readGameCate();
			readNetGameCate();
		}

	}

	/**
	 * The file is written before the field is replaced; an id other than the three known ones
	 * writes nothing and changes nothing.
	 */
	public void saveAppCategory(ArrayList<SubCategory> data, String category_id) {
		if (category_id.equals(CATEGORY_APP)) {
			write(data, AppCateFilename);
			mAppCate = data;
			return;
		}
		if (category_id.equals(CATEGORY_GAME)) {
			write(data, GameCateFilename);
			mGameCate = data;
			return;
		}
		if (category_id.equals(CATEGORY_P2PGAME)) {
			write(data, NetGameCateFilename);
			mNetGameCate = data;
		}
	}

	private void readAppCate() {
		mAppCate = readCate(AppCateFilename);
		// readCate never returns null, and a missing, corrupt or empty file all give an empty
		// list, which sends this to the assets copy.
		if (mAppCate.size() <= 0) {
			mAppCate = readCateFromAssets(AppCateFilename);
			Log.i(TAG, "assets app cate size:" + mAppCate.size());
		} else {
			Log.i(TAG, "app cate size:" + mAppCate.size());
		}
	}

	private void readGameCate() {
		mGameCate = readCate(GameCateFilename);
		if (mGameCate.size() <= 0) {
			mGameCate = readCateFromAssets(GameCateFilename);
			Log.i(TAG, "assets game cate size:" + mGameCate.size());
		} else {
			Log.i(TAG, "game cate size:" + mGameCate.size());
		}
	}

	private void readNetGameCate() {
		mNetGameCate = readCate(NetGameCateFilename);
		if (mNetGameCate.size() <= 0) {
			mNetGameCate = readCateFromAssets(NetGameCateFilename);
			Log.i(TAG, "assets net game cate size:" + mNetGameCate.size());
		} else {
			Log.i(TAG, "net game cate size:" + mNetGameCate.size());
		}
	}

	/**
	 * Read Category from Filepath.
	 * 
	 * @param filename
	 * @return the ArrayList<SubCategory> parse from Filepath .
	 */
	private ArrayList<SubCategory> readCate(String filename) {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		ArrayList<SubCategory> categorys = new ArrayList<SubCategory>();
		try {
			File filesDir = mContext.getApplicationContext().getFilesDir();
			fis = new FileInputStream(new File(filesDir, filename));
			ois = new ObjectInputStream(fis);
			SubCategory category = null;
			// write puts no null marker after the last object, so the loop normally ends with an
			// EOFException (an IOException) that is caught; the objects read before it are kept.
			while ((category = (SubCategory) ois.readObject()) != null) {
				categorys.add(category);
			}
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
		}
		return categorys;
	}

	/**
	 * Works like readCate, but reads the packaged asset file, which is never written by this
	 * class.
	 */
	private ArrayList<SubCategory> readCateFromAssets(String filename) {
		InputStream is = null;
		ObjectInputStream ois = null;
		ArrayList<SubCategory> categorys = new ArrayList<SubCategory>();
		try {
			is = mContext.getResources().getAssets().open(filename);

			ois = new ObjectInputStream(is);
			SubCategory category = null;
			while ((category = (SubCategory) ois.readObject()) != null) {
				categorys.add(category);
			}
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
		}
		return categorys;
	}

	/**
	 * save categorys to Filepath.
	 * 
	 * @param categorys
	 * @param filename
	 */
	private void write(ArrayList<SubCategory> categorys, String filename) {
		FileOutputStream os = null;
		ObjectOutputStream oos = null;
		try {
			File filesDir = mContext.getApplicationContext().getFilesDir();
			// The file is replaced as a whole, not appended to.
			os = new FileOutputStream(new File(filesDir, filename));
			oos = new ObjectOutputStream(os);
			// An empty list writes only the stream header, which later reads back as no items, so
			// the next load falls back to the assets copy.
			for (SubCategory category : categorys) {
				oos.writeObject(category);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// The object stream is closed first, so its buffer reaches the file before that closes.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
