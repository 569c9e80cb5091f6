package norrolio.gameconsole.services;

/**
 * A running background job.
 */
public interface IProcess
{
	void stop();
}
