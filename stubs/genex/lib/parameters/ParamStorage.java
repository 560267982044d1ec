/* Stand-in for the genex library's ParamStorage, which can't be had: only the members that ZalteTra calls. */
package genex.lib.parameters;

/** Stores folders, files and patterns under a key between starts */
public interface ParamStorage {
	String getDir(Object key);
	String getPattern(Object key);
	String getFile(Object key, String defaultFile);
	void setDir(Object key, String value);
	void setPattern(Object key, String value);
}
