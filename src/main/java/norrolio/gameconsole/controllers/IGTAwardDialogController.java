/*
 * Controller for an award dialog view that also takes a dialog view and starts a wizard.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.IAwardDialogView;
import norrolio.gameconsole.views.IGTAwardDialogView;

public interface IGTAwardDialogController extends IController<IGTAwardDialogView> {
    void setAwardDialogView(IAwardDialogView dialogView);
    void startWizard();
}
