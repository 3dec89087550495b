// Stand-in for the DolitBT SDK (served by no registry): the download states that the app names.
package cn.dolit.DLBT;

public enum DLBT_DOWNLOAD_STATE {
	BTDS_QUEUED, BTDS_CHECKING_FILES, BTDS_DOWNLOADING_TORRENT, BTDS_DOWNLOADING, BTDS_PAUSED,
	BTDS_FINISHED, BTDS_SEEDING, BTDS_ALLOCATING, BTDS_ERROR
}
