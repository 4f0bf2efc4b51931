/*
 * Runs an Android service that holds an in-memory map of audio cache entries keyed by source URI
 * and answers CacheManager calls by forwarding them to that map. It also drives downloads,
 * deletions and persistence of the map. Loading and saving are handed to AudioCacheLoader and
 * AudioCacheSaver, and downloads to FileDownloader, each started with startService. Their results
 * come back as broadcasts caught by the three inner receivers registered in onCreate, which update
 * the map and send AudioCache broadcasts to the rest of the app. A loader or saver result is
 * accepted only when its file name matches loadFileName or saveFileName, the request in flight.
 * switchCache saves the current map first and stores the next name in pendingFileName, which the
 * saver receiver loads once that save finishes, fails or is cancelled.
 */
package com.lanrera.juz.free;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheManager method forwards to the cache field. When that field is null, as after
 * onDestroy, each returns a neutral value instead: an empty string, -1, false, NONE or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Handles results from AudioCacheLoader. A broadcast naming any file other than loadFileName
     * is ignored. So if loadCache was called for B while A was still loading, A's late result
     * cannot replace the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrera.juz.free.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    cacheFileName = fileName;
                    // The whole map is replaced by the one the loader sent back, so entries of the
                    // previous map are dropped rather than merged.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.lanrera.juz.free.extra.AUDIO_CACHE");
                    // A pending name equal to the file just loaded is already satisfied, so it is
                    // cleared to keep the saver receiver from loading it a second time.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The listener set in onCreate was attached to the previous map object. The
                    // same forwarding, a STATUS_CHANGE broadcast followed by the external
                    // listener, is attached to the new map so its status changes keep being
                    // reported.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus newStatus) {
                            sendStatusBroadcast(fromUri, newStatus);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, newStatus);
                            }
                        }
                    });
                    // Other components learn of the switch through this AudioCache LOADED
                    // broadcast, which carries the name now held in cacheFileName.
                    sendBroadcast(new Intent()
                            .setAction("com.lanrera.juz.free.AudioCache.broadcast.LOADED")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.lanrera.juz.free.extra.FILENAME", fileName));
                    // Clearing loadFileName ends the in-flight request, so a later loadCache for
                    // the same name starts a new load instead of being skipped.
                    isLoading = false;
                    loadFileName = "";
                }
            } else if ("com.lanrera.juz.free.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    // A cancelled load leaves cache and cacheFileName as they were; only the
                    // in-flight name is reset.
                    sendCancelledBroadcast(fileName);
                    isLoading = false;
                    loadFileName = "";
                }
            } else if ("com.lanrera.juz.free.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    // The loader's failure goes out through the generic error broadcast, which
                    // carries an empty FILE extra rather than the cache file name.
                    sendErrorBroadcast();
                    isLoading = false;
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver, matched against saveFileName. On SAVED, CANCELLED and
     * ERROR alike, the in-flight save is cleared and any pendingFileName set by switchCache is
     * then loaded, so the switch proceeds even if the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrera.juz.free.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    sendBroadcast(new Intent()
                            .setAction("com.lanrera.juz.free.AudioCache.broadcast.SAVED")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.lanrera.juz.free.extra.FILENAME", fileName));
                    isSaving = false;
                    saveFileName = "";
                    // Example: with cacheFileName "a.dat", switchCache("b.dat") sets pending to
                    // "b.dat" and saves "a.dat". When "a.dat" arrives here, loadCache("b.dat")
                    // starts the loader and itself clears the pending name.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    sendCancelledBroadcast(fileName);
                    isSaving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    sendErrorBroadcast();
                    isSaving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader events into the map and into AudioCache broadcasts. Each branch first
     * checks hasItem, so events for URIs the current map does not hold, for instance after a cache
     * switch, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String filePath = intent.getStringExtra("com.lanrera.juz.free.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // The DOWNLOADING broadcast passes the target path on so receivers can locate
                    // the file being written.
                    sendBroadcast(new Intent()
                            .setAction("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.lanrera.juz.free.extra.FROM_URI", uri)
                            .putExtra("com.lanrera.juz.free.extra.TO_PATH", filePath));
                }
            }
            if ("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String filePath = intent.getStringExtra("com.lanrera.juz.free.extra.TO_PATH");
                    // The downloaded flag and the DOWNLOADED status are both recorded before the
                    // broadcast goes out, so a receiver that queries the service on DOWNLOADED
                    // already sees them.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    // AUTOPLAY is relayed as received, defaulting to false when the downloader's
                    // broadcast lacks it.
                    boolean autoplay = intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                    sendBroadcast(new Intent()
                            .setAction("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.lanrera.juz.free.extra.FROM_URI", uri)
                            .putExtra("com.lanrera.juz.free.extra.TO_PATH", filePath)
                            .putExtra("com.lanrera.juz.free.extra.AUTOPLAY", autoplay));
                }
            } else if ("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // Cancellation and errors change only the item's status; the file path stored
                    // by startDownload stays in the map.
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.lanrera.juz.free.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
                    // With no message, the generic error broadcast goes out with an empty FILE
                    // extra. Otherwise the message is carried in ERROR_MESSAGE, where receivers read it.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        sendErrorBroadcast();
                    } else {
                        sendBroadcast(new Intent().setAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE", errorMessage));
                    }
                }
            }
        }
    }

    /**
     * Single external listener, replaced by setListener and possibly null. It is called after the
     * STATUS_CHANGE broadcast for each status change the map reports.
     */
    private CacheManager.CacheListener listener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, empty when none. Results for other names are ignored, and a
     * second saveCache with this same name is skipped.
     */
    private String saveFileName;
    private boolean isSaving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, empty when none; it plays the same role for the loader as
     * saveFileName does for the saver.
     */
    private String loadFileName;
    private boolean isLoading;
    /**
     * File name the current map was loaded from. It stays empty until a load succeeds, and
     * switchCache treats empty as nothing to save first. onDestroy saves the map under this name.
     */
    private String cacheFileName = "";
    // Cache file to load once the current cache has been saved
    private String pendingFileName = "";
    /**
     * The map that all CacheManager calls forward to. It is replaced wholesale when a load
     * completes and set to null in onDestroy.
     */
    private CacheManager cache = new AudioCacheMap();

    @Override
    public final CacheItem getItem(String fileName) {
        if (cache != null) {
            return cache.getItem(fileName);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheManager.CacheListener value) {
        listener = value;
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    @Override
    public final void updateProgress(String fileName, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.updateProgress(fileName, progress, status);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (cache != null) {
            cache.setFilePath(fileName, filePath);
        }
    }

    @Override
    public final void setDownloaded(String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    @Override
    public final boolean hasItem(String fileName) {
        return cache != null && cache.hasItem(fileName);
    }

    @Override
    public final boolean isCached(String fileName) {
        return cache != null && cache.isCached(fileName);
    }

    @Override
    public final int getProgress(String fileName) {
        if (cache != null) {
            return cache.getProgress(fileName);
        }
        return -1;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fileName) {
        if (cache != null) {
            return cache.getStatus(fileName);
        }
        return CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fileName) {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    @Override
    public final String getFileName(String fileName) {
        return cache != null ? cache.getFileName(fileName) : "";
    }

    @Override
    public final String createFilePath(String fileName) {
        if (cache != null) {
            return cache.createFilePath(fileName);
        }
        return "";
    }

    /**
     * Starts AudioCacheSaver with the map as a parcelable extra and the target name. Empty names
     * and a missing map are ignored. A request for the name already being saved is skipped, until
     * the saver receiver clears saveFileName.
     */
    final void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (!fileName.equals(saveFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because AudioCacheMap instances and null are the only values this
            // class assigns to cache.
            saverIntent.putExtra("com.lanrera.juz.free.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.lanrera.juz.free.extra.FILENAME", fileName);
            isSaving = true;
            saveFileName = fileName;
            startService(saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file. The new map arrives later through
     * AudioCacheLoaderReceiver, not as a return value. The guards are the same as in saveCache,
     * keyed on loadFileName.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (!fileName.equals(loadFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.lanrera.juz.free.extra.FILENAME", fileName);
            isLoading = true;
            loadFileName = fileName;
            startService(loaderIntent);
            // Starting this load satisfies a queued switch to the same file, so the pending name
            // is dropped.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches the live map to another cache file, saving the current one first when there is one;
     * newFileName must not be null. Example: cacheFileName empty loads at once. From "a.dat" to
     * "a.dat", any queued switch is only cancelled. From "a.dat" to "b.dat", "b.dat" is queued and
     * "a.dat" is saved, and the load follows in the saver receiver.
     */
    public final void switchCache(final String newFileName) {
        if (newFileName.length() <= 0) {
            return;
        }
        if (cacheFileName == null || cacheFileName.length() == 0) {
            loadCache(newFileName);
        } else if (newFileName.equals(cacheFileName)) {
            pendingFileName = "";
        } else {
            // Only the latest requested name is kept. Calling again before the save completes
            // overwrites it, while saveCache skips restarting the save of the same file.
            pendingFileName = newFileName;
            saveCache(cacheFileName);
        }
    }

    /**
     * Returns true when the file is already present or a download was started. Returns false when
     * the map, URI or external storage is unavailable. True means only that the request was
     * accepted; completion arrives through FileDownloaderReceiver.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, final boolean autoPlay) {
        final String filePath;
        File file;
        if (cache == null) {
            return false;
        }
        if (fromUri == null) {
            return false;
        }
        if (fromUri.length() <= 0) {
            return false;
        }
        // Reads as: not overwriting, and the URI is cached. Example: with overwrite=false and a
        // cached entry whose file exists, the entry is marked READY, ALREADY_IN_CACHE is broadcast
        // and no download starts. If that file is missing, or overwrite=true, control falls
        // through to a fresh download.
        if (!(overwrite || !cache.isCached(fromUri))) {
            filePath = cache.getFilePath(fromUri);
            file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanrera.juz.free.extra.TO_PATH", filePath);
                intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Storage is checked only on the download path, so an existing file is still reported
        // above even when external storage is unavailable.
        if (!StorageUtils.isExternalStorageAvailable()) {
            return false;
        }
        // QUEUED marks the item until the downloader reports DOWNLOADING.
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        // The cache directory is created if needed before a path inside it is handed out.
        File cacheDir = new File(cache.getCacheDirPath());
        cacheDir.mkdirs();
        // A freshly created path is stored for the URI on every download, replacing whatever path
        // the map held before.
        String newPath = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, newPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", fromUri);
        // The path is read back from the map, so the downloader writes exactly where the map now
        // points.
        intent.putExtra("com.lanrera.juz.free.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.lanrera.juz.free.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", autoPlay);
        // The downloader is always told not to overwrite. This call's overwrite flag only decides
        // whether an existing file short-circuits the download above.
        intent.putExtra("com.lanrera.juz.free.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.lanrera.juz.free.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        return true;
    }

    /**
     * A cancel is sent only for items whose status is DOWNLOADING. QUEUED and any other state are
     * left alone, as are a null or empty URI and a missing map.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    CacheItem.CacheStatus status = cache.getStatus(fromUri);
                    if (status == CacheItem.CacheStatus.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.lanrera.juz.free.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", fromUri);
                        startService(cancelIntent);
                    }
                }
            }
        }
    }

    /**
     * Returns true once the item is cached and storage is available, before any deletion has run;
     * the outcome is reported later by broadcast. When the stored file no longer exists, the entry
     * is only reset to not downloaded and READY, with no broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable() && cache.isCached(uri)) {
                    String path = cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (!file.exists()) {
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        } else {
                            // DeleteTask runs on the path and calls back with success. The
                            // callback uses this service's own setters, which do nothing if the
                            // map was set to null by onDestroy in the meantime.
                            new DeleteTask(new DeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    Intent intent;
                                    if (success) {
                                        setDownloaded(uri, false);
                                        setStatus(uri, CacheItem.CacheStatus.READY);
                                        intent = new Intent();
                                        intent.setAction("com.lanrera.juz.free.AudioCache.broadcast.DELETED");
                                        intent.addCategory("android.intent.category.DEFAULT");
                                        intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", uri);
                                        intent.putExtra("com.lanrera.juz.free.extra.TO_PATH", path);
                                        sendBroadcast(intent);
                                        return;
                                    }
                                    intent = new Intent();
                                    intent.setAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR");
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    // The message is built from a string resource with the path.
                                    // FILE carries the URI here, unlike the empty FILE of
                                    // sendErrorBroadcast.
                                    intent.putExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
                                    intent.putExtra("com.lanrera.juz.free.extra.FILE", uri);
                                    sendBroadcast(intent);
                                }
                            }).execute(path);
                        }
                    }
                    // Reached also when the stored path is empty; nothing is deleted then, yet
                    // true is returned.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by loader and saver cancellations. FILENAME names the cache file, but the broadcast
     * does not say whether a load or a save was cancelled.
     */
    final void sendCancelledBroadcast(String fileName) {
        sendBroadcast(new Intent()
                .setAction("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.lanrera.juz.free.extra.FILENAME", fileName));
    }

    final void sendErrorBroadcast() {
        sendBroadcast(new Intent()
                .setAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.lanrera.juz.free.extra.FILE", ""));
    }

    /**
     * The status travels as its enum name, which receivers can turn back into a CacheStatus with
     * valueOf.
     */
    final void sendStatusBroadcast(String fileName, CacheItem.CacheStatus status) {
        sendBroadcast(new Intent()
                .setAction("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.lanrera.juz.free.extra.STATUS", status.name())
                .putExtra("com.lanrera.juz.free.extra.FILE", fileName));
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The field initializer already creates a map, so a replacement happens only when cache is
     * null or the shared EMPTY instance. The forwarding listener is attached here. Each receiver
     * is registered only if its field is still null, and registering resets that receiver's
     * in-flight name and flag.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheManager.CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheStatus newStatus) {
                sendStatusBroadcast(fromUri, newStatus);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, newStatus);
                }
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.lanrera.juz.free.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.lanrera.juz.free.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.lanrera.juz.free.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, saverIntentFilter);
                isSaving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.lanrera.juz.free.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.lanrera.juz.free.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.lanrera.juz.free.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, loaderIntentFilter);
                isLoading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the flag overload is used with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered to these receivers. Older releases use the two-argument
     * form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first. Then the map is saved under cacheFileName before cache is
     * set to null, and this order matters because saveCache returns early on a null map. The
     * saver's answer to this save is no longer received here, since its receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadFileName = "";
        }
        saveCache(cacheFileName);
        if (cache != null) {
            // Clearing the listener stops the map from forwarding status changes to this service
            // once it is destroyed.
            cache.setListener((CacheManager.CacheListener) null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action. Every branch returns START_NOT_STICKY, so the system does
     * not recreate the service after killing it unless it is started again. START, SET_ITEM and
     * unknown actions do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanrera.juz.free.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.lanrera.juz.free.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
            if (fileName != null && fileName.length() != 0) {
            } else {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME
                // is missing or empty, so an unnamed save and a later unnamed load use the same
                // file.
                fileName = "com.lanrera.juz.free_cache.dat";
            }
            saveCache(fileName);
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.lanrera.juz.free.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
            if (fileName != null && fileName.length() != 0) {
            } else {
                fileName = "com.lanrera.juz.free_cache.dat";
            }
            loadCache(fileName);
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.lanrera.juz.free.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.lanrera.juz.free.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false. The boolean result of startDownload is
            // dropped, so a rejected request is not reported to the sender.
            startDownload(intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI"), intent.getBooleanExtra("com.lanrera.juz.free.extra.OVERWRITE", false), intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false));
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.lanrera.juz.free.AudioCache.action.DELETE")) {
            // The result of deleteItem is likewise ignored; outcomes reach other components only
            // through the broadcasts it sends.
            deleteItem(intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI"));
            return Service.START_NOT_STICKY;
        } else {
            return Service.START_NOT_STICKY;
        }
    }
}
