/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file into a Playlist. An
 * expand rebuilds the current playlist from four string-array resources, and a save writes the
 * current playlist to a file. Successful loads and expansions replace the static currentPlaylist,
 * which later expand and save requests then read. Each request records a LoadStatus both in the
 * status field and in private shared preferences, so the static helpers can report progress
 * without a service instance. A cancel intent acts at once in onStartCommand by flagging the
 * running loader or expander and stopping the service.
 */
package com.mivorio.dev230101.app298731;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 播放列表管理器
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio33105_PlaylistManager extends IntentService {

    /**
     * Prefix of every broadcast action this service sends; getActionPrefix returns it so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev230101.app298731.Audio33105.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives any single service instance; successful loads and expansions and
     * setCurrentPlaylist write it, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes and reads these on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so a cancel arriving on the main thread can
     * reach the running operation.
     */
    private volatile Playlist.PlaylistLoader loader; // 播放列表载入器
    private volatile Playlist.PlaylistExpander expander;
	private static final String ACTION_LOAD = "com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.action.CANCEL";

	/** action.LOAD的两个参数 */

	private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298731.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app298731.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** action.EXPAND的相关参数 */

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app298731.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app298731.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app298731.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app298731.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app298731.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** 以下是rebroadcast时释放的intent元素 */

	private static final String EXTRA_STATUS = "com.mivorio.dev230101.app298731.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app298731.PlaylistManager.extra.PLAYLIST_ID";

    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the age is measured against the moment the load
            // began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
			// Cancellation is kept apart from failure: only a failure sets ERROR_LOADING, and a
			// cancelled load leaves LOADING for onHandleIntent to replace with CANCELLED_LOADING.
			if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
				// 已取消或载入失败
				if (!loader.isCancelled()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} else {
				long age = now - loader.timestamp;
				// A max age of 0 or less turns the check off. Otherwise, with a one-day limit of
				// 86400000, a file stamped 90000000 ms ago is STALE. A timestamp later than now
				// also counts as stale.
				if (maxAgeInMilliSeconds > 0 && (age < 0 || age > maxAgeInMilliSeconds)) {
					setStatus(LoadStatus.STALE);
				} else {
					// Only a fresh, successful load builds a Playlist and notifies AudioService;
					// every other branch returns null, and the status says why.
					playlist = new Playlist(loader, this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet, otherwise the enum named by the stored
     * string.
     */
    static LoadStatus readStatus(ContextWrapper c) {
        LoadStatus retStatus = LoadStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                retStatus = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
            }
        }
        return retStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * 构建以指定的 filename 为参数的 action.LOAD 意图.
	 *
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the age check, whereas an intent without this
		// extra gets a one-day limit in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio33105_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * 作为 IntentService 的必要构造函数。
	 */
	public Audio33105_PlaylistManager() {
		super("Audio33105_PlaylistManager");
		// 作为 IntentService 的必要构造函数
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// 获取本地广播器，用于向应用其他各部分广播操作结果
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the calling thread, not in the queue, so it can interrupt
			// the request that onHandleIntent is running.
			if (ACTION_CANCEL.equals(action)) {
				// 设置取消标志
				cancelled = true;
				if (loader != null) {
					// loadPlaylist treats the CANCELLED state as cancellation rather than as
					// failure. A save in progress is also flagged this way, since the field holds
					// its loader too.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // 取消当前载入或保存
				}
				if (expander != null) {
					expander.cancel(); // 取消当前展开
				}
				// 停止服务
				stopSelf();
			}
		}
		// The cancel intent still goes to the superclass and is queued, but onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not cancelled, so a save already under way is not cut short
		// when the service is destroyed.
		if (status != LoadStatus.SAVING) { // 保存中的操作不取消
			if (loader != null) {
				if (loader.state == Playlist.PlaylistLoader.LoaderState.IDLE || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // 取消未完成的载入
				}
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.IDLE || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				expander.cancel(); // 取消未完成的展开
			}
		}

		super.onDestroy();
	}

	/**
	 * 为传递给{@link IntentService}的每个请求依次调用
	 *
	 * 处理通过 startService 传入的操作。
	 * 它们一次只处理一件事；因此，此方法中没有代码同步。
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is saved before the filename is checked, so the helpers report loading
				// even for a request that fails at once.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliSeconds = intent.getLongExtra(        // 默认一天
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING with no load attempt.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
					// Cancellation is checked after the load returns, so a cancel wins even if a
					// playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent rebroadcastIntent = new Intent();
						// PLAYLIST_LOADED carries the filename and playlist id;
						// PLAYLIST_NOT_LOADED instead carries the status name, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						rebroadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						rebroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						rebroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(rebroadcastIntent);
					} else {
						Intent rebroadcastIntent = new Intent();
						rebroadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						rebroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						rebroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(rebroadcastIntent);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Read once into a local, so the whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist notifiedPlaylist = currentPlaylist;
				if (notifiedPlaylist != null) {
					final String notifiedPlaylistId = notifiedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra and a non-empty filename; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, notifiedPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander goes into the field before building, so onStartCommand
							// and onDestroy can cancel it during addTracks and build.
							expander = new Playlist.PlaylistExpander(notifiedPlaylist.id, notifiedPlaylist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// 复制原播放列表的属性
							currentExpander.artist = notifiedPlaylist.artist;
							currentExpander.year = notifiedPlaylist.year;
							currentExpander.album = notifiedPlaylist.album;
							currentExpander.artwork = notifiedPlaylist.artwork;
							// The four resource arrays are passed in the same order they were
							// read.
							expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build(); // 展开并生成播放列表
						}
					}
					// This is checked after building, so a cancel during expansion is reported
					// even when a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, notifiedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);    // 通知音频服务
						Intent rebroadcastIntent = new Intent();
						rebroadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the optional save, so a
						// later ACTION_SAVE writes the expanded version.
						currentPlaylist = expandedPlaylist;
						rebroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(rebroadcastIntent);
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename); // 将其保存到磁盘
						}
					} else { // 其他未成功：错误
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, notifiedPlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// 取消已在 onStartCommand 中处理
			}
		}
	}

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the write and falls through to the
        // error report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // A fresh loader wraps the playlist for writing and replaces the field, so a cancel or
            // onDestroy now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) {
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        }
        // Any path that did not finish the write ends here, including the IOException case and
        // rejected inputs.
        if (!saved) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory field serves this instance's broadcasts; the preference copy serves the static
     * helpers.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // 将状态持久保存到偏好设置中
        saveStatus(STATUS_KEY, status);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void saveStatus(String preferenceName, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor settings = prefs.edit();
            if (settings != null) {
                settings.putString(preferenceName, value.name());
                settings.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name, plus whichever of filename or
     * playlist id the caller knows.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // 以下方法根据偏好设置中保存的状态判断当前正在进行的操作
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        LoadStatus status = readStatus(c);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        LoadStatus status = readStatus(c);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
}
