package norrolio.gameconsole.core.repositories;

import java.io.IOException;

import norrolio.gameconsole.core.models.Application;

public interface IAppRepository extends IReadableAppRepository
{
	/**
	 * Stores a new game; an ID of 0 gets the next free one.
	 * @return the stored game, with its ID
	 */
	Application create(Application app) throws IOException;

	void update(Application app) throws IOException;

	void delete(long id) throws IOException;
}
