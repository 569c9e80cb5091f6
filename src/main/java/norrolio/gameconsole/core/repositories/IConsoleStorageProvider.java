package norrolio.gameconsole.core.repositories;

/**
 * The console's database: games, cloud variables and missions.
 */
public interface IConsoleStorageProvider
{
	IDatabaseSession getReadableSession();

	IDatabaseSession getWritableSession();
}
