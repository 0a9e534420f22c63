/*
 * Pre-update notice screen. Its message is built from two strings when the view is created, and
 * the update and cancel views are wired on every resume. Update looks up the camera's battery
 * level in a shared table keyed by firmware version; if the level is 3 it records progress 1 and
 * unwinds the back stack to the firmware info entry, otherwise it shows a warning dialog. Cancel
 * resets the step to 0 and unwinds to the same entry.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.CameraStatus;
import jp.garvefen.oacentral.remocon.RemoconConstants;
import jp.garvefen.oacentral.util.Utilities;

/**
 * Fragment of OPC settings firmware update note screen
 */
public class FirmUpNotesFragment extends Fragment {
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
		View view = inflater.inflate(R.layout.fragment_opcsettings_firmup_notes, container, false);
		TextView text = view.findViewById(R.id.txtFirmupNotes);
		Resources res = getResources();
		String msg = res.getString(R.string.IDS_OA_MSG_BEFORE_FIRM_UPDATE);
		// The two notes are joined with a newline so they appear as separate paragraphs in one
		// TextView.
		msg = msg + "\n" + res.getString(R.string.IDS_OA_DL_FIRMWARE_WITH_WIFI_IS_RECOMMENDED);
		text.setText(msg);
		return view;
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
		actionBar.setTitle(res.getString(R.string.IDS_OA_INFORMATION));

		setupButtons();
	}

	private void setupButtons() {
		View text = getActivity().findViewById(R.id.txtFirupNotesUpdate);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
				CameraStatus cameraInfo = activity.getCameraState();
				String firmware = cameraInfo.getFwVersion();
				// The table is keyed by the firmware version string; a version missing from the
				// table gives null, which takes the same branch as a level other than 3.
				Integer level = RemoconConstants.batteryLevels.get(firmware);
				if(level != null && 3 == level) {
					// battery is enough, start update
					activity.setTransitionProgress(1);
					FragmentManager fm = getFragmentManager();
					if (fm.getBackStackEntryCount() > 0) {
						String title = getResources().getString(R.string.opc_setting_key_firm_Info);
						// Flag 0 pops entries down to, but not including, the one named with the
						// firmware info title, so that screen becomes visible again; with an empty
						// back stack nothing is popped.
						fm.popBackStack(title, 0);
					}
				} else {
					String msg = getResources().getString(R.string.IDS_OA_MSG_BATTERY_IS_NOT_ENOUGH_TO_FIRMUP);
					showMessageDialog(msg);
				}
			}
		});

		text = getActivity().findViewById(R.id.txtFirupNotesCancel);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
				activity.setTransitionStep(0);

				FragmentManager fm = getFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					String title = getResources().getString(R.string.opc_setting_key_firm_Info);
					fm.popBackStack(title, 0);
				}
			}
		});
	}

	private void showMessageDialog(String message) {
		// Once the fragment view is gone, no dialog is built.
		if (getView() == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.ID_OK, null);
		builder.setMessage(message);
		AlertDialog dialog = builder.create();
		dialog.show();
		// Called after show, when the dialog's content views have been created.
		Utilities.applyLargeText(dialog);
	}
}
