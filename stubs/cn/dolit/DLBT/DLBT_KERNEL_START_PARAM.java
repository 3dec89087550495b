// Stand-in for the DolitBT SDK (served by no registry): the engine's start settings that the app sets.
package cn.dolit.DLBT;

public class DLBT_KERNEL_START_PARAM {
	public int startPort;
	public int endPort;
	public int bVODMode;// 非0时按顺序下载分块
}
