package norrolio.gameconsole.common;

/**
 * Hears a long-running process: its start, its progress and its end.
 */
public interface IProcessListener<T> {
	void onStart(Object sender, T args);

	void OnProgress(Object sender, T args);

	void onEnd(Object sender, T args);
}
