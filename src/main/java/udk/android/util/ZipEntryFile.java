package udk.android.util;

import java.io.File;

/** ZIP 안의 항목을 가리키는 File. FileSorter 가 정한 정렬 방식으로 비교된다. */
public class ZipEntryFile extends File {

	private static final long serialVersionUID = 1L;

	private int sortMethod = FileSorter.FILESORT_METHOD_NAME_ASC;

	public ZipEntryFile(String pathname) {
		super(pathname);
	}

	public void setSortMethod(int sortMethod) {
		this.sortMethod = sortMethod;
	}

	@Override
	public int compareTo(File file) {
		return FileSorter.compareTo(sortMethod, this, file);
	}
}
