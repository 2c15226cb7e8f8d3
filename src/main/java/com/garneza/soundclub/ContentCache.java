/*
 * Keeps in-memory catalogues of mix sounds, videos, favourite videos, saved mixes and online
 * sounds, each a static list or category array paired with an id map holding the same objects,
 * reached through a lazily created single instance. Load methods fill them from SoundStore, from
 * XML files in the app's files directory handled by one shared XStream, or from cloud queries
 * whose results are then written to those files. Favourites and saved mixes change under the class
 * lock, and each change rewrites the whole file on a new thread that takes the same lock while
 * serializing. Results reach callers through the listener interfaces, mostly posted to the UI
 * thread.
 */
package com.garneza.soundclub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.garneza.soundclub.content.VideoEntry;
import com.garneza.soundclub.jsondata.OnLineSound;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.Sound;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ContentCache {

	/**
	 * Callback for loadOnlineSounds and restoreOnlineSounds, telling whether the online caches
	 * were filled, nothing was found, or loading failed.
	 */
	public interface OnlineSoundListener {

		public void onLoaded();
		public void onEmpty();
		public void onError();
	}

	/**
	 * Called on the UI thread once loadMixSoundsByCategory has refilled all three mix caches.
	 */
	public interface MixSoundsLoadListener {

		public void onMixSoundsLoaded();
	}

	/**
	 * onVideosLoaded receives the shared videos list itself, so later reloads change what the
	 * listener holds.
	 */
	public interface VideoListener {
		void onVideosLoaded(List<VideoEntry> entries);
		void onFailed();
	}


	/**
	 * Callback for loadSavedMixSounds. onFailed is posted once for each mix whose cover cannot be
	 * built, and onLoaded is still posted afterwards if reading the list itself succeeded.
	 */
	public interface MixSoundListener {
		void onLoaded();
		void onFailed();
	}

	/**
	 * Log tag used for the warnings and errors below.
	 */
	private static final String tag = ContentCache.class.getSimpleName();
	/**
	 * One XStream serves every XML file read and written here: videos, favourites, saved mixes,
	 * online sounds and main op entries.
	 */
	static XStream xstream = new XStream(new DomDriver());

	static {
		// Bitmaps, title colours, play state and cover images are kept out of every XML file, so
		// after reading, loadSavedMixSounds rebuilds a missing cover and colour.
		xstream.omitField(MixSound.class, "coverBitmap");
		xstream.omitField(MixSound.class, "titlebgcolor");
		xstream.omitField(MixSound.class, "playStatus");
		xstream.omitField(Sound.class, "coverBitmap");
		xstream.omitField(OnLineSound.class, "topcover");
		xstream.omitField(OnLineSound.class, "image");
	}
	private static ContentCache instance = null;

	/**
	 * Creates the instance on first call. The caches it exposes are static, so any instance would
	 * see the same data.
	 */
	public static ContentCache getInstance() {
		if(instance ==null){
			instance = new ContentCache();
		}
		return instance;
	}
	/**
	 * Set true by LoadTask only after an uncancelled run, and reset by cancelLoader.
	 */
	private boolean loaded;
	/**
	 * Read by cancelLoader and stopLoaderAndWait; while it is null both of them do nothing.
	 */
	private LoadTask loader;
	private Thread loaderThread;
	private final static List<VideoEntry> videos = new ArrayList<VideoEntry>();
	private final static HashMap<String, VideoEntry> videoById = new HashMap<String, VideoEntry>();
	/**
	 * Category keys are those returned by SoundStore.loadSounds. mixSoundById and mixSounds hold
	 * the same MixSound objects as these groups.
	 */
	private final static SparseArray<ArrayList<MixSound>> mixSoundsByCategory = new SparseArray<ArrayList<MixSound>>(80);
	private final static HashMap<String, MixSound> mixSoundById = new HashMap<String, MixSound>(80);
	private final static List<MixSound> mixSounds = new ArrayList<MixSound>(80);
	/**
	 * Keyed by the cloud row's integer category; onlineSoundById maps object ids to the same
	 * objects.
	 */
	private final static SparseArray<List<OnLineSound>> onlineSoundsByCategory = new SparseArray<List<OnLineSound>>(160);
	private final static HashMap<String, OnLineSound> onlineSoundById = new HashMap<String, OnLineSound>(160);
	/**
	 * Keyed by optype. After a cloud load these are the very objects in onlineSoundsByCategory;
	 * after restoreOnlineSounds they are separate copies read from their own file.
	 */
	private final static SparseArray<List<OnLineSound>> mainOpSoundsByType = new SparseArray<List<OnLineSound>>(160);
	private final static HashMap<String, OnLineSound> mainOpSoundById = new HashMap<String, OnLineSound>(160);
	/**
	 * favoriteVideoById is what keeps a video id from being added twice.
	 */
	private final static List<VideoEntry> favoriteVideos = new ArrayList<VideoEntry>();
	private final static HashMap<String, VideoEntry> favoriteVideoById = new HashMap<String, VideoEntry>(80);
	/**
	 * Newest first, since addSavedMixSound inserts at index 0.
	 */
	private final static List<MixSound> savedMixSounds = new ArrayList<MixSound>();
	private final static HashMap<String, MixSound> savedMixSoundById = new HashMap<String, MixSound>();

	/**
	 * Every getter returns the live static collection, not a copy, so callers see later refills
	 * and any change they make goes straight into the cache.
	 */
	public SparseArray<ArrayList<MixSound>> getMixSoundsByCategory() {
		return mixSoundsByCategory;
	}

	public List<MixSound> getMixSounds() {
		return mixSounds;
	}

	public List<VideoEntry> getVideos() {
		return videos;
	}

	public HashMap<String, VideoEntry> getVideoById() {
		return videoById;
	}

	public HashMap<String, MixSound> getMixSoundById() {
		return mixSoundById;
	}

	public List<VideoEntry> getFavoriteVideos() {
		return favoriteVideos;
	}

	public SparseArray<List<OnLineSound>> getOnlineSoundsByCategory() {
		return onlineSoundsByCategory;
	}

	public SparseArray<List<OnLineSound>> getMainOpSoundsByType() {
		return mainOpSoundsByType;
	}

	/**
	 * Only raises the cancel flag without waiting. Clearing loaded stops a cancelled run from
	 * being taken as a finished load.
	 */
	public synchronized void cancelLoader() {

		if ((loader != null) && loader.isRunning()) {
			loader.cancel();
			loaded = false;
		}
	}

	/**
	 * Clears only the mix caches; videos, favourites, saved mixes and online sounds are left
	 * alone.
	 */
	private synchronized void clearCaches() {
		mixSoundsByCategory.clear();
		mixSoundById.clear();
		mixSounds.clear();
	}

	/**
	 * Waits at most 5000 ms for the loader thread; an interrupt ends the wait early and is
	 * swallowed. The instance lock is held throughout, so other synchronized methods of this
	 * instance block until it returns.
	 */
	private synchronized void stopLoaderAndWait() {

		if ((loader != null) && loader.isRunning()) {
			loader.cancel();
			try {
				loaderThread.join(5000);
			}
			catch (InterruptedException ignore) {
			}
		}
	}

	/**
	 * Unsynchronized entry point that delegates to stopLoaderAndWait, which takes the lock itself.
	 */
	public void shutdownLoader()
	{

		stopLoaderAndWait();
	}

	/**
	 * Loads on a new thread holding only a weak reference, so the thread does not keep the
	 * activity alive. If the activity has been collected by the time the thread runs, nothing is
	 * loaded and the listener is never called.
	 */
	public synchronized void loadMixSoundsByCategory(final Activity soundclub,final MixSoundsLoadListener listener) {
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(soundclub);
		if(activityRef!=null) {
			new Thread(){
				@Override
				public void run() {
					Activity soundclub = activityRef.get();
					if(soundclub!=null) {
						final SparseArray<ArrayList<MixSound>> groups = SoundStore.loadSounds(soundclub);
						// The maps are cleared and filled again on the UI thread, which reads them,
						// so readers never see them half filled and two loads do not add twice.
						soundclub.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mixSoundsByCategory.clear();
								mixSoundById.clear();
								mixSounds.clear();
								// Groups are read by the keys 0 to size()-1 and each is stored
								// under the same key.
								for (int i = 0 ; i < groups.size() ; i++) {
									ArrayList<MixSound> group = groups.get(i);
									mixSoundsByCategory.put(i, group);
									for(MixSound sound:group) {
										mixSoundById.put(sound.getId(), sound);
										mixSounds.add(sound);
									}
								}
								if(listener!=null){
									listener.onMixSoundsLoaded();
								}
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * Up to the cloud query this runs on the caller's thread, including the XML read. The caches
	 * are cleared first, so any failure leaves them empty.
	 */
	public void loadVideos(Activity soundclub, final VideoListener listener) {
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(soundclub);
		if(activityRef!=null){
			final Activity soundclaub = activityRef.get();
			if(soundclaub!=null){
				videos.clear();
				videoById.clear();
				final String path = soundclaub.getFilesDir().getPath();
				final File vdir = new File(path+File.separator+"vdir.xml");
				// Once vdir.xml exists it is always used instead of the cloud; no method here
				// deletes it, so the cloud list is fetched only on the first load.
				if(vdir.exists()){
					try (FileInputStream in = new FileInputStream(vdir.getAbsoluteFile())) {
						List<VideoEntry> vlist = (List<VideoEntry>) xstream.fromXML(in);
						videos.addAll(vlist);
						for(VideoEntry ve:vlist){
							videoById.put(ve.id, ve);
						}
						if(listener!=null){
							soundclaub.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onVideosLoaded(videos);
								}
							});
						}
					} catch (FileNotFoundException ex) {
						ex.printStackTrace();
						if(listener!=null){
							soundclaub.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onFailed();
								}
							});
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						if(listener!=null){
							soundclaub.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onFailed();
								}
							});
						}
					}

				}else{
					// At most 500 rows come back, with only title, url and duration fetched.
					AVQuery<AVObject> query = new AVQuery<AVObject>("Videos");
					query.limit(500);
					query.selectKeys(Arrays.asList(new String[]{"title","url","duration"}));
					query.findInBackground(new FindCallback<AVObject>() {
						@Override
						public void done(List<AVObject> list, AVException e) {
							if(e!=null){
								e.printStackTrace();
								if(listener!=null){
									soundclaub.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onFailed();
										}
									});
								}
							}else{
								videos.clear();
								videoById.clear();
								for(AVObject avobj:list){
									String title = avobj.getString("title");
									String url = avobj.getString("url");
									String duration = avobj.getString("duration");
									VideoEntry entry = new VideoEntry();
									entry.title = title;
									entry.url = url;
									// The id is the text after the last "=" in the url: for
									// "...watch?v=abc123" it is "abc123". With no "=" in the url,
									// lastIndexOf gives -1 and the whole url becomes the id.
									entry.id = url.substring(url.lastIndexOf("=")+1);
									entry.duration = duration;
									videos.add(entry);
									videoById.put(entry.id, entry);
								}
								if(listener!=null){
									soundclaub.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onVideosLoaded(videos);
										}
									});
								}
								// Written after onVideosLoaded has been posted, so a failed write
								// posts onFailed as well and the listener can receive both.
								try (PrintWriter writer = new PrintWriter(path+ File.separator+"vdir.xml")) {
									xstream.toXML(videos,writer);
								}catch(Exception ex) {
									ex.printStackTrace();
									if(listener!=null){
										soundclaub.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												listener.onFailed();
											}
										});
									}
								}

							}
						}
					});

				}
			}
		}
	}

	/**
	 * Null entries and ids already in favoriteVideoById are ignored, so adding the same video
	 * twice keeps a single copy and writes nothing.
	 */
	public static synchronized void addFavoriteVideo(Context context, VideoEntry videoEntry){
		if(videoEntry!=null && favoriteVideoById.get(videoEntry.id) == null){
			favoriteVideos.add(videoEntry);
			favoriteVideoById.put(videoEntry.id,videoEntry);
			final String path = context.getFilesDir().getPath();
			new Thread(){
				@Override
				public void run() {
					// Every change rewrites the whole favourites list on a new thread. The list is
					// read there under the class lock that guards its changes.
					try (PrintWriter writer = new PrintWriter(path+ File.separator+"fav_video.xml")) {
						synchronized (ContentCache.class) {
							xstream.toXML(favoriteVideos,writer);
						}
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}.start();
		}

	}

	/**
	 * Matches ids ignoring case and removes only the first match. Null or no match returns false
	 * without touching the file; true means the entry is gone from memory, with the file rewritten
	 * later on its own thread.
	 */
	public static synchronized boolean removeFavoriteVideo(Context context, VideoEntry videoEntry){
		if(videoEntry!=null){
			int k = -1;
			for(int i=0,length = favoriteVideos.size();i<length;i++){
				if(favoriteVideos.get(i).id.equalsIgnoreCase(videoEntry.id)){
					k = i;
					break;
				}
			}
			if(k<0){
				return false;
			}else{
				favoriteVideos.remove(k);
			}
			favoriteVideoById.remove(videoEntry.id);
			final String path = context.getFilesDir().getPath();
			new Thread(){
				@Override
				public void run() {
					try (PrintWriter writer = new PrintWriter(path+ File.separator+"fav_video.xml")) {
						synchronized (ContentCache.class) {
							xstream.toXML(favoriteVideos, writer);
						}
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}.start();
			return true;
		}
		return false;
	}

	/**
	 * Reads back the favourites that addFavoriteVideo and removeFavoriteVideo wrote. Without the
	 * file, or with one that cannot be read, the favourites are left empty.
	 */
	public static synchronized void loadFavoriteVideos(Context context){
		// Reads on the caller's thread under the class lock, so it cannot run between a list
		// change and the matching map change in addFavoriteVideo or removeFavoriteVideo.
		favoriteVideos.clear();
		favoriteVideoById.clear();
		File file = new File(context.getFilesDir(), "fav_video.xml");
		if(file.exists()){
			try{
				List<VideoEntry> saved = (List<VideoEntry>) xstream.fromXML(file);
				favoriteVideos.addAll(saved);
				for(VideoEntry entry:saved){
					favoriteVideoById.put(entry.id, entry);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Everything runs on a new thread. When mixsoundsavcloud.xml is missing, defaults from
	 * SoundStore.createDefaultMixSounds are used but not saved here; the file is first written by
	 * addSavedMixSound or removeSavedMixSound.
	 */
	public synchronized void loadSavedMixSounds(final Activity context, final MixSoundListener listener) {
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(context);
		if(activityRef!=null) {
			new Thread(){
				@Override
				public void run() {
					Activity activity = activityRef.get();
					if(activity!=null) {
						String path = activity.getFilesDir().getPath();
						try{
							File file = new File(path+File.separator+"mixsoundsavcloud.xml");
							// The shared list and map are cleared and refilled under the class lock that
							// guards their changes and their saving.
							synchronized (ContentCache.class) {
								savedMixSounds.clear();
								savedMixSoundById.clear();
								List<MixSound> mixlist = null;
								if(!file.exists()){
									mixlist = SoundStore.createDefaultMixSounds(activity);
								}else{
									mixlist = (List<MixSound>) xstream.fromXML(file);
								}
								savedMixSounds.addAll(mixlist);
								for(final MixSound mixsd:mixlist){
									savedMixSoundById.put(mixsd.getId(), mixsd);
									List<Sound> members = mixsd.getSounds();
									if(mixsd.getCoverBitmap()==null) {
										try{
											Bitmap bmp = null;
											// A cover path containing "/" is treated as a stored
											// file named by its last segment, so "covers/a.png"
											// loads "a.png" through SoundStore.loadCoverBitmap;
											// any other path is opened as an asset.
											if(members.size()>1){
												ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
												for(Sound s:members){
													String path2 = s.getCoverPath();
													if(path2.contains("/")) {
														bitmaps.add(SoundStore.loadCoverBitmap(
																activity, path2.substring(path2.lastIndexOf("/") + 1)));
													}else{
														bitmaps.add( BitmapFactory.decodeStream(new BufferedInputStream(activity.getAssets().open(s.getCoverPath()))));
													}
												}
												// The same half-screen-width limits are used as in
												// buildCoverBitmap.
												DisplayMetrics dm = activity.getResources().getDisplayMetrics();
												int availWidth = dm.widthPixels;
												int maxdim = availWidth/2;
												bmp = SoundStore.combineBitmaps(bitmaps, maxdim, maxdim);
											}else{
												// With a single member the cover is always opened as
												// an asset. An empty member list throws here, and
												// the catch below turns that into onFailed for this
												// mix only.
												bmp = BitmapFactory.decodeStream(new BufferedInputStream(activity.getAssets().open(members.get(0).getCoverPath())));
											}
											mixsd.setCoverBitmap(bmp);
										}catch (Exception ex) {
											ex.printStackTrace();
											if(listener!=null){
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														listener.onFailed();
													}
												});
											}
										}
									}
									// A colour of 0 is taken to mean none has been computed yet.
									// Because Palette generates asynchronously, the colour may be set
									// after listener.onLoaded() has already been posted.
									// A mix left without a cover by the step above keeps no colour,
									// and the load goes on with the next mix.
									if(mixsd.getTitlebgcolor()==0 && mixsd.getCoverBitmap()!=null){
										Palette.from(mixsd.getCoverBitmap()).generate(new Palette.PaletteAsyncListener() {
											@Override
											public void onGenerated(Palette palette) {
												// Swatches are tried in a fixed order: vibrant,
												// muted, dark vibrant, light muted, dark muted,
												// light vibrant. The fixed fallback colour is used
												// only when none is present.
												Palette.Swatch vibrant = palette.getVibrantSwatch();
												if(vibrant==null){
													vibrant = palette.getMutedSwatch();
												}
												if(vibrant==null){
													vibrant = palette.getDarkVibrantSwatch();
												}
												if(vibrant==null){
													vibrant = palette.getLightMutedSwatch();
												}
												if(vibrant==null){
													vibrant = palette.getDarkMutedSwatch();
												}
												if(vibrant==null){
													vibrant = palette.getLightVibrantSwatch();
												}
												if(vibrant==null){
													vibrant = palette.getVibrantSwatch();
												}
												int color = (vibrant!=null) ? vibrant.getRgb() : 0xff712cad;
												// Keeps the swatch's RGB bits and clears the low four
												// alpha bits, so a fully opaque colour comes out
												// slightly translucent. For example, 0xff712cad
												// becomes 0xf0712cad, which is alpha 240 of 255.
												color = color & 0xf0ffffff;
												mixsd.setTitlebgcolor(color);
											}
										});
									}
								}
							}
							// Reached only when reading the file or building the defaults did not
							// throw; a mix whose cover failed does not stop it.
							if(listener!=null){
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listener.onLoaded();
									}
								});
							}
						}catch (Exception ex){
							ex.printStackTrace();
							if(listener!=null){
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listener.onFailed();
									}
								});
							}
						}
					}else{
						Log.w(tag,"loadMixSounds weak reference get null, return");
						if(listener!=null){
							// the activity is gone, so report on the main looper instead
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									listener.onFailed();
								}
							});
						}
					}

				}
			}.start();
		}
	}

	/**
	 * There is no duplicate check: adding a mix whose id is already saved puts a second entry in
	 * the list and replaces the map entry. The new mix goes to the front.
	 */
	public static synchronized void addSavedMixSound(final Context context, final MixSound sound) {

		if(sound!=null) {
			savedMixSounds.add(0, sound);
			savedMixSoundById.put(sound.getId(), sound);
			List<Sound> members = sound.getSounds();
			if (sound.getCoverBitmap() == null) {
				Bitmap bmp = null;
				if (members.size() > 1) {
					bmp = buildCoverBitmap(context, members);
				} else {
					// Same path rule as in buildCoverBitmap. An asset that cannot be opened is
					// logged, and decoding goes on with a null stream.
					String soundCoverPath = sound.sounds.get(0).getCoverPath();
					if (soundCoverPath.contains("/")) {
						bmp = SoundStore.loadCoverBitmap(context, soundCoverPath.substring(soundCoverPath.lastIndexOf("/") + 1));
					}else{
						BufferedInputStream bi;
						try {
							bi = new BufferedInputStream(context.getAssets().open(soundCoverPath));
						} catch (IOException e) {
							e.printStackTrace();
							bi=null;
						}
						bmp = BitmapFactory.decodeStream(bi);
					}
				}
				sound.coverBitmap = bmp;
			}
			// The save is started from inside the Palette callback in this branch. This is so the
			// file is written only after the colour has been set on the sound.
			// A mix whose cover could not be built is saved at once, without a colour.
			if(sound.getTitlebgcolor()==0 && sound.getCoverBitmap()!=null){
				Palette.from(sound.getCoverBitmap()).generate(new Palette.PaletteAsyncListener() {
					@Override
					public void onGenerated(Palette palette) {
						Palette.Swatch vibrant = palette.getVibrantSwatch();
						if(vibrant==null){
							vibrant = palette.getMutedSwatch();
						}
						if(vibrant==null){
							vibrant = palette.getDarkVibrantSwatch();
						}
						if(vibrant==null){
							vibrant = palette.getLightMutedSwatch();
						}
						if(vibrant==null){
							vibrant = palette.getDarkMutedSwatch();
						}
						if(vibrant==null){
							vibrant = palette.getLightVibrantSwatch();
						}
						if(vibrant==null){
							vibrant = palette.getVibrantSwatch();
						}
						// Unlike loadSavedMixSounds, the colour keeps its full alpha here; for
						// example, the fallback colour stays 0xff712cad.
						int color = (vibrant!=null) ? vibrant.getRgb() : 0xff712cad;
						sound.setTitlebgcolor(color);
						final String path = context.getFilesDir().getPath();
						new Thread(){
							@Override
							public void run() {
								try (PrintWriter writer = new PrintWriter(path+ File.separator+"mixsoundsavcloud.xml")) {
									synchronized (ContentCache.class) {
										xstream.toXML(savedMixSounds,writer);
									}
								}catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						}.start();
					}
				});
			}else{
				final String path = context.getFilesDir().getPath();
				new Thread() {
					@Override
					public void run() {
						try (PrintWriter writer = new PrintWriter(path + File.separator + "mixsoundsavcloud.xml")) {
							synchronized (ContentCache.class) {
								xstream.toXML(savedMixSounds, writer);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Loads each member's cover, taking a path with "/" as a stored file named by its last segment
	 * and any other path as an asset, then merges them with SoundStore.combineBitmaps. An
	 * exception from any member makes the whole result null.
	 */
	private static Bitmap buildCoverBitmap(Context context, List<Sound> members) {
		Bitmap bitmap = null;
		// Returns null for a null or empty member list, and also when a cover asset cannot be opened.
		if(members!=null && members.size()!=0){
			try{
				ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
				for(Sound s:members){
					String path = s.getCoverPath();
					if(path.contains("/")) {
						bitmaps.add( SoundStore.loadCoverBitmap(context, path.substring(path.lastIndexOf("/")+1)));
					}else{
						bitmaps.add( BitmapFactory.decodeStream(new BufferedInputStream(context.getAssets().open(s.getCoverPath()))));
					}
				}
				// Both limits are half the screen width in pixels: on a display 1080 pixels wide,
				// combineBitmaps gets 540 by 540.
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				int availWidth = dm.widthPixels;
				int maxdim = availWidth/2;
				bitmap = SoundStore.combineBitmaps(bitmaps, maxdim, maxdim);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return bitmap;
	}


	/**
	 * List.remove matches with equals and drops the first equal entry, then the map entry is
	 * removed by id. The file is rewritten only when something was actually removed.
	 */
	public static synchronized void removeSavedMixSound(Context context, MixSound sound) {
		if(sound!=null){
			if(savedMixSounds.remove(sound)){
				savedMixSoundById.remove(sound.getId());
				final String path = context.getFilesDir().getPath();
				new Thread(){
					@Override
					public void run() {
						try (PrintWriter writer = new PrintWriter(path+ File.separator+"mixsoundsavcloud.xml")) {
							synchronized (ContentCache.class) {
								xstream.toXML(savedMixSounds,writer);
							}
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * The live list of saved mixes, newest added first.
	 */
	public List<MixSound> getSavedMixSounds() {

		return savedMixSounds;
	}

	public HashMap<String, MixSound> getSavedMixSoundById() {
		return savedMixSoundById;
	}

	/**
	 * Chains two cloud queries, Sounds then MainOp, of at most 500 rows each. The application
	 * context is kept so that the callbacks hold no activity. The listener is called directly from
	 * the query callbacks, not posted.
	 */
	public void loadOnlineSounds(Context context, final OnlineSoundListener listener) {
		final Context appContext = context.getApplicationContext();
		//load from cloud
		AVQuery<AVObject> query = new AVQuery<AVObject>("Sounds");
		query.limit(500);
		query.selectKeys(Arrays.asList(new String[]{"objectId", "title", "category", "thumb", "source"}));
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e != null) {
					e.printStackTrace();
					if (listener != null) {
						listener.onError();
					}
				} else {
					// The caches are cleared only when rows arrive, so a failed or empty query
					// keeps the previous online sounds.
					if (list != null && list.size() != 0) {
						onlineSoundsByCategory.clear();
						onlineSoundById.clear();
						for (AVObject obj : list) {
							String objectId = obj.getObjectId();
							String title = obj.getString("title");
							int category = obj.getInt("category");
							AVFile thumbfile = obj.getAVFile("thumb");
							String thumbPath = thumbfile.getUrl();
							// Local names are the last url segment, and for the source ".mp3"
							// becomes ".aac": ".../x1.mp3" gives "x1.aac". replace changes every
							// ".mp3" in that segment.
							String localFilePath = thumbPath.substring(thumbPath.lastIndexOf("/")+1);
							AVFile sourcefile = obj.getAVFile("source");
							String sourcePath = sourcefile.getUrl();
							String localSrcPath = sourcePath.substring(sourcePath.lastIndexOf("/")+1).replace(".mp3",".aac");
							OnLineSound sound = new OnLineSound();
							sound.id = objectId;
							sound.title = title;
							sound.thumb = thumbPath;
							sound.category = category;
							sound.localimagename = localFilePath;
							sound.src = sourcePath;
							sound.localsrcname = localSrcPath;
							if (onlineSoundsByCategory.get(category) == null) {
								onlineSoundsByCategory.put(category, new ArrayList<OnLineSound>());
							}
							onlineSoundsByCategory.get(category).add(sound);
							onlineSoundById.put(sound.id, sound);
						}
						//write data to local cache
						new Thread() {
							@Override
							public void run() {
								try (PrintWriter writer = new PrintWriter(appContext.getFilesDir().getPath()+ File.separator+"onlinesounds.xml")) {
								xstream.toXML(onlineSoundsByCategory,writer);
								}catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						}.start();
						//load the main op entries for the loaded sounds
						AVQuery<AVObject> query = new AVQuery<AVObject>("MainOp");
						query.limit(500);
						query.selectKeys(Arrays.asList(new String[]{"objectId", "soundId", "optype","cfimage"}));
						query.findInBackground(new FindCallback<AVObject>() {
							@Override
							public void done(List<AVObject> list, AVException e) {
								if (e != null) {
									e.printStackTrace();
									if (listener != null) {
										listener.onError();
									}
								} else {
									if (list != null && list.size() != 0) {
										mainOpSoundsByType.clear();
										mainOpSoundById.clear();
										for (AVObject obj : list) {
											String soundId = obj.getString("soundId");
											int optype = obj.getInt("optype");
											// A MainOp row whose soundId is not among the loaded
											// sounds is logged and skipped. A sound named by
											// several rows keeps the optype of the last row but is
											// added to each type's list.
											OnLineSound onlineSound = onlineSoundById.get(soundId);
											if(onlineSound==null){
												Log.e(tag, "no onlinesound found! id = "+soundId);
											}else {
												onlineSound.optype = optype;
												if(optype == OnLineSound.OP_TYPE_TOPBANNER){
													// Only top-banner rows carry a cover image; its url
													// is taken from the cfimage file.
													onlineSound.topcoversrc = obj.getAVFile("cfimage").getUrl();
												}
												if (mainOpSoundsByType.get(optype) == null) {
													mainOpSoundsByType.put(optype, new ArrayList<OnLineSound>());
												}
												mainOpSoundsByType.get(optype).add(onlineSound);
												mainOpSoundById.put(onlineSound.id, onlineSound);
											}
										}
										//write to cache
										new Thread() {
											@Override
											public void run() {
												try (PrintWriter writer = new PrintWriter(appContext.getFilesDir().getPath()+ File.separator+"main_op.xml")) {
												xstream.toXML(mainOpSoundsByType,writer);
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										}.start();

										//update ui
										if(listener!=null){
											// The listener is called here on whatever thread the
											// cloud callback runs on. It is called only after both
											// queries return non-empty results; errors and empty
											// results reach onError and onEmpty.
											listener.onLoaded();
										}
									}else{
										Log.w(tag,"no main op sounds found");
										if (listener != null) {
											listener.onEmpty();
										}
									}
								}
							}
						});
					} else {
						Log.w(tag,"no online sounds found");
						if (listener != null) {
							listener.onEmpty();
						}
					}
				}
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread and reads back the two files that loadOnlineSounds
	 * writes. A missing onlinesounds.xml reports onEmpty and leaves the caches untouched.
	 */
	public void restoreOnlineSounds(Context context, final OnlineSoundListener listener) {
		final String path = context.getFilesDir().getPath();
		File onlineSoundFile = new File(path + File.separator
				+ "onlinesounds.xml");
		if (!onlineSoundFile.exists()) {
			if (listener != null) {
				listener.onEmpty();
			}
		}else {
			// Cleared before reading, so a failed or empty read leaves the online caches empty.
			onlineSoundsByCategory.clear();
			onlineSoundById.clear();
			try (FileInputStream in = new FileInputStream(path + File.separator + "onlinesounds.xml")) {
				SparseArray<List<OnLineSound>> onlineSounds = (SparseArray<List<OnLineSound>>) xstream.fromXML(in);

				if(onlineSounds == null || onlineSounds.size() ==0){
					if (listener != null) {
						listener.onEmpty();
					}
					return;
				}
				for (int i=0;i<onlineSounds.size();i++){
					int category = onlineSounds.keyAt(i);
					List<OnLineSound> sounds = onlineSounds.get(category);
					onlineSoundsByCategory.put(category, sounds);
					for(OnLineSound sound:sounds){
						onlineSoundById.put(sound.id, sound);
					}
				}
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
				if (listener != null) {
					listener.onEmpty();
				}
				return;
			}catch(Exception ex){
				ex.printStackTrace();
				if (listener != null) {
					listener.onError();
				}
				return;
			}
			// By this point the online caches are filled; a missing or empty main_op.xml still
			// reports onEmpty, with the main op caches either untouched or left cleared.
			File mainOp = new File(path + File.separator + "main_op.xml");
			if(!mainOp.exists()) {
				if (listener != null) {
					listener.onEmpty();
				}
				return ;
			}else{
				//load all main op data and update ui

				mainOpSoundsByType.clear();
				mainOpSoundById.clear();
				try (FileInputStream in = new FileInputStream(path + File.separator + "main_op.xml")) {
					SparseArray<List<OnLineSound>> mainOpSounds = (SparseArray<List<OnLineSound>>) xstream.fromXML(in);
					if(mainOpSounds == null || mainOpSounds.size() ==0){
						if (listener != null) {
							listener.onEmpty();
						}
						return ;
					}
					for (int i=0;i<mainOpSounds.size();i++){
						int category = mainOpSounds.keyAt(i);
						List<OnLineSound> sounds = mainOpSounds.get(category);
						mainOpSoundsByType.put(category, sounds);
					for(OnLineSound sound:sounds){
						mainOpSoundById.put(sound.id, sound);
					}
					}
					// This early return is what lets the unguarded onLoaded call below assume a
					// non-null listener.
					if (listener == null) {
						return;
					}
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
					if (listener != null) {
						listener.onEmpty();
					}
					return;
				}catch(Exception ex){
					ex.printStackTrace();
					if (listener != null) {
						listener.onError();
					}
					return;
				}
				listener.onLoaded();
			}

		}

	}

	/**
	 * Fills the mix caches on the thread that runs it, using the SoundStore loader with the
	 * service as context. Cancellation is checked only after loading, so cancel stops the service
	 * notification and the loaded flag but not the load itself.
	 */
	private class LoadTask implements Runnable {

		/**
		 * The ContentCache whose clearCaches and loaded flag run uses.
		 */
		ContentCache owner;

		/**
		 * Both flags are volatile because cancel and isRunning are called from other threads while
		 * run updates them on the loader thread.
		 */
		private volatile boolean	cancelled;

		private volatile boolean	running;
		/**
		 * Held weakly so that a pending load does not keep the service alive.
		 */
		private WeakReference<SoundClubService> serviceRef;

		void cancel()
		{
			cancelled = true;
		}

		boolean isRunning()
		{
			return running;
		}

		public void run()
		{
			running = true;
			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
			owner.clearCaches();
			SoundClubService clubService = serviceRef.get();
			SparseArray<ArrayList<MixSound>> groups = SoundStore.loadSounds(clubService);
			for (int i = 0 ; i < groups.size() ; i++) {
				ArrayList<MixSound> group = groups.get(i);
				mixSoundsByCategory.put(i, group);
				for(MixSound sound:group) {
					mixSoundById.put(sound.getId(), sound);
					mixSounds.add(sound);
				}
			}
			if(!cancelled) {
				clubService.notifyCallback();
			}
			if (!cancelled) {
				owner.loaded = true;
			}
			running = false;
		}
	}
}
