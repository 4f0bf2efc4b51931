/*
 * Exercises AudioCacheService under Robolectric against the stub podcast host, which is started
 * from stubs/host/files, and in some tests against a local slow HTTP server. Before each test,
 * bind gets the service instance from Services, calls onBind, and takes the bound object back out
 * of the binder's serviceReference. The tests then drive it with startDownload, deleteItem,
 * cancelDownload and switchCache. They check results through the service's own queries and through
 * the broadcasts the shadow application recorded. Downloads, deletes and loads finish off the test
 * thread, so every check is preceded by a services.await on the state it needs.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Same path as stubs/host/files/audio/32244_1.wav, whose bytes the first test compares with the
   * downloaded copy.
   */
  static final String EPISODE = "http://localhost:8224/audio/32244_1.wav";
  private final Application app = RuntimeEnvironment.getApplication();
  private final Services services = new Services();
  private AudioCacheService cache;
  /**
   * Stays null unless a test starts the slow server; stopSlowServer closes it after each test.
   */
  private HttpServer slowServer;

  @Before
  public void bind() throws Exception {
    PodcastHost.start(new File("stubs/host/files"));
    // Set before binding, so the service sees external storage as mounted from its first call.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ServiceBinder<?> binder = (ServiceBinder<?>) services.get(AudioCacheService.class)
        .onBind(new Intent("com.lanrera.juz.free.AudioCache.action.START"));
    // The binder only wraps the service; serviceReference yields the very instance whose methods
    // the tests call.
    cache = (AudioCacheService) binder.serviceReference.get();
  }

  @After
  public void stopSlowServer() {
    if (slowServer != null) {
      // A delay of zero stops at once; a handler still blocked on its latch ends up in its catch
      // when the connection drops.
      slowServer.stop(0);
    }
  }

  /**
   * Returns one extra from each recorded broadcast with the given action, in send order.
   * String.valueOf turns an enum or a missing extra into its text or "null". A copy of the
   * recorded list is iterated, so broadcasts that service threads add in the meantime don't
   * disturb the loop.
   */
  private List<String> sent(String action, String extra) {
    List<String> values = new ArrayList<>();
    for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
      if (intent.getAction().equals(action)) {
        values.add(String.valueOf(intent.getExtras().get(extra)));
      }
    }
    return values;
  }

  /**
   * The loop overwrites found on every match, so the latest broadcast with the action wins; null
   * when there is none.
   */
  private Intent last(String action) {
    Intent found = null;
    for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
      found = intent.getAction().equals(action) ? intent : found;
    }
    return found;
  }

  @Test
  public void downloadsAnEpisodeThenFindsItInTheCache() throws Exception {
    // The third argument comes back as the AUTOPLAY extra of the DOWNLOADED broadcast checked
    // below.
    assertTrue(cache.startDownload(EPISODE, false, true));
    services.await(() -> cache.isCached(EPISODE));

    // Exactly three status changes, in this order, for one fresh download.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"),
        sent("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE",
            "com.lanrera.juz.free.extra.STATUS"));
    Intent downloaded = last("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED");
    assertTrue(downloaded.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false));
    File file = new File(downloaded.getStringExtra("com.lanrera.juz.free.extra.TO_PATH"));
    assertEquals(cache.getFilePath(EPISODE), file.getPath());
    byte[] served = Files.readAllBytes(new File("stubs/host/files/audio/32244_1.wav").toPath());
    assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    // The final progress broadcast counts the whole file, so progress and total both equal the
    // served length.
    Intent progress = last("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS");
    assertEquals(served.length, progress.getLongExtra("com.lanrera.juz.free.extra.PROGRESS_BYTES", 0));
    assertEquals(served.length, progress.getLongExtra("com.lanrera.juz.free.extra.TOTAL_BYTES", 0));

    // A repeat request for a cached episode still returns true, but it only announces
    // ALREADY_IN_CACHE with the same path and leaves the status at READY.
    assertTrue(cache.startDownload(EPISODE, false, false));
    Intent again = last("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
    assertEquals(file.getPath(), again.getStringExtra("com.lanrera.juz.free.extra.TO_PATH"));
    assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(EPISODE));

    // With true as the first argument the service downloads again despite the cached copy, and the
    // item gets a new file path.
    assertTrue(cache.startDownload(EPISODE, true, false));
    assertNotEquals(file.getPath(), cache.getFilePath(EPISODE));
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheRecord() throws Exception {
    cache.startDownload(EPISODE, false, false);
    services.await(() -> cache.isCached(EPISODE));
    File file = new File(cache.getFilePath(EPISODE));

    // Deletion finishes asynchronously, hence the await before checking the file.
    assertTrue(cache.deleteItem(EPISODE));
    services.await(() -> !cache.isCached(EPISODE));

    assertFalse(file.exists());
    // A deleted item goes back to READY rather than to a separate "gone" status.
    assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(EPISODE));
    assertEquals(EPISODE, last("com.lanrera.juz.free.AudioCache.broadcast.DELETED")
        .getStringExtra("com.lanrera.juz.free.extra.FROM_URI"));

    // Second round: onDestroy is called right after deleteItem, and the file must still disappear,
    // with a second DELETED broadcast.
    cache.startDownload(EPISODE, false, false);
    services.await(() -> cache.isCached(EPISODE));
    File again = new File(cache.getFilePath(EPISODE));
    assertTrue(cache.deleteItem(EPISODE));
    cache.onDestroy();
    services.await(() -> !again.exists() && sent("com.lanrera.juz.free.AudioCache.broadcast.DELETED",
        "com.lanrera.juz.free.extra.FROM_URI").size() == 2);
  }

  /** Serves any path a chunk at a time, holding the rest until released; /page as HTML. */
  static CountDownLatch startSlowServer(HttpServer server) {
    CountDownLatch release = new CountDownLatch(1);
    // Every path answers 200 with a declared length of 65536, which is 16384 bytes sent at once
    // plus 49152 after the release.
    server.createContext("/", exchange -> {
      // Only the exact path /page is served as text/html; the error test relies on that for its
      // content-type rejection.
      boolean page = exchange.getRequestURI().getPath().equals("/page");
      exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
      exchange.sendResponseHeaders(200, 65536);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[16384]);
        out.flush();
        // Waits at most 10 seconds, then writes the rest whether released or not, so a missed
        // countDown only delays the response.
        release.await(10, TimeUnit.SECONDS);
        out.write(new byte[49152]);
      } catch (Exception e) {
        // the client went away
      }
    });
    server.start();
    return release;
  }

  private CountDownLatch startSlowServer() throws Exception {
    // Port 0 lets the system choose a free loopback port, read back through
    // getAddress().getPort().
    slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    return startSlowServer(slowServer);
  }

  @Test
  public void cancelStopsOnlyTheDownloadItNames() throws Exception {
    CountDownLatch release = startSlowServer();
    String slow = "http://localhost:" + slowServer.getAddress().getPort() + "/slow.wav";
    cache.startDownload(slow, false, false);
    // The first progress broadcast shows that the slow download has received its first 16384 bytes
    // and is stalled mid-transfer.
    services.await(() -> last("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS") != null);
    cache.startDownload(EPISODE, false, false);

    // This cancel names only EPISODE, so the slow download that is already running must stay
    // DOWNLOADING.
    app.startService(new Intent("com.lanrera.juz.free.FileDownloader.action.CANCEL", null, app,
        FileDownloader.class).putExtra("com.lanrera.juz.free.extra.FROM_URI", EPISODE));
    services.await(() -> true);
    assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(slow));

    cache.cancelDownload(slow);
    services.await(() -> true);
    // Cancelling the slow download must not make the downloader service stop itself.
    assertFalse(shadowOf(services.get(FileDownloader.class)).isStoppedBySelf());
    // Releasing the server lets the rest of the slow response go out, and the cancelled transfer
    // then ends.
    release.countDown();
    services.await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED);
    services.await(() -> cache.isCached(EPISODE));
    // Gives any late broadcast from the cancelled transfer time to arrive before the checks that
    // no ERROR and no extra DOWNLOADED was sent.
    Thread.sleep(200);
    services.await(() -> true);

    assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(slow));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
    // The partial file of the cancelled download is removed.
    assertFalse(new File(cache.getFilePath(slow)).exists());
    assertEquals(null, last("com.lanrera.juz.free.FileDownloader.broadcast.ERROR"));
    assertEquals(List.of(EPISODE), sent("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED",
        "com.lanrera.juz.free.extra.FROM_URI"));
  }

  @Test
  public void downloadErrorsAreBroadcastWithTheirMessage() throws Exception {
    String missing = "http://localhost:8224/audio/missing.wav";
    // The stub host has no such file, and the ERROR broadcast carries the HTTP 404 in its message.
    cache.startDownload(missing, false, false);
    services.await(() -> cache.getStatus(missing) == CacheItem.CacheStatus.ERROR);
    assertTrue(last("com.lanrera.juz.free.AudioCache.broadcast.ERROR")
        .getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE").contains("404"));

    CountDownLatch release = startSlowServer();
    // Released at once, so the server sends the whole body without stalling.
    release.countDown();
    String page = "http://localhost:" + slowServer.getAddress().getPort() + "/page";
    cache.startDownload(page, false, false);
    services.await(() -> cache.getStatus(page) == CacheItem.CacheStatus.ERROR);
    // The text/html response is refused with this exact message, and nothing is cached for it.
    assertEquals("Unacceptable content-type.",
        last("com.lanrera.juz.free.AudioCache.broadcast.ERROR")
            .getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE"));
    assertFalse(cache.isCached(page));
  }

  @Test
  public void switchingCacheFilesSavesAndLoadsEachOnesRecords() throws Exception {
    // Each switch saves the records of the cache file being left, then loads the named one; the
    // count of LOADED broadcasts tells when a load has finished.
    cache.switchCache("Podcast32244_cache.dat");
    services.await(() -> last("com.lanrera.juz.free.AudioCache.broadcast.LOADED") != null);
    cache.setProgress(EPISODE, 5000);

    cache.switchCache("Podcast32246_cache.dat");
    services.await(() -> sent("com.lanrera.juz.free.AudioCache.broadcast.LOADED",
        "com.lanrera.juz.free.extra.FILENAME").size() == 2);
    // An episode with no saved progress in the newly loaded file reads -1.
    assertEquals(-1, cache.getProgress(EPISODE));
    cache.setProgress(EPISODE, 7000);

    cache.switchCache("Podcast32244_cache.dat");
    services.await(() -> sent("com.lanrera.juz.free.AudioCache.broadcast.LOADED",
        "com.lanrera.juz.free.extra.FILENAME").size() == 3);
    assertEquals(5000, cache.getProgress(EPISODE));
    cache.switchCache("Podcast32246_cache.dat");
    services.await(() -> sent("com.lanrera.juz.free.AudioCache.broadcast.LOADED",
        "com.lanrera.juz.free.extra.FILENAME").size() == 4);
    assertEquals(7000, cache.getProgress(EPISODE));
    // The first switch sends no SAVED. Each later switch, to 32246, 32244 and 32246, saves the
    // file being left: 32244, 32246, 32244.
    assertEquals(List.of("Podcast32244_cache.dat", "Podcast32246_cache.dat",
        "Podcast32244_cache.dat"), sent("com.lanrera.juz.free.AudioCache.broadcast.SAVED",
        "com.lanrera.juz.free.extra.FILENAME"));
  }
}
