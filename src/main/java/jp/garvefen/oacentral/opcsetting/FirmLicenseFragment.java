/*
 * Shows the firmware license text and handles the user's answer to it. onResume sets the title and
 * then calls setupLicenseView. That method first reads the activity's shared transition step and
 * progress to decide whether this screen should still be showing. If it stays, agreeing opens the
 * notes screen through the activity, and disagreeing resets the step to 0 and pops back.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garvefen.oacentral.R;

/**
 * Fragment of OPC settings firmware license agreement screen
 */
public class FirmLicenseFragment extends Fragment {
	private void setupLicenseView() {
		// go back if the update flow is not at this step
		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		// A step of 0 or a progress of 1 means the flow is no longer at this screen, so it pops
		// itself; with an empty back stack it falls through and fills the view anyway.
		if (0 == activity.getTransitionStep() || 1 == activity.getTransitionProgress()) {
			FragmentManager fm = getFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
				return;
			}
		} else if (9 == activity.getTransitionProgress()) {
			// the current update process is finished
			return;
		}

		FirmwareChecker checker = activity.getFirmwareChecker();
		if(checker != null) {
			String text = checker.getLicenseAgreement();
			// The license text holds literal backslash-n pairs, which are turned into real line
			// breaks so the TextView shows separate lines.
			text = text.replace("\\n", "\n");
			TextView textView = getActivity().findViewById(R.id.txtFirmupLicense);
			textView.setText(text);
		}

		// Views are looked up on the activity rather than the fragment view, which works here
		// because the fragment layout is already attached when onResume runs.
		View text = getActivity().findViewById(R.id.txtLicenseAgree);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getResources().getString(R.string.opc_setting_key_firm_notes);
				SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
				activity.showSettingFragment(title);
			}
		});
		text = getActivity().findViewById(R.id.txtLicenseDisagree);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
				// Resetting the step to 0 makes this screen pop itself if it is resumed again.
				activity.setTransitionStep(0);

				FragmentManager fm = getFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
				}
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
		return inflater.inflate(R.layout.fragment_opcsettings_firm_license, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Resources res = getResources();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(res.getString(R.string.IDS_OA_SOFTWARE_LICENSE_AGREEMENT));

		setupLicenseView();
	}
}
