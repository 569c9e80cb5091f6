package norrolio.gameconsole.common;

import norrolio.common.mvc.IObservable;

/**
 * Tells its observers when a package is installed or removed.
 */
public interface IPackageStateReceiverObservable extends IObservable<PackageStateEventArgs> {
}
