package ZalteTra.util;

import javax.swing.filechooser.FileNameExtensionFilter;

/** A stored folder or file with its file name pattern */
public class DataAccess {

	private String path;
	private String pattern;
	/**
	 * Null until setFilter is called.
	 */
	private FileNameExtensionFilter filter;

	// title of the image window the Processor showed last
	private static String oldTitle = "";

	public DataAccess(String path, String pattern) {
		this.path = path;
		this.pattern = pattern;
	}

	/**
	 * A plain file keeps an empty pattern.
	 */
	public DataAccess(String file) {
		this(file, "");
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public FileNameExtensionFilter getFilter() {
		return filter;
	}

	public void setFilter(FileNameExtensionFilter filter) {
		this.filter = filter;
	}

	/**
	 * One title shared by every DataAccess; the getter still needs an instance.
	 */
	public String getOldTitle() {
		return oldTitle;
	}

	public static void setOldTitle(String title) {
		oldTitle = title;
	}
}
