/*
 * Positive-button handler for the external-link dialog; it opens the fragment's last intercepted
 * URL through an ACTION_VIEW intent.
 */
package jp.garvefen.oacentral.opcmain;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenInBrowserListener implements DialogInterface.OnClickListener {

	final NewsWebClient client;

	OpenInBrowserListener(NewsWebClient client) {
		this.client = client;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, int i) {
		// The URL is read from the fragment at click time, not captured when the dialog was built.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(client.fragment.lastUrl));
		client.fragment.getActivity().startActivity(intent);
	}
}
