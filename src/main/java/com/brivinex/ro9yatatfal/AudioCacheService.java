/*
 * Runs an Android service that keeps a per-file map of cached audio downloads and drives helper
 * services that download audio, save the map, load it and update maps for files that are not
 * current. Requests arrive either as start intents dispatched in onStartCommand or as direct calls
 * through the binder returned by onBind. Results come back as local broadcasts caught by four
 * inner receivers, which update the current AudioCacheMap, adjust the foreground download
 * notification and rebroadcast BROADCAST_* events to the app. The current map and its file name,
 * the static cacheMaps registry, the pendingUrls set and the activeDownloads counter are shared by
 * all of these paths. When the last tracked download ends, the service saves the map if it changed
 * and leaves the foreground.
 */
package com.brivinex.ro9yatatfal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener{
	/*
	 * Incoming ACTION SET
	 */
    private static final String ACTION_PREFIX = "com.brivinex.ro9yatatfal.AudioCache.action.";

    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_PREFIX +"DELETE";

    /*
     * Outgoing BROADCAST SET
     */
    private static final String BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.AudioCache.broadcast.";

    /**
     * Download events (DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE) carry EXTRA_FROM_URI and
     * EXTRA_TO_PATH; ERROR and STATUS_CHANGE name the item in EXTRA_FILE, and STATUS_CHANGE adds
     * the CacheItem.Status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX +"ERROR";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    /**
     * SAVED, LOADED and CANCELLED name the cache file in EXTRA_FILENAME, while DELETED uses the
     * same URI and path extras as the download events.
     */
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX +"SAVED";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX +"LOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX +"CANCELLED";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX +"DELETED";

    /*
     * Incoming broadcasts from the helper services
     */
    private static final String DOWNLOADER_BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.FileDownloader.broadcast.";

    /**
     * Replies matched by FileDownloaderReceiver, which reads EXTRA_FROM_URI and
     * EXTRA_AUDIO_CACHE_FILENAME from each one; the latter is compared with currentFileName to
     * decide whether the reply concerns the current map.
     */
    private static final String DOWNLOADER_DOWNLOADED = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
    private static final String DOWNLOADER_CANCELLED = DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String DOWNLOADER_ERROR = DOWNLOADER_BROADCAST_PREFIX + "ERROR";

    private static final String SAVER_BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.AudioCacheSaver.broadcast.";

    /**
     * Replies matched by AudioCacheSaverReceiver; only a reply naming savingFile in EXTRA_FILENAME
     * is acted on.
     */
    private static final String SAVER_SAVED = SAVER_BROADCAST_PREFIX + "SAVED";
    private static final String SAVER_CANCELLED = SAVER_BROADCAST_PREFIX + "CANCELLED";
    private static final String SAVER_ERROR = SAVER_BROADCAST_PREFIX + "ERROR";

    private static final String LOADER_BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.AudioCacheLoader.broadcast.";

    /**
     * Replies matched by AudioCacheLoaderReceiver; EXTRA_MERGE_AND_DELETE on them switches between
     * the normal load path and the merge path.
     */
    private static final String LOADER_LOADED = LOADER_BROADCAST_PREFIX + "LOADED";
    private static final String LOADER_FILE_NOT_FOUND = LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = LOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String LOADER_ERROR = LOADER_BROADCAST_PREFIX + "ERROR";

    private static final String UPDATER_BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.AudioCacheUpdater.broadcast.";

    /**
     * Replies matched by AudioCacheUpdaterReceiver, keyed by EXTRA_KEY rather than EXTRA_FROM_URI.
     */
    private static final String UPDATER_SAVED = UPDATER_BROADCAST_PREFIX + "SAVED";
    private static final String UPDATER_CANCELLED = UPDATER_BROADCAST_PREFIX + "CANCELLED";
    private static final String UPDATER_ERROR = UPDATER_BROADCAST_PREFIX + "ERROR";

    /**
     * Action set on the request to AudioCacheUpdater when a finished download belongs to a cache
     * file other than the current one.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.brivinex.ro9yatatfal.AudioCacheUpdater.action.SET_DOWNLOADED";

    /*
     * Internal use: intent extras
     */
    public static final String EXTRA_PREFIX = "com.brivinex.ro9yatatfal.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX +"STATUS";
    public static final String EXTRA_FILE = EXTRA_PREFIX +"FILE";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX +"FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX +"TO_PATH";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX +"OVERWRITE";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX +"AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX +"AUTOPLAY_INTENT";
    /**
     * Names the cache file in save and load requests, in helper replies and in the SAVED, LOADED
     * and CANCELLED broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX +"ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX +"MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX +"ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX +"ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX +"AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX +"TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX +"UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = EXTRA_PREFIX +"KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX +"PATH";
    /**
     * Byte counts read from DOWNLOADER_PROGRESS; both default to 0 when absent.
     */
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX +"PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX +"TOTAL_BYTES";

    /**
     * Channel id for the download notification; onCreate creates the channel only on Android O and
     * later.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * SharedPreferences file where markNotFound stores NOTFOUND_PREFIX + fileName mapped to true.
     */
    private static final String AUDIO_CACHE_PREFS = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    LocalBroadcastManager localBroadcastManager;

    /**
     * Name under which cacheMap is registered and saved. It stays empty until setCurrentFile runs;
     * after that, ACTION_SAVE_CACHE and ACTION_LOAD_CACHE requests without a name fall back to it.
     */
    String currentFileName = "";
    /**
     * File to load once the save in progress ends. Each saver reply loads it and resets it to
     * empty, and loadFile clears it when it starts that same file.
     */
    private String nextFileName = "";
    /**
     * Each of these holds the name of the file being saved or loaded, or is empty when idle. A
     * request for the same name is dropped while it is set, and helper replies naming another file
     * are ignored.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Time of the last status change or load; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * lastSaveTime is set when the saver reports SAVED for savingFile. activeDownloads rises with
     * each foreground start from startDownload, falls with receiver replies for tracked downloads,
     * and is clamped at zero.
     */
    private long lastSaveTime;
    private int activeDownloads;

    /**
     * Registry of maps by cache file name. It is static, so it outlives a service instance;
     * registerMap creates it lazily as a ConcurrentHashMap, and getMap reads it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Extra status observer; itemListener forwards each change to it when it is non-null.
     */
    private CacheStatusListener.StatusCallback listener;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives deletion results from the map and turns them into BROADCAST_DELETED or into a
     * BROADCAST_ERROR carrying the localized message, keyed by the entry's key.
     */
    private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {

            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built with the field initializers, so it exists before onCreate; it has no statusCallback
     * until onCreate attaches itemListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
        defaultCacheSize(), mapListener);

    /**
     * Created once by getNotificationBuilder and reused, so text and progress set on it carry over
     * to the next build unless set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager ;

    /**
     * URIs whose download was started or reported as running. It is null whenever empty, because
     * the receivers drop it after removing the last entry.
     */
    private Set<String> pendingUrls;

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before the receivers are registered below and before
        // any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker gets this context before startDownload and deleteCachedFile query
        // it.
        ConnectivityChecker.setContext(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older releases the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, secret lockscreen visibility and no badge, lights or vibration keep
            // the download notification quiet.
            NotificationChannel mChannel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map, so this only replaces a null map or the
        // shared AudioCacheMap.EMPTY instance. Either way, the current map then reports status
        // changes to itemListener.
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(
                defaultCacheSize(), mapListener);
        } else if(cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                defaultCacheSize(), mapListener);
        }
        cacheMap.statusCallback = itemListener;

        // Each receiver is registered once per instance, guarded by its null field, and
        // unregistered in onDestroy; all four listen only on the local broadcast bus.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts empty so that the first save request is not taken for a
                // duplicate.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile starts empty for the same reason in loadFile.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each start intent performs one action; ACTION_START only brings the service up, so later
     * binds or commands find it running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent is expected to carry an action, which the branches below compare with
        // the ACTION_* constants.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // starting the service is all this action does
        } else if (action.equals(ACTION_SAVE_CACHE)){
            // A missing or empty EXTRA_FILENAME falls back to currentFileName; if both are empty,
            // the name stays empty and saveToCache does nothing.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With EXTRA_ONLY_IF_CHANGED true, the save runs only when lastChangeTime is later
            // than lastSaveTime; without it, the request always reaches saveFile.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)){
            // Same fallback as for saving; loadFile then ignores an empty name or one that is
            // already loading.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)){
            // The status arrives as an enum constant name. Only an exact match, such as READY for
            // CacheItem.Status.READY, calls setStatus, so an unknown or null string changes
            // nothing.
            String status = intent.getStringExtra(EXTRA_STATUS);
            for (CacheItem.Status value : CacheItem.Status.values()) {
                if (value.name().equals(status)) {
                    setStatus(intent.getStringExtra(EXTRA_FROM_URI), value);
                }
            }
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_AUTOPLAY_INTENT may be absent and give null; startDownload then leaves it off
            // the downloader request.
            String uriString = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(uriString, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            String uriString = intent.getStringExtra(EXTRA_FROM_URI);
            // The result is not used here; the outcome reaches the app as BROADCAST_DELETED or
            // BROADCAST_ERROR from the deletion callback.
            deleteCachedFile(uriString);
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until it is started again explicitly.
        return Service.START_NOT_STICKY;
	}

    @Override
	public boolean onUnbind(Intent intent) {
        // return true if you want onRebind to fire
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder, parameterized with this service, is created for every bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {

        // Receivers are unregistered first, so no helper reply can reach the service while it
        // shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving must happen before cacheMap is cleared below, because saveToCache needs the map.
        // It starts the saver only when there are unsaved changes and currentFileName is set.
        saveIfChanged();

        // The map may stay in the static cacheMaps registry after this instance is gone, so its
        // callbacks into this service are detached first.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.entryListener = null;
        }
        cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
    	super.onTaskRemoved(rootIntent);
	}

	@Override    
	public void onLowMemory() {
    	super.onLowMemory();
	}
	//End System and Service related

    private void startForegroundNotification(Notification notification) {

        // Each call raises activeDownloads by one; the receivers undo this for tracked downloads
        // and call stopForeground when the count reaches zero. Every call posts under the same id,
        // replacing the previous notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification,
            notification);
    }

    /**
     * Sent when startDownload finds the item cached and its file on disk, in place of a new
     * download.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE. It is used for saver and
     * loader failures and for downloader errors that come without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in EXTRA_ERROR_MESSAGE and the URI or key in EXTRA_FILE.
     */
    void broadcastErrorMessage(String uriString, final String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uriString);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Installed as statusCallback on whichever map is current. Every status change stamps
     * lastChangeTime, which keeps hasUnsavedChanges true until the next save, then broadcasts
     * BROADCAST_STATUS_CHANGE with the status name and forwards the change to listener.
     */
    private CacheStatusListener.StatusCallback itemListener = new StatusCallback() {
        @Override
        public void onStatusChanged(
            String uri, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Saves under currentFileName; an empty current name makes saveToCache return without doing
     * anything.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveToCache(currentFileName, cacheMap);
        }
    }

    final void saveFile(String fileName) {
        saveToCache(fileName, cacheMap);
    }

    /**
     * Registers the map under fileName first, so getMap(fileName) returns it while the saver runs,
     * then records savingFile and starts AudioCacheSaver as a foreground service. A second call
     * for the same name before the saver replies is dropped; a different name replaces savingFile,
     * so replies for the earlier name are then ignored.
     */
    private void saveToCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0){
            if (map != null) {
                if (!fileName.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, map);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    savingFile = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService and records loadingFile, so repeated
     * requests for the same name are dropped until a loader reply clears it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0){
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0){
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName != null && fileName.length() > 0){
            return cacheMaps != null? cacheMaps.get(fileName):null;
        }
        return null;
    }

    /**
     * Without a registered map, a fresh one becomes current, is registered, and a load is
     * requested. With one, it is rewired to this service's listeners and, when saveCurrent is true
     * and it differs, the current map's entries are merged into it before it becomes current.
     * currentFileName changes in both cases.
     */
    final void setCurrentFile(String fileName, boolean saveCurrent) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(
                defaultCacheSize(), mapListener);
            cacheMap.statusCallback = itemListener;
            registerMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // update new references with fresh data
            map.entryListener = mapListener;
            map.statusCallback = itemListener;
            if (saveCurrent) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms give true; a later save at 6000 ms gives
     * false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Created lazily; adding a URI that is already present changes nothing, since this is a set.
     */
    private void addPendingUrl(String uriString) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uriString);
    }

    /**
     * False for a null URI or when no download is tracked.
     */
    final boolean isPending(String uriString) {
        return pendingUrls != null && uriString != null &&
            pendingUrls.contains(uriString);
    }

    /**
     * Shortcut with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String uriString) {
        return startDownload(uriString, false, false, null);
    }

    /**
     * The title, icon, category and ongoing flag are set once; setOnlyAlertOnce keeps later
     * progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context,
                AUDIO_CACHE_NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean startDownload(String uriString, boolean overwrite, boolean autoPlay,
                                       final PendingIntent autoPlayIntent) {

        // A URI that is already tracked returns true at once, so a second request neither queues
        // another download nor raises activeDownloads.
        boolean isDownloading = isPending(uriString);
        if (isDownloading) {
            return true;
        }

        if (cacheMap != null) {
            if (uriString != null && uriString.length() > 0) {
                // Without overwrite, a cached entry whose file still exists is only marked READY
                // and reported. If the file is gone, the code falls through to a new download.
                if (!overwrite && cacheMap.isCached(uriString)) {

                    String path = cacheMap.getPath(uriString);
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        cacheMap.setStatus(uriString, CacheItem.Status.READY);
                        broadcastAlreadyCached(uriString, path);
                        return true;
                    }
                }

                if (ConnectivityChecker.isConnected()) {
                    // Only a queued download counts in activeDownloads and shows the notification.
                    startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                    // The status is set to QUEUED before the request goes out; the receiver later
                    // moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                    cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);
                    final File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs(); // create if necessary
                    // createFileName gives the on-disk name and setFileName stores it on the entry
                    // before getPath is read for EXTRA_TO_PATH.
                    final String fileNameAsHash = cacheMap.createFileName(uriString);
                    cacheMap.setFileName(uriString, fileNameAsHash);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uriString);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uriString));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    // The current cache file name travels with the request, so the reply can be
                    // matched to this map even if the current file has changed by then.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, AudioCacheService.this.currentFileName);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    }
                    // With overwrite the downloader fetches the file again even when it is there.
                    intent.putExtra(EXTRA_OVERWRITE, overwrite);
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    startService(intent);
                    // The URI is tracked only after the request has been started; the DOWNLOADING
                    // reply adds it again, which the set ignores.
                    addPendingUrl(uriString);
                    return true;
                }
            }
        }

        // Reached with a null map, a null or empty URI, or no connectivity; nothing is changed in
        // these cases.
        return false;
    }

    /**
     * Returns true once the entry is cached, even when its path is empty and nothing is deleted.
     * Returns false when there is no map, the URI is empty, there is no connectivity or the entry
     * is not cached.
     */
    public final boolean deleteCachedFile(final String uriString) {
        if (cacheMap != null) {
            if (uriString != null && uriString.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (cacheMap.isCached(uriString)) {
                        final String path = cacheMap.getPath(uriString);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // Deletion runs through FileDeleter. On success the entry is
                                // unmarked and set READY before BROADCAST_DELETED goes out;
                                // otherwise an error naming the path is broadcast.
                                final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            cacheMap.setDownloaded(uriString, false);
                                            cacheMap.setStatus(uriString, CacheItem.Status.READY);
                                            broadcastDeleted(uriString, path);
                                        } else {
                                            broadcastErrorMessage(uriString,
                                                getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                                deleter.execute(path);
                            } else {
                                // A missing file needs no deletion, so the entry is reset at once
                                // and no broadcast is sent.
                                cacheMap.setDownloaded(uriString, false);
                                cacheMap.setStatus(uriString, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Accessors from here on fall back to an empty string, false or CacheItem.empty() when there
     * is no current map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getDirectory();
        }
        return ret;
    }

    public final CacheItem getItem(String key) {
        CacheItem ret;
        if (cacheMap != null) {
            ret = cacheMap.getItem(key);
        } else {
            ret = CacheItem.empty();
        }
        return ret;
    }

    public final boolean isDownloaded(String key) {
        boolean ret = false;
        if (cacheMap != null) {
            // Reports whether the entry is marked downloaded.
            ret = cacheMap.isCached(key);
        }
        return ret;
    }

    public final boolean isCached(String key) {
        boolean ret = false;
        if (cacheMap != null) {
            ret = cacheMap.isCached(key);
        }
        return ret;
    }

    /**
     * Setters from here on do nothing while cacheMap is null.
     */
    public final void setFlag(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressStatus(
        String key, int progress, CacheItem.Status status) {

        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public final String getPath(String key) {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getPath(key);
        }
        return ret;
    }

    public final String getFileName(String key) {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getFileName(key);
        }
        return ret;
    }

    /**
     * Handles downloader replies. A reply is applied to the current map when its cache file name
     * equals currentFileName or when the current map already has the URI; only the DOWNLOADED
     * branch also acts for other cache files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            final String audioCacheFileName = intent.
                getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // Example: a download started while file A was current replies with A. If B is current
            // now, forCurrent is false, and the reply affects this map only if B also holds that
            // URI.
            final boolean forCurrent =
                audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                final String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    // The URI is marked DOWNLOADING and tracked, so a later startDownload for it
                    // returns early.
                    if (forCurrent || cacheMap.hasItem(uriString)) {
                        final String outputPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(uriString,
                            CacheItem.Status.DOWNLOADING);
                        addPendingUrl(uriString);
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_DOWNLOADING);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra(EXTRA_FROM_URI, uriString);
                        localIntent.putExtra(EXTRA_TO_PATH, outputPath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                final String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {

                    if (forCurrent || cacheMap.hasItem(uriString)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // notify cache map here
                        cacheMap.setDownloaded(uriString, true);
                        cacheMap.setStatus(uriString,
                            CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        // When the request asked for autoplay, the PendingIntent is fired; a
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            final PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cancelEx) {}
                            }
                        }

                        // wasPending must be computed before the URI leaves pendingUrls, because
                        // isPending would be false afterwards. A reply for the current file counts
                        // even if the URI is untracked.
                        final boolean wasPending = forCurrent || isPending(uriString);

                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uriString, path);

                        // Only tracked downloads lower activeDownloads; at zero, the map is saved
                        // if it changed and the foreground notification is removed. Example: two
                        // started downloads give 2, the first reply makes it 1, and the second
                        // makes it 0 and triggers the save.
                        if (wasPending) {

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a reply about another cache file, all original extras are copied onto an
                    // AudioCacheUpdater request together with the file name, key and path. This
                    // can run after the branch above when the current map also holds the URI.
                    if (!forCurrent) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                            uriString != null && !uriString.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            final Intent serviceIntent =
                                new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            serviceIntent.putExtra(EXTRA_KEY, uriString);
                            serviceIntent.putExtra(EXTRA_PATH, path);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if (DOWNLOADER_PROGRESS.equals(action)) {
                final String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {

                    if (forCurrent || cacheMap.hasItem(uriString)) {
                        final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String outputPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The notification shows only the last path segment; for example, a path
                        // ending in /abc.mp3 shows abc.mp3.
                        final String name = outputPath != null ? fileNameOf(outputPath) : "";
                        // Byte counts are cast to int for setProgress: 500000 of 2000000 draws a
                        // quarter-full bar, and counts above Integer.MAX_VALUE wrap when cast.
                        // Using the startForeground id updates the foreground notification.
                        Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification,
                            notification);
                    }
                }
            }

            if (DOWNLOADER_CANCELLED.equals(action)) {
                final String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {

                    if (forCurrent || cacheMap.hasItem(uriString)) {

                        // The entry keeps status CANCELLED. Tracking and counting are undone as
                        // for a finished download, with no broadcast besides the status change.
                        cacheMap.setStatus(uriString,
                            CacheItem.Status.CANCELLED);

                        final boolean wasPending = forCurrent || isPending(uriString);

                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uriString);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if (DOWNLOADER_ERROR.equals(action)) {
                final String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {

                    if (forCurrent || cacheMap.hasItem(uriString)) {

                        // The downloader's message is passed on when present; otherwise the
                        // generic error without a file is sent.
                        cacheMap.setStatus(uriString,
                            CacheItem.Status.ERROR);

                        final String messageDownloader = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        if (messageDownloader != null && messageDownloader.length() > 0) {
                            broadcastErrorMessage(uriString, messageDownloader);
                        } else {
                            broadcastError();
                        }

                        final boolean wasPending = forCurrent || isPending(uriString);

                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uriString);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Without EXTRA_MERGE_AND_DELETE, a loaded file becomes current only
     * if it is still currentFileName; with it, the loaded file's map takes in the current one and
     * the file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_LOADED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // The load counts as a change, so the merged map is written on the next
                        // saveIfChanged.
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // setCurrentFile picks up the map registered under this name. If none
                        // exists, it makes a new map and calls loadFile; when loadFile started
                        // this load, that call does nothing, because loadingFile still holds the
                        // name until it is cleared below.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            }

            if (LOADER_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress is reported as cancelled; replies for other names are
                // ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // On the merge path, a missing file is only recorded in preferences; on the normal
                // path, the app gets a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if (LOADER_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors on the merge path are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads finished under another cache file, keyed by EXTRA_KEY.
     * A saved reply always broadcasts BROADCAST_DOWNLOADED, and the tracking and count bookkeeping
     * runs only while the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String filePath = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {
                        final PendingIntent autoplayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cancelEx) {}
                        }
                    }

                    // If the current map did not hold the URI, the downloader reply skipped its
                    // bookkeeping, so the key is still pending here and the count drops now. If
                    // the map did hold it, the key was already removed, and only the broadcast
                    // goes out.
                    final boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }

            // Cancelled and failed updates only undo tracking and counting; no broadcast is sent
            // for them.
            if (UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    final boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    final boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for savingFile only. SAVED stamps lastSaveTime, which makes
     * hasUnsavedChanges false until the next change, and broadcasts BROADCAST_SAVED; every outcome
     * clears savingFile and then starts the load queued in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_SAVED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        lastSaveTime = System.currentTimeMillis();

                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_SAVED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(localIntent);

                        savingFile = "";
                        // The queued load starts only once the save has ended, whether it
                        // succeeded, was cancelled or failed.
                        if (nextFileName != null && nextFileName.length() > 0) {
                            loadFile(nextFileName);
                            nextFileName = "";
                        }
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        broadcastCancelled(fileName);

                        savingFile = "";
                        if (nextFileName != null && nextFileName.length() > 0) {
                            loadFile(nextFileName);
                            nextFileName = "";
                        }
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        broadcastError();

                        savingFile = "";
                        if (nextFileName != null && nextFileName.length() > 0) {
                            loadFile(nextFileName);
                            nextFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Folds the current map into the map registered under another file and retires that file. The
     * registered map becomes current and is registered under currentFileName, the stored file is
     * deleted, the name is marked not found, and its registry entry is removed. Returns false for
     * an empty name, the current name or a name with no registered map.
     */
    private boolean mergeAndDelete(final String fileName) {

        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap map = getMap(fileName);
                if (map != null) {
                    // update new references with fresh data
                    map.entryListener = mapListener;
                    map.statusCallback = itemListener;
                    if (map != cacheMap) {
                        if (cacheMap != null) {
                            map.mergeFrom(cacheMap);
                        }
                    }
                    cacheMap = map;
                    registerMap(currentFileName, cacheMap);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; deletion runs asynchronously and its result is ignored.
                    File file = getFileStreamPath(fileName);
                    final String path = file.getAbsolutePath();

                    if (file.exists()) {
                        final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                            }
                        });
                        deleter.execute(path);
                    }
                    // The not-found mark is written right away, without waiting for the deletion.
                    markNotFound(this, fileName);
                    if(fileName != null && fileName.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(fileName);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the context explicitly, so it can be called without a service instance. Null or empty
     * names are ignored, and apply writes the flag asynchronously.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs =
                context.getSharedPreferences(AUDIO_CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Cuts after the last slash, or after the last backslash when there is no slash: /a/b.mp3
     * gives b.mp3, c:\x\y.mp3 gives y.mp3, b.mp3 stays b.mp3, and null gives an empty string.
     */
    private static String fileNameOf(String toPath) {
        if (toPath == null) {
            return "";
        }
        int index = toPath.lastIndexOf('/');
        if (index < 0) {
            index = toPath.lastIndexOf('\\');
        }
        return 0 <= index ?
            toPath.substring(index + 1) : toPath;

    }

    /**
     * The size every AudioCacheMap here is built with.
     */
    static int defaultCacheSize() {
        return 1024;
    }
}
