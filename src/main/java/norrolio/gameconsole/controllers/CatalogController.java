package norrolio.gameconsole.controllers;

/**
 * The catalog's controller.
 */
public class CatalogController
{
	/**
	 * Which games the catalog lists.
	 */
	public enum CatalogFilterMode {
		MY_GAMES,
		ONLINE_GAMES,
		ONLINE_GAMES_BY_CATEGORY
	}
}
