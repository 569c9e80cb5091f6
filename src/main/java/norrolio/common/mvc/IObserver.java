/*
 * onChanged passes the sender as well, so one observer can serve several observables.
 */
package norrolio.common.mvc;

public interface IObserver<T> {
	void onChanged(IObservable<T> sender, T eventArgs);
}
