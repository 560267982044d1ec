/* Stand-in for the genex library's JPreferencesStorage, which can't be had: a ParamStorage backed by java.util.prefs. */
package genex.lib.parameters;

import java.util.prefs.Preferences;

public class JPreferencesStorage implements ParamStorage {

	private final Preferences prefs = Preferences.userRoot().node("ZalteTra");

	// a key's folder or file is kept under one entry, its pattern under another
	@Override
	public String getDir(Object key) {
		return prefs.get(key + ".path", "");
	}

	@Override
	public String getFile(Object key, String defaultFile) {
		return prefs.get(key + ".path", defaultFile);
	}

	@Override
	public String getPattern(Object key) {
		return prefs.get(key + ".pattern", "");
	}

	@Override
	public void setDir(Object key, String value) {
		prefs.put(key + ".path", value);
	}

	@Override
	public void setPattern(Object key, String value) {
		prefs.put(key + ".pattern", value);
	}
}
