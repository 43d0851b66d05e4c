package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.briratec.app.android.R;
import com.briratec.app.util.SharedPreferencesUtil;

/**
 * Offers a downloaded firmware update. The Play installs from here and shows its progress in this
 * dialog; the other devices install on the pairing screen's update step.
 */
public class FirmwareUpdateDialog extends BriratecInfoDialog {

    private final FirmwareUpdateCallBack callBack;
    private String fileName;
    private int nameId;

    public FirmwareUpdateDialog (
            Context context,
            String fileName,
            FirmwareUpdateCallBack callBack
    ) {

        super(context, R.layout.firmware_update_dialog_layout);
        this.fileName = fileName;
        this.callBack = callBack;
        setTitle(R.string.DEVICE_UPDATE_TITLE);

        setPositiveButton(new View.OnClickListener() {
            @Override public void onClick (
                    View v
            ) {
                boolean isPlaya = nameId == R.string.play;
                FirmwareUpdateDialog.this.callBack.onInstall(FirmwareUpdateDialog.this.fileName, isPlaya);
                if (isPlaya) {
                    // Stays open until the activity dismisses it on completion or failure.
                    setPositiveButton(null);
                    setNegativeButton(null);
                    setCancelable(false);
                    setProgress(0);
                } else {
                    dismiss();
                }
            }
        });

        // Later: automatic checks stop offering the update until the user asks for one.
        setNegativeButton(new View.OnClickListener() {
            @Override public void onClick (
                    View v
            ) {
                SharedPreferencesUtil.setDontShowUpdate(getContext(), true);
                dismiss();
            }
        });

    }

    public void setFileName (
            String fileName
    ) {

        this.fileName = fileName;

    }

    /**
     * nameId is the device name string shown in the message.
     */
    public void setNameId (
            int nameId
    ) {

        this.nameId = nameId;
        setMessage(R.string.firmware_update_message, getContext().getString(nameId));

    }

    /**
     * progress is a fraction from 0 to 1.
     */
    public void setProgress (
            double progress
    ) {

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress((int) (progress * 100));

    }

    public interface FirmwareUpdateCallBack {
        void onInstall(String fileName, boolean isPlaya);
    }

}
