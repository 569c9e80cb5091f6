/*
 * Callbacks that report whether the user declined or agreed to the EULA.
 */
package norrolio.gameconsole.controllers;

public interface IEulaListener {
    void onEulaDeclinedTo();

    void onEulaAgreedTo();
}
