// Stand-in for the DolitBT SDK's engine, which no registry serves: only the members that the app
// calls. The BitTorrent work is handed on to bt-core. It holds no licence: InitAPIKey refuses every key.
package cn.dolit.DLBT;

import android.content.Context;

import bt.Bt;
import bt.BtClientBuilder;
import bt.data.file.FileSystemStorage;
import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;
import bt.protocol.crypto.EncryptionPolicy;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.runtime.Config;
import bt.torrent.TorrentSessionState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DolitBT {

	private BtRuntime runtime;
	private boolean sequential;
	private final Map<Integer, Task> tasks = new HashMap<>();
	private int lastHandle = 0;

	public DolitBT(Context context) {
	}

	// -4: the keystore and package name are not authorised. This stand-in holds no licence.
	public int InitAPIKey(String key1, String key2) {
		return -4;
	}

	// Listens on the first free port from startPort to endPort; returns -1 when none is free.
	public int DLBT_Startup(DLBT_KERNEL_START_PARAM param, String logPath, boolean useLog, String reserved) {
		for (int port = param.startPort; port <= param.endPort; port++) {
			ServerSocket probe;
			try {
				probe = new ServerSocket(port);
				probe.close();
			} catch (IOException e) {
				continue;
			}
			Config config = new Config();
			config.setAcceptorAddress(probe.getInetAddress());
			config.setAcceptorPort(port);
			config.setEncryptionPolicy(EncryptionPolicy.REQUIRE_PLAINTEXT);
			runtime = BtRuntime.builder(config).disableStandardExtensions().disableAutomaticShutdown().build();
			sequential = param.bVODMode != 0;
			return 0;
		}
		return -1;
	}

	public void DLBT_Shutdown() {
		for (Task task : tasks.values())
			task.client.stop();
		tasks.clear();
		if (runtime != null)
			runtime.shutdown();
		runtime = null;
	}

	// Returns the new task's handle, or 0 when the engine is not started or the file is no torrent.
	public int DLBT_Downloader_Initialize(String torrentPath, String outPath, String password,
			DLBT_FILE_ALLOCATE_TYPE allocateType, boolean b1, boolean b2, String s1, String s2, boolean b3, boolean b4) {
		if (runtime == null)
			return 0;
		final Torrent torrent;
		try (InputStream in = new FileInputStream(torrentPath)) {
			torrent = new MetadataService().fromInputStream(in);
		} catch (Exception e) {
			return 0;
		}
		return start(Bt.client(runtime).torrent(() -> torrent), outPath, torrent);
	}

	// Starts from the link's info hash alone (DLBT:?xt=urn:btih:<base32>&...); 0 when it holds none.
	public int DLBT_Downloader_Initialize_FromUrl(String url, String outPath, String password,
			DLBT_FILE_ALLOCATE_TYPE allocateType, boolean b1, String s1, boolean b2, boolean b3) {
		Matcher hash = Pattern.compile("xt=urn:btih:([^&]+)").matcher(url);
		if (runtime == null || !hash.find())
			return 0;
		try {
			return start(Bt.client(runtime).magnet("magnet:?xt=urn:btih:" + hash.group(1)), outPath, null);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	// torrent is null until a link's metadata is fetched from peers.
	private int start(BtClientBuilder builder, String outPath, Torrent torrent) {
		final Task task = new Task();
		task.torrent = torrent;
		if (sequential)
			builder.sequentialSelector();
		task.client = builder.storage(new FileSystemStorage(Paths.get(outPath)))
				.afterTorrentFetched(fetched -> task.torrent = fetched).build();
		task.client.startAsync(task::update, 1000).whenComplete((result, e) -> {
			if (e != null)
				task.error = (e.getCause() != null ? e.getCause() : e).getMessage();
		});
		tasks.put(++lastHandle, task);
		return lastHandle;
	}

	public void DLBT_Downloader_Release(int handle, int flag) {
		Task task = tasks.remove(handle);
		if (task != null)
			task.client.stop();
	}

	public String DLBT_Downloader_GetLastError(int handle) {
		Task task = tasks.get(handle);
		return task == null ? null : task.error;
	}

	public DOWNLOADER_INFO DLBT_GetDownloaderInfo(int handle) {
		Task task = tasks.get(handle);
		if (task == null)
			return null;
		DOWNLOADER_INFO info = new DOWNLOADER_INFO();
		Torrent torrent = task.torrent;
		TorrentSessionState state = task.state;
		if (torrent != null) {
			info.totalFileSize = torrent.getSize();
			long left = state == null || state.getLeft() < 0 ? info.totalFileSize : state.getLeft();
			info.totalDownloadedBytes = info.totalFileSize - left;
			if (info.totalFileSize > 0)
				info.currentTaskProgress = 100f * info.totalDownloadedBytes / info.totalFileSize;
		}
		if (task.error != null)
			info.state = DLBT_DOWNLOAD_STATE.BTDS_ERROR;
		else if (torrent == null)
			info.state = DLBT_DOWNLOAD_STATE.BTDS_DOWNLOADING_TORRENT;
		else if (info.totalDownloadedBytes < info.totalFileSize)
			info.state = DLBT_DOWNLOAD_STATE.BTDS_DOWNLOADING;
		else
			info.state = DLBT_DOWNLOAD_STATE.BTDS_FINISHED;
		info.downloadSpeed = task.downloadSpeed;
		info.uploadSpeed = task.uploadSpeed;
		return info;
	}

	private static class Task {
		BtClient client;
		volatile Torrent torrent;
		volatile TorrentSessionState state;
		volatile String error;
		volatile long downloadSpeed, uploadSpeed;
		private long lastDownloaded, lastUploaded, lastTime = System.currentTimeMillis();

		// Called by bt every second: the speeds are the bytes a second since the last call.
		void update(TorrentSessionState now) {
			long time = System.currentTimeMillis(), interval = Math.max(1, time - lastTime);
			downloadSpeed = (now.getDownloaded() - lastDownloaded) * 1000 / interval;
			uploadSpeed = (now.getUploaded() - lastUploaded) * 1000 / interval;
			lastDownloaded = now.getDownloaded();
			lastUploaded = now.getUploaded();
			lastTime = time;
			state = now;
		}
	}
}
