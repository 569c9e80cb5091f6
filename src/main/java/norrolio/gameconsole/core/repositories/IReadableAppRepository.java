package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.List;

import norrolio.gameconsole.core.models.Application;

/**
 * Read access to the games the console knows. A lookup that finds nothing returns null.
 */
public interface IReadableAppRepository
{
	Application get(long id) throws IOException;

	List<Application> getAll() throws IOException;

	Application getByPackage(String packageName) throws IOException;

	Application getByExternalId(String externalId) throws IOException;
}
