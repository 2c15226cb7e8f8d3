/*
 * Keeps one shared instance that holds a Context by weak reference, a Gson instance and a
 * callback. The callback is handed a Context together with a list of VideoEntry objects.
 */
package com.garneza.soundclub.content;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContentFetcher {
	private final static String TAG = ContentFetcher.class.getSimpleName();
	private static ContentFetcher mContentFetcher;
	private WeakReference<Context> mContext;
	private Gson mGson;

	public ContentLoadCallback mContentLoadCallback;

	private ContentFetcher(Context ctx, ContentLoadCallback callback) {
		mContext = new WeakReference<Context>(ctx);
		mGson = new Gson();
		mContentLoadCallback = callback;
	}

	/**
	 * The ctx argument counts only on the first call, which creates the instance. Every call,
	 * including that first one, replaces the stored callback, so the latest caller's callback is
	 * the one kept.
	 */
	public static ContentFetcher getInstance(Context ctx, ContentLoadCallback callback) {
		if (mContentFetcher == null) {
			mContentFetcher = new ContentFetcher(ctx, callback);
		}
		mContentFetcher.setCallBack(callback);
		return mContentFetcher;
	}

	private void setCallBack(ContentLoadCallback callback) {
		mContentLoadCallback = callback;
	}

	public interface ContentLoadCallback {
		public void bindVideoDirs(Context mContext, List<VideoEntry> ves);
	}

}
