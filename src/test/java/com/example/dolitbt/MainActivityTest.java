/*
 * Drives MainActivity under Robolectric and checks what its screen shows and does: the torrent
 * path and its two radio modes, the copy dialog, the permission prompt, the start and stop buttons
 * and the status line refreshed once a second. Each test launches a fresh activity through launch,
 * and destroy tears it down afterwards unless the test already did. Tests that need a status
 * update call refresh, which sleeps past the one-second timer and then idles the main looper, so
 * they run in real time. One test puts an anonymous engine subclass into the application's
 * mDolitBT to feed fixed task info. The last test seeds the torrent's content from a bt-core
 * client on loopback and expects the app to download it in full.
 */
package com.example.dolitbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import bt.Bt;
import bt.data.file.FileSystemStorage;
import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;
import bt.net.InetPeer;
import bt.peer.IPeerRegistry;
import bt.protocol.crypto.EncryptionPolicy;
import bt.runtime.BtRuntime;
import bt.runtime.Config;

import cn.dolit.DLBT.DLBT_DOWNLOAD_STATE;
import cn.dolit.DLBT.DLBT_FILE_ALLOCATE_TYPE;
import cn.dolit.DLBT.DOWNLOADER_INFO;
import cn.dolit.DLBT.DolitBT;

import com.yanzhenjie.permission.bridge.BridgeActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * launch(true) grants both before setup. launch(false) leaves them ungranted, and the test for
	 * that case expects a permission bridge activity to be started.
	 */
	private static final String[] PERMISSIONS = { "android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.ACCESS_NETWORK_STATE" };

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Permissions are granted before setup() because setup runs the activity through create, start
	 * and resume. The denied-permission test shows that the request has already been made by then.
	 */
	private void launch(boolean grant) {
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void destroy() {
		// destroyedScreenPostsNoMoreRefreshes destroys the controller itself, so this check keeps
		// it from being destroyed a second time.
		if (!activity.isDestroyed())
			controller.destroy();
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return view(id).getText().toString();
	}

	// Waits for the 1 s Timer to post its refresh, then runs it on the main looper.
	private String refresh() throws InterruptedException {
		// 1200 ms gives the timer 200 ms of slack beyond its period. idle() then runs whatever it
		// posted, so the returned text reflects at least one refresh.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		return text(R.id.result_tv);
	}

	private void assertButtonsReset() {
		assertTrue(view(R.id.start_btn).isEnabled());
		assertFalse(view(R.id.stop_btn).isEnabled());
	}

	@Test
	public void launchShowsCachedTorrentPathInPathMode() {
		launch(true);
		// Launch is expected to have written a non-empty test.torrent into the cache directory.
		// The torrent-file start and the loopback download both rely on that file.
		assertEquals(activity.getCacheDir() + "/test.torrent", text(R.id.torrent_path));
		assertTrue(new File(text(R.id.torrent_path)).length() > 0);
		assertTrue(((RadioButton) view(R.id.radioButtonPath)).isChecked());
		assertButtonsReset();
	}

	@Test
	public void radioButtonsSwitchBetweenMagnetLinkAndCachedPath() {
		launch(true);
		view(R.id.radioButtonMagnet).performClick();
		assertTrue(text(R.id.torrent_path).startsWith("DLBT:?xt=urn:btih:"));
		view(R.id.radioButtonPath).performClick();
		assertEquals(activity.getCacheDir() + "/test.torrent", text(R.id.torrent_path));
	}

	@Test
	public void longPressThenCopyPutsTrimmedStatusOnClipboard() {
		launch(true);
		// The leading and trailing spaces check that the copied text is trimmed.
		view(R.id.result_tv).setText("  当前状态：下载中  ");
		view(R.id.result_tv).performLongClick();
		// Item 0 of the dialog that the long press opens is taken to be the copy action.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("当前状态：下载中", clipboard.getText().toString());
		assertEquals("文本已复制到粘贴板", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedPermissionShowsToast() throws InterruptedException {
		launch(false);
		// Without permissions, the next started activity should be the permission library's
		// BridgeActivity. The test then answers its request, code 1, by denying both permissions.
		Intent bridge = shadowOf(activity).getNextStartedActivity();
		assertEquals(BridgeActivity.class.getName(), bridge.getComponent().getClassName());
		Robolectric.buildActivity(BridgeActivity.class, bridge).setup().get().onRequestPermissionsResult(1, PERMISSIONS,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		// The toast arrives asynchronously, so the loop polls up to 50 times at 100 ms (about 5
		// s), idling the main looper each time, and stops as soon as any toast exists.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("拒绝权限，可能会影响APP使用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startFromTorrentFileShowsDownloadingWithTorrentSize() throws InterruptedException {
		launch(true);
		view(R.id.start_btn).performClick();
		assertFalse(view(R.id.start_btn).isEnabled());
		String status = refresh();
		// 100.00KB is the size recorded in the cached test.torrent, which matches the 100 KiB file
		// that the loopback test seeds. Passing status as the message shows the actual text if the
		// assertion fails.
		assertTrue(status, status.startsWith("当前状态：下载中  文件大小：100.00KB"));
	}

	@Test
	public void emptyFieldStartsNothingAndMissingFileFailsToStart() {
		launch(true);
		// An empty path must start nothing and leave the buttons as they were. A path to a file
		// that does not exist must instead report 启动下载失败.
		view(R.id.torrent_path).setText("");
		view(R.id.start_btn).performClick();
		assertButtonsReset();
		view(R.id.torrent_path).setText(activity.getCacheDir() + "/missing.torrent");
		view(R.id.start_btn).performClick();
		assertEquals("启动下载失败", text(R.id.result_tv));
	}

	@Test
	public void startFromMagnetLinkFetchesTorrentFirst() throws InterruptedException {
		launch(true);
		view(R.id.radioButtonMagnet).performClick();
		view(R.id.start_btn).performClick();
		String status = refresh();
		// A magnet start has no metadata yet, so the first refresh is expected to report the
		// fetching state.
		assertTrue(status, status.startsWith("当前状态：获取种子"));
	}

	@Test
	public void stopReleasesTaskAndResetsButtons() throws InterruptedException {
		launch(true);
		view(R.id.start_btn).performClick();
		view(R.id.stop_btn).performClick();
		assertButtonsReset();
		// After stop, refreshes are expected to clear the status line to empty.
		assertEquals("", refresh());
	}

	@Test
	public void p2pButtonOpensTestScreenAndStopsTask() throws InterruptedException {
		launch(true);
		view(R.id.start_btn).performClick();
		// Opening the P2P screen is expected to stop the running task. Building the started
		// activity confirms that its intent launches.
		view(R.id.buttonTestP2PTrans).performClick();
		Intent p2p = shadowOf(activity).getNextStartedActivity();
		assertEquals(P2PTransActivity.class.getName(), p2p.getComponent().getClassName());
		Robolectric.buildActivity(P2PTransActivity.class, p2p).setup();
		assertButtonsReset();
		assertEquals("", refresh());
	}

	@Test
	public void destroyedScreenPostsNoMoreRefreshes() throws InterruptedException {
		launch(true);
		controller.destroy();
		// idle() flushes anything already posted. If the timer still ran, the 1.2 s sleep would
		// leave a refresh queued and the looper would not be idle.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1200);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void terminatingAppShutsEngineDown() throws InterruptedException {
		launch(true);
		view(R.id.start_btn).performClick();
		// onTerminate is expected to shut the engine down, after which the status line is empty.
		activity.getApplication().onTerminate();
		assertEquals("", refresh());
	}

	@Test
	public void statusShowsTimeLeftOnlyWithSpeedAndErrorWithItsMessage() {
		launch(true);
		final DOWNLOADER_INFO info = new DOWNLOADER_INFO();
		MainApplication app = (MainApplication) activity.getApplication();
		// This engine returns handle 7 for any start, always reports the same info object and
		// gives a fixed error text. The test can then change fields on info and call
		// ShowDownloadInfo directly instead of waiting for the timer.
		app.mDolitBT = new DolitBT(app) {
			@Override
			public int DLBT_Downloader_Initialize(String torrentPath, String outPath, String password,
					DLBT_FILE_ALLOCATE_TYPE type, boolean b1, boolean b2, String s1, String s2, boolean b3, boolean b4) {
				return 7;
			}

			@Override
			public DOWNLOADER_INFO DLBT_GetDownloaderInfo(int handle) {
				return info;
			}

			@Override
			public String DLBT_Downloader_GetLastError(int handle) {
				return "磁盘已满";
			}
		};
		view(R.id.start_btn).performClick();
		info.state = DLBT_DOWNLOAD_STATE.BTDS_DOWNLOADING;
		// With 11 MiB in total and 1 MiB done, 10 MiB is left. At speed 0 the time left stays
		// blank; at 1 MiB/s it is 10485760 / 1048576 = 10 s, shown as 00:00:10.
		info.totalFileSize = 11 * 1048576;
		info.totalDownloadedBytes = 1048576;
		activity.ShowDownloadInfo();
		assertTrue(text(R.id.result_tv).contains("剩余时间：  下载速度：0.00B/s"));
		info.downloadSpeed = 1048576;
		activity.ShowDownloadInfo();
		assertTrue(text(R.id.result_tv).contains("剩余时间：00:00:10  下载速度：1.00MB/s"));
		// In the error state the status line carries the engine's last error text.
		info.state = DLBT_DOWNLOAD_STATE.BTDS_ERROR;
		activity.ShowDownloadInfo();
		assertTrue(text(R.id.result_tv).startsWith("当前状态：遇到错误：磁盘已满  文件大小"));
	}

	@Test
	public void downloadCompletesFromPeerOnLoopback() throws Exception {
		launch(true);
		view(R.id.start_btn).performClick();
		Path seed = Files.createTempDirectory("seed");
		// The 251-byte repeat period is not a power of two, so bytes written at a wrong offset
		// would not compare equal.
		byte[] data = new byte[100 * 1024];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251);
		Files.write(seed.resolve("test.dat"), data);
		Torrent torrent = new MetadataService().fromInputStream(activity.getAssets().open("test.torrent"));
		Config config = new Config();
		config.setAcceptorAddress(InetAddress.getLoopbackAddress());
		// Binding port 0 and reading back the port picks a free one for the seeder's acceptor.
		try (ServerSocket free = new ServerSocket(0)) {
			config.setAcceptorPort(free.getLocalPort());
		}
		// This matches the plaintext policy and disabled standard extensions that DolitBT's
		// startup sets, so the two runtimes can connect.
		config.setEncryptionPolicy(EncryptionPolicy.REQUIRE_PLAINTEXT);
		BtRuntime seeder = BtRuntime.builder(config).disableStandardExtensions().build();
		Bt.client(seeder).storage(new FileSystemStorage(seed)).torrent(() -> torrent).build().startAsync();
		String status = "";
		// The app's engine listens on the first free port of a range, so each round tells the
		// seeder about every port from 9010 to 9020. It repeats for up to 30 rounds of about 1.2
		// s, until the status reads finished.
		for (int i = 0; i < 30 && !status.startsWith("当前状态：下载完成"); i++) {
			for (int port = 9010; port <= 9020; port++)
				seeder.service(IPeerRegistry.class).addPeer(torrent.getTorrentId(),
						InetPeer.build(InetAddress.getLoopbackAddress(), port));
			status = refresh();
		}
		seeder.shutdown();
		assertTrue(status, status.startsWith("当前状态：下载完成  文件大小：100.00KB  已经下载：100.00KB  当前进度：100.00%"));
		// The download lands in the cache directory as test.dat and must equal the seeded bytes
		// exactly.
		assertArrayEquals(data, Files.readAllBytes(new File(activity.getCacheDir(), "test.dat").toPath()));
	}
}
