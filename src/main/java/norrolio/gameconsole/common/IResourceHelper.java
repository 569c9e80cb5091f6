package norrolio.gameconsole.common;

/**
 * Text files of the application's own, and its assets.
 */
public interface IResourceHelper {
	/**
	 * The file's text; null when it cannot be read.
	 */
	String readFile(String name);

	void writeFile(String name, String content);

	boolean fileExists(String name);

	/**
	 * The asset's text; null when it cannot be read.
	 */
	String readAsset(String name);
}
