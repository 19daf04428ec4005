/*
 * Builds two modal settings dialogs over an Activity: one for volume and mute, one for vibration.
 * Each is seeded from the UserConfig singleton and writes its values back, then saves, only when
 * OK is pressed. Both inflate a layout with the activity's matching root view, apply
 * ErrorDialogs.applyKeyBlock to the builder, and set setCancelable(false), with OK as their only
 * button.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galsanix.vividruntime.app.UserConfig;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;

public final class SettingsDialogs {

	/**
	 * Activity the dialogs are built on and in which the root views are looked up.
	 */
	private Activity activity;

	public SettingsDialogs(Activity activity) {
		this.activity = activity;
	}

	public final void showVolumeDialog() {
		RuntimeLog.logDebug("showVolumeDialog start");
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.volumeDialog, (ViewGroup) this.activity.findViewById(ViewIds.volumeDialogRoot));

		ErrorDialogs.applyKeyBlock(builder);
		builder.setView(view);

		builder.setTitle(StringIds.settingsTitle);
		builder.setCancelable(false);

		final SeekBar seekBar = (SeekBar) view.findViewById(ViewIds.volumeSeekBar);
		final TextView volumeText = (TextView) view.findViewById(ViewIds.volumeText);
		final CheckBox muteBox = (CheckBox) view.findViewById(ViewIds.muteCheckBox);

		// The slider, its label and the mute box start from the saved values. The slider's range
		// comes from the inflated layout.
		seekBar.setProgress(UserConfig.getInstance().getVolume());
		volumeText.setText(Integer.toString(UserConfig.getInstance().getVolume()));
		muteBox.setChecked(UserConfig.getInstance().getVolumeMute());

		// The listener only mirrors the slider position into the label. Nothing reaches UserConfig
		// until OK, so dragging and then closing by other means stores nothing.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
				int progress = bar.getProgress();
				volumeText.setText(Integer.toString(progress));
			}

			public final void onStartTrackingTouch(SeekBar bar) {
				int progress = bar.getProgress();
				volumeText.setText(Integer.toString(progress));
			}

			public final void onStopTrackingTouch(SeekBar bar) {
				int progress = bar.getProgress();
				volumeText.setText(Integer.toString(progress));
			}

		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which) {
				// Both values are set first and saved once.
				int volume = seekBar.getProgress();
				boolean mute = muteBox.isChecked();
				UserConfig.getInstance().setVolume(volume);
				UserConfig.getInstance().setVolumeMute(mute);
				UserConfig.getInstance().save();
			}

		});

		builder.show();
	}

	public final void showToggleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.vibrationDialog, (ViewGroup) this.activity.findViewById(ViewIds.vibrationDialogRoot));

		ErrorDialogs.applyKeyBlock(builder);
		builder.setView(view);

		builder.setTitle(StringIds.settingsTitle);
		builder.setCancelable(false);

		final ToggleButton vibrationToggle = (ToggleButton) view.findViewById(ViewIds.vibrationToggle);

		// The toggle starts from the saved vibration setting. It is stored and saved only from the
		// OK handler below.
		vibrationToggle.setChecked(UserConfig.getInstance().getVibration());

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which) {
				boolean vibration = vibrationToggle.isChecked();
				UserConfig.getInstance().setVibration(vibration);
				UserConfig.getInstance().save();
			}

		});

		builder.show();
	}

}
