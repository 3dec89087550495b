// Stand-in for the DolitBT SDK (served by no registry): the file allocation mode that the app names.
package cn.dolit.DLBT;

public enum DLBT_FILE_ALLOCATE_TYPE {
	FILE_ALLOCATE_SPARSE
}
