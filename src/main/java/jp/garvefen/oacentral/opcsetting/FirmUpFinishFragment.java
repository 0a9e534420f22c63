/*
 * Final screen of the firmware update. On resume it removes the up navigation and records progress
 * 9 in the activity. Tapping the close view then finishes the whole settings activity with a true
 * result.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garvefen.oacentral.R;

/**
 * Fragment of OPC settings firmware update finish screen
 */
public class FirmUpFinishFragment extends Fragment {
	private void setupFinishButton() {
		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		// Progress 9 is the value that makes the license screen return early without changing the
		// flow if it is resumed later.
		activity.setTransitionProgress(9);
		final View v = getActivity().findViewById(R.id.txtFirupFinClose);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
				activity.finishWithResult(true);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_opcsettings_firmup_finish, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Resources res = getResources();
		ActionBar bar = getActivity().getActionBar();
		bar.setTitle(res.getString(R.string.IDS_UPDATE));
		// Both calls are needed to take away the home/up affordance, so the close view is the
		// intended way out of this screen.
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setHomeButtonEnabled(false);

		setupFinishButton();
	}
}
