/*
 * WebView client used on KitKat and later that intercepts links leaving the news host. For such a
 * link it records the URL on the fragment, asks whether to open it in the browser, and consumes
 * the navigation; links on the news host get the default handling.
 */
package jp.garvefen.oacentral.opcmain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.Utilities;

class NewsWebClient extends NewsWebFragment.ErrorAwareWebClient {

	final NewsWebFragment fragment;

	NewsWebClient(NewsWebFragment fragment) {
		// Qualified superclass constructor call, needed because ErrorAwareWebClient is an inner
		// class that requires an enclosing NewsWebFragment.
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		NewsWebFragment webFragment = fragment;

		// Stored before the check because OpenInBrowserListener reads lastUrl when the positive
		// button is tapped.
		webFragment.lastUrl = url;

		if( webFragment.isExternalUrl( url )) {
			AlertDialog dialog = new AlertDialog.Builder( webFragment.getActivity() )
					.setMessage( R.string.IDS_OA_VIEW_IN_BROWSER )
					.setNegativeButton( R.string.ID_CANCEL, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Nothing.
						}
					})
					.setPositiveButton(R.string.IDS_DISPLAY, new OpenInBrowserListener(this)).create();

			dialog.show();
			Utilities.applyLargeText( dialog );
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}
}
