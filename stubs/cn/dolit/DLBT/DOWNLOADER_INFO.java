// Stand-in for the DolitBT SDK (served by no registry): a task's state as the app reads it.
package cn.dolit.DLBT;

public class DOWNLOADER_INFO {
	public DLBT_DOWNLOAD_STATE state;
	public long totalFileSize;
	public long totalDownloadedBytes;
	public float currentTaskProgress;// 百分比
	public long downloadSpeed;// 字节/秒
	public long uploadSpeed;// 字节/秒
}
