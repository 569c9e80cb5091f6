package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.List;

import norrolio.gameconsole.core.models.Mission;

public interface IMissionRepository
{
	List<Mission> getAll() throws IOException;

	/**
	 * @return the mission, or null when there is none with this id
	 */
	Mission get(long id) throws IOException;
}
