package ZalteTra.colorcorrector;

public class ColorCorrector {

	/** Background pixel selection method */
	public static enum BGPixMethod {
		MAX
	}
}
