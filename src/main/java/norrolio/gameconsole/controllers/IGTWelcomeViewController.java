/*
 * Binds IController to IGTWelcomeView and adds no methods of its own.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.IGTWelcomeView;

public interface IGTWelcomeViewController extends IController<IGTWelcomeView> {
}
