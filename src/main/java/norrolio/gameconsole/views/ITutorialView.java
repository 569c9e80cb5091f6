/*
 * Two callbacks that move a tutorial one step back or forward.
 */
package norrolio.gameconsole.views;

public interface ITutorialView {

    void onMoveToPreviousStep();

    void onMoveToNextStep();
}
