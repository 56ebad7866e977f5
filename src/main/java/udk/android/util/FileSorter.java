/*
 * Orders files by name, last-modified time or size, in either direction, chosen by one of six int
 * codes. compareTo compares two files directly, while sort takes an anonymous File subclass whose
 * compareTo holds the same rule, rebuilds every plain File as that subclass from its absolute
 * path, and lets a TreeSet order them. ZipEntryFile elements are told the code and added as they
 * are. None of the comparators shown returns 0, so files that tie are all kept rather than merged
 * by the set.
 */
package udk.android.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.TreeSet;

public class FileSorter {

	/**
	 * Sort codes accepted by compareTo and sort; any other value makes compareTo return 1 and
	 * leaves sort with no class to rebuild plain files in.
	 */
	public final static int FILESORT_METHOD_NAME_ASC = 1;
	public final static int FILESORT_METHOD_NAME_DESC = 2;
	public final static int FILESORT_METHOD_DATE_ASC = 3;
	public final static int FILESORT_METHOD_DATE_DESC = 4;
	public final static int FILESORT_METHOD_SIZE_ASC = 5;
	public final static int FILESORT_METHOD_SIZE_DESC = 6;

	/**
	 * Returns only -1 or 1. Names compare by lowercased absolute path, char by char; when one path
	 * is a prefix of the other, the longer is greater, and equal paths give -1. For example
	 * "/A/b.txt" against "/a/b" matches through four chars, then the longer first path gives 1.
	 */
	public static int compareTo(int sortMethod, File file1, File file2) {

		int result = 1;
		if (sortMethod == FILESORT_METHOD_NAME_ASC) {
			String path = file1.getAbsolutePath().toLowerCase();
			String pathFile = file2.getAbsolutePath().toLowerCase();
			int len = Math.min(path.length(), pathFile.length());
			for (int i = 0; i < len; i++) {
				if (path.charAt(i) < pathFile.charAt(i)) {
					return -1;
				} else if (path.charAt(i) > pathFile.charAt(i)) {
					return 1;
				}
			}

			if (path.length() > pathFile.length()) {
				return 1;
			} else {
				return -1;
			}
		} else if (sortMethod == FILESORT_METHOD_NAME_DESC) {
			String path = file1.getAbsolutePath().toLowerCase();
			String pathFile = file2.getAbsolutePath().toLowerCase();
			int len = Math.min(path.length(), pathFile.length());
			for (int i = 0; i < len; i++) {
				if (path.charAt(i) < pathFile.charAt(i)) {
					return 1;
				} else if (path.charAt(i) > pathFile.charAt(i)) {
					return -1;
				}
			}
			if (path.length() > pathFile.length()) {
				return -1;

			} else {
				return 1;
			}
		} else if (sortMethod == FILESORT_METHOD_DATE_ASC) {
			if (file1.lastModified() > file2.lastModified()) {
				result = 1;
			} else {
				result = -1;
			}
		} else if (sortMethod == FILESORT_METHOD_DATE_DESC) {
			if (file1.lastModified() > file2.lastModified()) {
				result = -1;
			} else {
				result = 1;
			}
		} else if (sortMethod == FILESORT_METHOD_SIZE_ASC) {
			if (file1.length() > file2.length()) {
				result = 1;
			} else {
				result = -1;
			}
		} else if (sortMethod == FILESORT_METHOD_SIZE_DESC) {
			if (file1.length() > file2.length()) {
				result = -1;
			} else {
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Sorts files by wrapping each one in a File subclass whose compareTo implements the chosen order.
	 */
	public static File[] sort(int sortMethod, final File[] files) throws Exception {
		Class<? extends File> fileClass = null;

		// Each case builds one throwaway File("") only to take its anonymous class; that class's
		// compareTo repeats the matching branch of the static compareTo.
		switch (sortMethod) {
		case FILESORT_METHOD_NAME_ASC:
			fileClass = new File("") {

				private static final long serialVersionUID = -4838685290778453582L;

				@Override
				public final int compareTo(File file) {
					String path = getAbsolutePath().toLowerCase();
					String pathFile = file.getAbsolutePath().toLowerCase();
					int len = Math.min(path.length(), pathFile.length());
					for (int i = 0; i < len; i++) {
						if (path.charAt(i) < pathFile.charAt(i)) {
							return -1;
						} else if (path.charAt(i) > pathFile.charAt(i)) {
							return 1;
						}
					}

					if (path.length() > pathFile.length()) {
						return 1;
					} else {
						return -1;
					}
				}

			}.getClass();
			break;
		case FILESORT_METHOD_NAME_DESC:
			fileClass = new File("") {

				private static final long serialVersionUID = -5170094974895096657L;

				@Override
				public final int compareTo(File file) {
					String path = getAbsolutePath().toLowerCase();
					String pathFile = file.getAbsolutePath().toLowerCase();
					int len = Math.min(path.length(), pathFile.length());
					for (int i = 0; i < len; i++) {
						if (path.charAt(i) < pathFile.charAt(i)) {
							return 1;
						} else if (path.charAt(i) > pathFile.charAt(i)) {
							return -1;
						}
					}
					if (path.length() > pathFile.length()) {
						return -1;

					} else {
						return 1;
					}
				}

			}.getClass();
			break;
		case FILESORT_METHOD_DATE_ASC:
			fileClass = new File("") {

				private static final long serialVersionUID = -6543950233203340595L;

				@Override
				public final int compareTo(File file) {
					if (lastModified() > file.lastModified()) {
						return 1;
					} else {
						return -1;
					}
				}

			}.getClass();
			break;
		case FILESORT_METHOD_DATE_DESC:
			fileClass = new File("") {

				private static final long serialVersionUID = -1670532984100445951L;

				@Override
				public final int compareTo(File file) {
					if (lastModified() > file.lastModified()) {
						return -1;
					} else {
						return 1;
					}
				}

			}.getClass();
			break;
		case FILESORT_METHOD_SIZE_ASC:
			fileClass = new File("") {

				private static final long serialVersionUID = -3747187948721544803L;

				@Override
				public final int compareTo(File file) {
					if (length() > file.length()) {
						return 1;
					} else {
						return -1;
					}
				}

			}.getClass();
			break;
		case FILESORT_METHOD_SIZE_DESC:
			fileClass = new File("") {

				private static final long serialVersionUID = -5889627805990582608L;

				@Override
				public final int compareTo(File file) {
					if (length() > file.length()) {
						return -1;
					} else {
						return 1;
					}
				}

			}.getClass();
			break;
		default:
			break;
		}
		// TreeSet orders by the elements' own compareTo, which is why plain files must first be
		// rebuilt as the chosen subclass.
		TreeSet<File> sorter = new TreeSet<File>();
		Constructor<? extends File> constructor = null;
		for (int i = 0; i < files.length; i++) {
			File sorted = null;
			// ZipEntryFile elements are added as they are, after setSortMethod receives the code.
			if (files[i] instanceof ZipEntryFile) {
				((ZipEntryFile) files[i]).setSortMethod(sortMethod);
				sorted = files[i];
			} else {
				// The anonymous class is built through its one-String constructor; a sortMethod
				// outside the six codes leaves fileClass null, so this line throws on the first
				// plain file. Any reflection failure leaves sort through its throws Exception.
				constructor = fileClass.getDeclaredConstructor(String.class);
				sorted = constructor.newInstance(files[i].getAbsolutePath());
			}

			sorter.add(sorted);
		}
		return sorter.toArray(new File[0]);
	}

}
