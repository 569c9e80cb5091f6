package LorlaTro.tools;

/**
 * Something that advances with the game loop; time is the milliseconds since the last update.
 */
public interface IUpdatable {
	void update(long time);
}
