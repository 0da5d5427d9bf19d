package com.telbevan.Holly;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks where a new picture comes from: the camera or the gallery. The choice goes to the
 * listener as "Camera" or "Galerie".
 */
public class PicModeSelectDialogFragment extends DialogFragment {

    private String[] picMode = {"Camera", "Galerie"};

    private IPicModeSelectListener iPicModeSelectListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choisir une photo");
        builder.setItems(picMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (iPicModeSelectListener != null) {
                    iPicModeSelectListener.onPicModeSelected(picMode[which]);
                }
            }
        });
        return builder.create();
    }

    public void setiPicModeSelectListener(IPicModeSelectListener iPicModeSelectListener) {
        this.iPicModeSelectListener = iPicModeSelectListener;
    }

    public interface IPicModeSelectListener {
        void onPicModeSelected(String mode);
    }
}
