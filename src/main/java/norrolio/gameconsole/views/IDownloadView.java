/*
 * View of the download screen: shows progress, then closes with a result code that Catalog reads
 * as 901 for completed.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IDownloadView extends IView
{
	void showProgress(int percentDone, float MBLeft);

	/**
	 * 901: completed, 902: canceled, 903: failed
	 */
	void closeWithResult(int resultCode);
}
