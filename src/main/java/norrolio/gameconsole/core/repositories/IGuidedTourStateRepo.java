/*
 * Saves and loads the single guided tour state.
 */
package norrolio.gameconsole.core.repositories;

import norrolio.gameconsole.core.models.GuidedTourState;

public interface IGuidedTourStateRepo
{
	void save(GuidedTourState state);

	GuidedTourState load();
}
