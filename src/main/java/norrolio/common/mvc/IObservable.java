/*
 * Something whose observers hear of its changes once they register here.
 */
package norrolio.common.mvc;

public interface IObservable<T> {
	void registerObserver(IObserver<T> observer);
}
