/*
 * Keeps an in-memory map of audio items keyed by URI for one named cache file, and hands the slow
 * work to other services: downloads, loading and saving of cache files, and updates to cache files
 * that are not current. Those services answer with local broadcasts; the four inner receivers turn
 * the answers into item status changes and re-broadcast them under this service's own actions. A
 * static registry maps cache file names to maps, so a map can be found by name and swapped in as
 * the current one. Each queued download raises a counter that keeps the service in the foreground,
 * and each download result lowers it; when it reaches zero, unsaved changes are saved and the
 * notification is removed. onCreate must run before any broadcasting method, because it sets
 * broadcastManager and registers the receivers.
 */
package com.belteno.bobmarley;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file that `cache` belongs to; empty until selectCache runs. It is the
     * default name for the save and load actions, and it is stamped on each download so
     * FileDownloaderReceiver can tell whether a result belongs to the current map.
     */
    String currentFilename = "";
    /**
     * Name of the save whose result is awaited, or empty when none is. Saver broadcasts for any
     * other name are ignored, and a second request for the same name starts no second save.
     */
    private String savingFile;
    /**
     * Name of the load whose result is awaited, or empty. It blocks a duplicate load of the same
     * name; a load of a different name replaces it, and later results for the earlier name are
     * then ignored except where another check matches them.
     */
    private String loadingFile;
    /**
     * A cache file to load once the current save succeeds, is cancelled or fails. It is cleared
     * when loadCache starts that file or when that file's load completes as the current file.
     */
    private String queuedFilename = "";
    /**
     * This counts calls to startForegroundNotification. It is decremented when a download tracked
     * here finishes, is cancelled or fails, or when a download request queues none. It is clamped
     * at zero, and foreground mode ends only when it reaches zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download queued here or reported as running by the downloader. It is created on
     * first use and set back to null once it is empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver field is null while unregistered; onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and nulls the field.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional outside listener; statusListener forwards every status change to it after
     * broadcasting.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * These are wall-clock milliseconds. hasChanged is true only while the last change is newer
     * than the start of the last confirmed save, so a change made while a save runs is saved later.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Wall-clock time at which the latest save was started. It becomes lastSaveTime only when that
     * same save reports SAVED, so a save that is cancelled or fails leaves hasChanged true.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification and the progress updates share one
     * builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance in the process and reachable through the static getCacheMap and
     * registerCache. A ConcurrentHashMap accepts no null key or value, so registerCache removes an
     * entry when given a null map.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Called by a map after it has tried to delete an item's file; the result becomes either a
     * DELETED broadcast or an ERROR broadcast carrying the path. Every map created here, or made
     * current through selectCache or a merge, gets this listener.
     */
    private AudioCacheMap.DeletionListener evictionListener = new AudioCacheMap.DeletionListener() {
        @Override
        public final void onDeleted(final String uri, final String file,
                                    final boolean deleted) {
            if (deleted) {
                // Inform listeners that this file has been deleted.
                broadcastDeleted(uri, file);
            } else {
                // The message is the unable_to_delete_file string resource, formatted with the
                // file that could not be removed.
                broadcastErrorFor(uri,
                        AudioCacheService.this.getString(
                                R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * A field initializer runs before statusListener, which is declared below, has been assigned,
     * so this map starts without a status listener; onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

    /**
     * Records the change time first, so hasChanged turns true and the next saveIfChanged writes
     * the change. It then sends STATUS_CHANGE with the status enum's name and the URI, and passes
     * the same values to the outside listener, if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String uri,
                                          final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();

            intent.setAction("com.belteno.bobmarley.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belteno.bobmarley.extra.STATUS",
                    status.name());
            intent.putExtra("com.belteno.bobmarley.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (null != listener) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * The same value is passed to the constructor of every map created in this service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The count rises before startForeground. Because the notification id is a constant, several
     * downloads share and replace a single foreground notification rather than stacking.
     */
    private void startForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(
                R.id.audio_download_notification,
                notification);
    }

    /**
     * This undoes startForegroundNotification for a download request that queued no download.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        // Decrement, then clamp: with one download active, the count goes 1 to 0, unsaved changes
        // are saved and the notification is removed; with a count already at 0, it would go to -1
        // and is reset to 0.
        if (0 >= activeDownloads) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A null or empty key is ignored. The registry is created the first time a non-empty key is
     * given, even when the map given is null.
     */
    public static void registerCache(final String key,
                                     final AudioCacheMap cacheToRegister) {
        if (null != key && 0 < key.length()) {
            if (null == cacheMap) {
                cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null != cacheMap) {
                if (null != cacheToRegister) {
                    cacheMap.put(key, cacheToRegister);
                } else {
                    cacheMap.remove(key);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag for this name from the private "AudioCacheService" preferences,
     * which markNotFound writes. An empty name returns false without reading preferences, and a
     * name that was never marked also reads false.
     */
    static boolean isNotFound(final Context context,
                              final String filename) {
        if (0 < filename.length()) {
            final SharedPreferences sharedPrefs = context
                    .getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sharedPrefs) {
                return sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Only the file name travels in the intent; the map is first registered under that name in the
     * static registry, where getCacheMap can return it. Requests with a null or empty name, or
     * with no map, do nothing.
     */
    private void startSaver(final String filename,
                             final AudioCacheMap cacheToSave) {
        if (null != filename && 0 < filename.length() && null != cacheToSave) {
            // A request for the name already saving is dropped. A different name replaces
            // savingFile, after which results for the earlier save no longer match and are
            // ignored.
            if (!filename.equals(savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, cacheToSave);
                intent.putExtra("com.belteno.bobmarley.extra.FILENAME",
                        filename);
                savingFile = filename;
                // The start time is taken before the saver is launched, so any change made while
                // it runs is newer than this time and keeps hasChanged true after SAVED.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat calls startForegroundService on API 26 and later and startService
                // on older releases.
                ContextCompat.startForegroundService(this,
                        intent);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when nothing
     * is registered under the key.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        return null == key || 0 == key.length() || null == cacheMap ? null
                : cacheMap.get(key);
    }

    /**
     * The write goes through apply, so it is stored asynchronously; isNotFound reads the same key.
     * A null or empty name writes nothing.
     */
    private static void markNotFound(final Context context,
                                     final String filename) {
        if (null != filename && 0 < filename.length()) {
            final SharedPreferences sharedPrefs = context
                    .getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sharedPrefs) {
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    final void saveCache(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Uses currentFilename, so while it is empty startSaver does nothing, even when there are
     * changes.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Both times start at 0, so the first status change makes this true. Example: a save starts at
     * 1000, an item changes at 1500, and SAVED arrives at 2000; lastSaveTime becomes 1000, which
     * is less than 1500, so the item is still due for saving.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    public final void setStatusListener(
            final AudioCacheApi.StatusListener statusChangeListener) {
        listener = statusChangeListener;
    }

    /**
     * After onDestroy, cache is null and this and the other item setters do nothing.
     */
    public final void setItemStatus(final String uri,
                                     final CacheItem.Status status) {
        if (null != cache) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * When no map is registered under the name, a new empty map is made current and registered,
     * and its loader is started; the loader's LOADED for the current name later calls this again
     * with replacePrevious set, and that second call finds the registered map. Both paths set
     * currentFilename.
     */
    final void selectCache(final String filename,
                            final boolean replacePrevious) {
        AudioCacheMap cacheToUse = getCacheMap(filename);

        if (null == cacheToUse) {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            // onDestroy removes these listeners, and a registered map may have been set up by
            // another instance, so they are attached again before the map becomes current.
            cacheToUse.deletionListener = evictionListener;
            cacheToUse.statusListener = statusListener;

            if (replacePrevious) {
                // The map being replaced is merged into the chosen one, so entries held in memory
                // are not dropped; no merge runs when both are the same instance.
                if (null != cache && cacheToUse != cache) {
                    cacheToUse.merge(cache);
                }
            }
            cache = cacheToUse;
        }
        currentFilename = filename;
    }

    /**
     * With no map, an empty item is returned rather than null.
     */
    public final CacheItem getItem(final String uri) {
        if (null != cache) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Answers whether the map holds an entry for the URI, which isCached narrows to entries whose
     * cached flag is set.
     */
    public final boolean isTracked(final String uri) {
        if (null != cache) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean isCached(final String uri) {
        if (null != cache) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Both path getters return an empty string when there is no map.
     */
    public final String getFilePath(final String uri) {
        if (null != cache) {
            return cache.getPath(uri);
        }
        return "";
    }

    public final String getFileName(final String uri) {
        if (null != cache) {
            return cache.getFileName(uri);
        }
        return "";
    }

    /**
     * The return value is true when the file is already pending, when it is already on disk, or
     * when a download was queued. It is false for a null or empty name, when there is no cache, or
     * when storage is unavailable. The foreground notification is started before these checks, and
     * stopped again when no download was queued.
     */
    public final boolean download(final String uri,
                                   final boolean overwrite, final boolean autoplay,
                                   final PendingIntent autoplayIntent) {
        // A URI already pending returns before the counter is raised, so a repeated request adds
        // no second foreground count.
        if (isPending(uri)) {
            return true;
        }

        // The builder is shared, and progress updates put a file name into the content text, so it
        // is cleared here before the notification is built.
        final Notification notification = getNotificationBuilder()
                .setContentText("").build();

        // The count is raised before any check. Every path below either queues a download, leaving
        // the count for a download result to lower, or lowers it again through
        // stopForegroundNotification.
        startForegroundNotification(notification);

        if (null != cache && null != uri && 0 < uri.length()) {
            // Only when overwrite is false and the cached flag is set is the existing file looked
            // for; if the flag is set but the file is gone, the code falls through and downloads
            // again.
            if (!overwrite && cache.isCached(uri)) {
                final String destination = cache.getPath(uri);
                final File destFile = new File(destination);

                if (destFile.exists()) {
                    // The item is marked READY, and ALREADY_IN_CACHE carries both the URI and the
                    // existing path, so a listener can use the file without waiting for a
                    // download.
                    cache.setStatus(uri, CacheItem.Status.READY);
                    final Intent intent = new Intent();

                    intent.setAction("com.belteno.bobmarley.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.belteno.bobmarley.extra.FROM_URI",
                            uri);
                    intent.putExtra(
                            "com.belteno.bobmarley.extra.TO_PATH",
                            destination);
                    broadcastManager.sendBroadcast(intent);
                    stopForegroundNotification();
                    return true;
                }
            }
            // When storage is unavailable, the item keeps its status, and control reaches the end
            // of the method, which undoes the foreground count and returns false.
            if (StorageState.isAvailable()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);

                final File cacheDirectory = new File(cache.getDirectory());

                // Creates the cache directory and any missing parents before the downloader writes
                // into it.
                cacheDirectory.mkdirs();

                // The generated name is stored on the item before cache.getPath(uri) is read for
                // TO_PATH.
                final String file = cache.generateFileName(uri);
                ArrayList<String> unacceptableMimeTypes;
                final Intent intent = new Intent(this, FileDownloader.class);

                cache.setFileName(uri, file);
                intent.putExtra("com.belteno.bobmarley.extra.FROM_URI",
                        uri);
                intent.putExtra("com.belteno.bobmarley.extra.TO_PATH",
                        cache.getPath(uri));
                intent.putExtra(
                        "com.belteno.bobmarley.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.belteno.bobmarley.extra.AUTOPLAY",
                        autoplay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of incoming results
                // with currentFilename, to tell downloads for the current map from downloads for
                // another cache file.
                intent.putExtra(
                        "com.belteno.bobmarley.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                intent.putExtra(
                        "com.belteno.bobmarley.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (null != autoplayIntent) {
                    intent.putExtra(
                            "com.belteno.bobmarley.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                intent.putExtra(
                        "com.belteno.bobmarley.extra.OVERWRITE", false);
                unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.belteno.bobmarley.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                // Marking the URI pending after the downloader starts makes later download calls
                // for it return true at once; it leaves the set on a downloader or updater result.
                addPendingDownload(uri);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Downloads without overwriting, autoplay or an autoplay intent.
     */
    public final boolean download(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true as soon as the item's cached flag is set and its path is non-empty, whether the
     * file exists or the later deletion succeeds; that outcome arrives only as a DELETED or ERROR
     * broadcast. It returns false for an empty URI, no map, unavailable storage, an item whose
     * flag is not set, or an empty path.
     */
    public final boolean delete(final String uri) {
        if (null != cache && null != uri && 0 < uri.length()) {
            if (StorageState.isAvailable()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getPath(uri);
                    if (null != path && 0 < path.length()) {
                        final File file = new File(path);
                        if (file.exists()) {
                            final AudioCacheMap itemCache = cache;
                            // The deletion runs through FileDeleteTask with the path; only when it
                            // reports success are the cached flag cleared and the status reset to
                            // READY.
                            FileDeleteTask backgroundCleanup = new FileDeleteTask(
                                    new FileDeleteTask.Callback() {

                                        @Override
                                        public final void onFinished(
                                                boolean deleted) {
                                            if (deleted) {
                                                itemCache.setCached(uri, false);
                                                itemCache.setStatus(uri,
                                                        CacheItem.Status.READY);
                                                broadcastDeleted(uri,
                                                        path);
                                            } else {
                                                broadcastErrorFor(
                                                        uri,
                                                        getString(
                                                                R.string.unable_to_delete_file,
                                                                path));
                                            }
                                        }
                                    });

                            // The callback updates the map that held the item when the task was
                            // created, even when the service is gone or another map is current.
                            backgroundCleanup.execute(path);
                        } else {
                            // The file is already gone, so the flags are cleared at once and no
                            // DELETED broadcast is sent.
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void setItemSize(final String uri,
                                   final int itemSize) {
        if (null != cache) {
            cache.setSize(uri, itemSize);
        }
    }

    public final void setItemStatusAt(final String uri,
                                       final int statusLevel, final CacheItem.Status status) {
        if (null != cache) {
            cache.setStatusAt(uri, statusLevel, status);
        }
    }

    /**
     * The pinned value is stored through setCached, the same flag that a finished download sets
     * and delete clears.
     */
    public final void setItemPinned(final String uri,
                                     final boolean pinned) {
        if (null != cache) {
            cache.setCached(uri, pinned);
        }
    }

    /**
     * Starts the loader unless the same name is already loading. The name becomes loadingFile
     * before the loader starts, and it is removed from the queue if it was the queued file. A null
     * or empty name does nothing.
     */
    final void loadCache(final String filename) {
        if (null != filename && 0 < filename.length()) {
            if (!filename.equals(loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(
                        "com.belteno.bobmarley.extra.FILENAME",
                        filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * DOWNLOADED and DELETED carry the same FROM_URI and TO_PATH extras; every broadcast here adds
     * CATEGORY_DEFAULT and goes through the in-process LocalBroadcastManager.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();

        intent.setAction("com.belteno.bobmarley.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belteno.bobmarley.extra.FROM_URI", fromUri);
        intent.putExtra("com.belteno.bobmarley.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();

        intent.setAction("com.belteno.bobmarley.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belteno.bobmarley.extra.FROM_URI", fromUri);
        intent.putExtra("com.belteno.bobmarley.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();

        intent.setAction("com.belteno.bobmarley.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belteno.bobmarley.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses channel id "audio_cache", the channel onCreate creates on API 26 and later. Ongoing
     * keeps the notification from being swiped away, and alert-once keeps repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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

    /**
     * A generic error: FILE is an empty string and no ERROR_MESSAGE is sent, unlike
     * broadcastErrorFor.
     */
    final void broadcastError() {
        final Intent intent = new Intent();

        intent.setAction("com.belteno.bobmarley.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belteno.bobmarley.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(final String uri, final String message) {
        final Intent intent = new Intent();

        intent.setAction("com.belteno.bobmarley.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belteno.bobmarley.extra.ERROR_MESSAGE",
                message);
        intent.putExtra("com.belteno.bobmarley.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created lazily, because the result handlers set it back to null when it empties.
     */
    private void addPendingDownload(final String uri) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the extra is the cache file name, not a
     * URI.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();

        intent.setAction("com.belteno.bobmarley.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belteno.bobmarley.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when no set exists or the URI is null.
     */
    final boolean isPending(final String uri) {
        return null != pendingDownloads && null != uri
                && pendingDownloads.contains(uri);
    }

    public final String getCachePath() {
        if (null != cache) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * A client that binds gets a ServiceBinder holding this instance and calls its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because the receiver registrations below and every broadcast method use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id must match the one the notification builder uses. Low importance with no
            // badge, lights or vibration keeps the download notification quiet, and the secret
            // lock-screen visibility hides it on the lock screen.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map is made only when none exists or the current one is the EMPTY instance; otherwise
        // the map from the field initializer is kept.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }

        // statusListener was still null when the field initializer built the map, so it can only
        // be attached here.
        cache.statusListener = statusListener;

        // Each filter lists exactly the actions its receiver handles, with CATEGORY_DEFAULT to
        // match the category every broadcast adds.
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belteno.bobmarley.FileDownloader.broadcast.DOWNLOADED");
            intentFilter
                    .addAction("com.belteno.bobmarley.FileDownloader.broadcast.DOWNLOADING");
            intentFilter
                    .addAction("com.belteno.bobmarley.FileDownloader.broadcast.PROGRESS");
            intentFilter
                    .addAction("com.belteno.bobmarley.FileDownloader.broadcast.CANCELLED");
            intentFilter
                    .addAction("com.belteno.bobmarley.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver,
                        intentFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.belteno.bobmarley.AudioCacheSaver.broadcast.SAVED");
            saverFilter
                    .addAction("com.belteno.bobmarley.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter
                    .addAction("com.belteno.bobmarley.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver,
                        saverFilter);
                // No save is in flight for a fresh receiver, so the marker starts empty; a null
                // marker would otherwise sit here until the first save.
                savingFile = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.belteno.bobmarley.AudioCacheLoader.broadcast.LOADED");
            loaderFilter
                    .addAction("com.belteno.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter
                    .addAction("com.belteno.bobmarley.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter
                    .addAction("com.belteno.bobmarley.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver,
                        loaderFilter);
                // Starts empty for the same reason as savingFile.
                loadingFile = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.belteno.bobmarley.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter
                    .addAction("com.belteno.bobmarley.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter
                    .addAction("com.belteno.bobmarley.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver,
                        updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFile was cleared just above, so the final save of currentFilename is not skipped
        // as already running; its result reaches no receiver of this instance, since they are all
        // unregistered.
        saveIfChanged();

        // The map stays in the static registry after this service is gone, so the listeners are
        // removed to keep its callbacks from reaching a destroyed service.
        if (null != cache) {
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                               final int startId) {

        // Each action below reads its own extras; an action not listed does nothing.
        final String action = intent.getAction();

        // Starting the service is enough here: onCreate has already registered the receivers.
        if (action.equals("com.belteno.bobmarley.AudioCache.action.START")) {
            // no-op
        } else if (action
                .equals("com.belteno.bobmarley.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.belteno.bobmarley.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // saveCache does nothing.
            if ((null == filename || 0 == filename.length())
                    && null != currentFilename && 0 < currentFilename.length()) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only while hasChanged is true; without it,
            // the save always runs.
            final boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.belteno.bobmarley.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action
                .equals("com.belteno.bobmarley.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.belteno.bobmarley.extra.FILENAME");

            if ((null == filename || 0 == filename.length())
                    && null != currentFilename && 0 < currentFilename.length()) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action
                .equals("com.belteno.bobmarley.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent
                    .getStringExtra("com.belteno.bobmarley.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.belteno.bobmarley.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(
                    "com.belteno.bobmarley.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent
                    .getParcelableExtra("com.belteno.bobmarley.extra.AUTOPLAY_INTENT");
            // The result of download is not reported back to the sender of the intent.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action
                .equals("com.belteno.bobmarley.AudioCache.action.DELETE")) {
            String fromUri = intent
                    .getStringExtra("com.belteno.bobmarley.extra.FROM_URI");
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles the results of the save started by startSaver. Each branch acts only when the
     * result's name equals savingFile, then clears savingFile and loads any queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.belteno.bobmarley.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                final String filename = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    // Only a confirmed save moves lastSaveTime, and it moves to the save's start
                    // time rather than the current time, so changes made during the save remain
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent broadcast = new Intent();

                    broadcast
                            .setAction("com.belteno.bobmarley.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.belteno.bobmarley.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if (null != queuedFilename && 0 < queuedFilename.length()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.belteno.bobmarley.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                final String filename = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so hasChanged
                    // stays true and a later saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (null != queuedFilename && 0 < queuedFilename.length()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.belteno.bobmarley.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                final String filename = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (null != queuedFilename && 0 < queuedFilename.length()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader. A LOADED result falls into one of three cases: a load
     * flagged MERGE_AND_DELETE folds another cache file into the current map; a load of
     * currentFilename makes the loaded map current; any other load that matches loadingFile just
     * clears it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.belteno.bobmarley.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                final String filename = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FILENAME");
                if (null != filename && 0 < filename.length()) {
                    if (intent
                            .getBooleanExtra(
                                    "com.belteno.bobmarley.extra.MERGE_AND_DELETE",
                                    false)) {
                        boolean merged = false;

                        // Merge the loaded cache into the current one, then delete its file.
                        if (0 < filename.length()
                                && !filename.equals(currentFilename)) {
                            // Here the loaded map for the other file is the target of the merge:
                            // the current map is merged into it, it becomes current, and it is
                            // registered under currentFilename.
                            AudioCacheMap cacheToMerge = getCacheMap(filename);

                            if (null != cacheToMerge) {
                                cacheToMerge.deletionListener = evictionListener;
                                cacheToMerge.statusListener = statusListener;

                                if (cacheToMerge != cache
                                        && null != cache) {
                                    cacheToMerge.merge(cache);
                                }
                                cache = cacheToMerge;
                                registerCache(currentFilename, cache);
                                // The merged cache file in the app's private files directory is
                                // deleted in the background; it is also flagged as not found and
                                // removed from the registry under its old name, so it is not
                                // loaded again.
                                final File mergedFile = getFileStreamPath(filename);
                                final String fileToDelete = mergedFile
                                        .getAbsolutePath();
                                if (mergedFile.exists()) {
                                    final FileDeleteTask backgroundCleanup = new FileDeleteTask(
                                            new FileDeleteTask.Callback() {
                                                @Override
                                                public final void onFinished(
                                                        final boolean removed) {
                                                    // the result is not used
                                                }
                                            });

                                    backgroundCleanup
                                            .execute(fileToDelete);
                                }
                                markNotFound(AudioCacheService.this,
                                        filename);
                                if (null != filename && 0 < filename.length()
                                        && null != cacheMap) {
                                    cacheMap.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marking a change makes the merged content count as unsaved, so the
                            // next saveIfChanged writes it under currentFilename.
                            lastChangeTime = System
                                    .currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // selectCache now finds the map the loader registered under this name and
                        // merges the map used in the meantime into it, so changes made while
                        // loading are kept.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.belteno.bobmarley.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                final String filename = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.belteno.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                final String filename = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FILENAME");
                // In merge mode, a missing file is only flagged as not found and no error is
                // broadcast; otherwise an error is broadcast only when it is the file being
                // loaded.
                if (intent
                        .getBooleanExtra(
                                "com.belteno.bobmarley.extra.MERGE_AND_DELETE",
                                false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.belteno.bobmarley.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                final String filename = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FILENAME");
                // Loader errors in merge mode are dropped without a broadcast.
                if (!intent
                        .getBooleanExtra(
                                "com.belteno.bobmarley.extra.MERGE_AND_DELETE",
                                false)
                        && null != filename && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater, which FileDownloaderReceiver starts for downloads that
     * belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.belteno.bobmarley.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                final String uri = intent
                        .getStringExtra("com.belteno.bobmarley.extra.KEY");
                if (null != uri && 0 < uri.length()) {
                    final String file = intent
                            .getStringExtra("com.belteno.bobmarley.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                            "com.belteno.bobmarley.extra.AUTOPLAY", false);
                    // The autoplay intent is sent only when AUTOPLAY is set; if it has already
                    // been cancelled, the exception is ignored and processing continues.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.belteno.bobmarley.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // The foreground count is lowered only for URIs in pendingDownloads, which
                    // hold only downloads this instance queued or saw start; DOWNLOADED is
                    // broadcast in both cases.
                    if (isPending(uri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, file);
                        activeDownloads--;
                        if (0 >= activeDownloads) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, file);
                    }
                }
            } else if ("com.belteno.bobmarley.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                final String uri = intent
                        .getStringExtra("com.belteno.bobmarley.extra.KEY");
                if (null != uri && 0 < uri.length()) {
                    // A cancelled or failed update releases the pending URI and its foreground
                    // count, but sends no broadcast of its own.
                    if (isPending(uri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (0 >= activeDownloads) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belteno.bobmarley.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                final String uri = intent
                        .getStringExtra("com.belteno.bobmarley.extra.KEY");
                if (null != uri && 0 < uri.length()) {
                    if (isPending(uri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (0 >= activeDownloads) {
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
     * Handles the downloader's broadcasts. A result is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent
                    .getStringExtra("com.belteno.bobmarley.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast; a missing AUDIO_CACHE_FILENAME makes this false.
            final boolean isCurrent = null != cacheFilename
                    && cacheFilename.equals(currentFilename);

            if ("com.belteno.bobmarley.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length()
                        && (isCurrent || cache.contains(fromUri))) {
                    final String destination = intent
                            .getStringExtra("com.belteno.bobmarley.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding the URI here also tracks downloads queued by another instance or
                    // another cache file, so their later results lower the foreground count.
                    addPendingDownload(fromUri);
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.belteno.bobmarley.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belteno.bobmarley.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.belteno.bobmarley.extra.TO_PATH", destination);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // This is a separate if, not an else-if, but since the actions differ, only one of the
            // two branches can match a given broadcast.
            if ("com.belteno.bobmarley.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FROM_URI");

                if (null != fromUri && 0 < fromUri.length()) {
                    if (isCurrent || cache.contains(fromUri)) {
                        final String destination = intent
                                .getStringExtra("com.belteno.bobmarley.extra.TO_PATH");
                        boolean wasCounted = false;

                        // The cached flag is set before the status change, so anything reacting to
                        // DOWNLOADED already sees the item as cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent
                                .getBooleanExtra(
                                        "com.belteno.bobmarley.extra.AUTOPLAY",
                                        false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra(
                                            "com.belteno.bobmarley.extra.AUTOPLAY_INTENT");

                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();

                                } catch (final PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Checked before the URI leaves the pending set, since removing it first
                        // would make isPending false. Example: a download for the current file
                        // that never sent DOWNLOADING is not pending, but isCurrent still counts
                        // it, matching the count raised by download.
                        if (isCurrent || isPending(fromUri)) {
                            wasCounted = true;
                        }

                        // The URI leaves the pending set even when the result was not counted.
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, destination);

                        if (wasCounted) {
                            activeDownloads--;
                            if (0 >= activeDownloads) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is handed to the updater.
                    if (!isCurrent) {
                        final String destination = intent
                                .getStringExtra("com.belteno.bobmarley.extra.TO_PATH");
                        // The updater is started only when the cache file name, the URI and the
                        // destination are all non-empty.
                        if (null != cacheFilename && !cacheFilename.isEmpty()
                                && null != fromUri && !fromUri.isEmpty()
                                && null != destination
                                && !destination.isEmpty()) {
                            final Intent updateIntent = new Intent(
                                    "com.belteno.bobmarley.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (null != intent) {
                                // The updater receives every extra of the downloader's result,
                                // including autoplay, plus KEY and PATH, which
                                // AudioCacheUpdaterReceiver reads back from the updater's own
                                // result.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent
                                    .putExtra(
                                            "com.belteno.bobmarley.extra.AUDIO_CACHE_FILENAME",
                                            cacheFilename);
                            updateIntent.putExtra(
                                    "com.belteno.bobmarley.extra.KEY",
                                    fromUri);
                            updateIntent.putExtra(
                                    "com.belteno.bobmarley.extra.PATH",
                                    destination);
                            ContextCompat
                                    .startForegroundService(
                                            AudioCacheService.this,
                                            updateIntent);
                        }
                    }
                }
            } else if ("com.belteno.bobmarley.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length()
                        && (isCurrent || cache.contains(fromUri))) {
                    final long progressBytes = intent.getLongExtra(
                            "com.belteno.bobmarley.extra.PROGRESS_BYTES",
                            0L);
                    final long totalBytes = intent
                            .getLongExtra(
                                    "com.belteno.bobmarley.extra.TOTAL_BYTES",
                                    0L);
                    // The notification shows only the last path segment. Example: "/music/a.mp3"
                    // gives "a.mp3"; a path with no '/', such as "dir\\b.ogg", is split at the
                    // last backslash, giving "b.ogg"; a path with neither separator is used whole.
                    String name = "";
                    String path = intent
                            .getStringExtra("com.belteno.bobmarley.extra.TO_PATH");

                    if (null != path) {
                        final int slashPos = path.lastIndexOf('/');
                        if (slashPos < 0) {
                            final int backslashPos = path.lastIndexOf('\\');
                            if (0 <= backslashPos) {
                                name = path.substring(backslashPos + 1);
                            } else {
                                name = path;
                            }
                        } else {
                            name = path.substring(slashPos + 1);
                        }
                    }
                    // Passes the byte counts to a determinate progress bar; casting to int keeps
                    // only the low 32 bits of each value.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes,
                                    false)
                            .build();

                    // Reuses the foreground notification id, so this replaces the notification
                    // that startForeground shows rather than adding a new one.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            } else if ("com.belteno.bobmarley.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length()
                        && (isCurrent || cache.contains(fromUri))) {
                    // The status becomes CANCELLED for any matching result, but the foreground
                    // count is lowered only for the current file or a pending URI, as in the
                    // DOWNLOADED case.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (0 >= activeDownloads) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belteno.bobmarley.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.belteno.bobmarley.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length()
                        && (isCurrent || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent
                            .getStringExtra("com.belteno.bobmarley.extra.ERROR_MESSAGE");

                    // A non-empty message from the downloader is passed on together with the URI;
                    // without one, the generic error is sent, and it carries no URI.
                    if (null != errorMessage && 0 < errorMessage.length()) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent
                                .setAction("com.belteno.bobmarley.AudioCache.broadcast.ERROR");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.belteno.bobmarley.extra.FILE",
                                fromUri);
                        broadcastIntent.putExtra(
                                "com.belteno.bobmarley.extra.ERROR_MESSAGE",
                                errorMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Like cancellation, an error releases the pending URI and its foreground
                    // count, which ends foreground mode when it was the last download.
                    if (isCurrent || isPending(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (0 >= activeDownloads) {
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
