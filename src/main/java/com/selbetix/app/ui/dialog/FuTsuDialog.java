package com.selbetix.app.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;

/**
 * The optional update: ArmDialog's layout and download, but cancelling (back or a tap outside)
 * only closes the dialog.
 */
public class FuTsuDialog extends ArmDialog {

    public FuTsuDialog(MainActivity activity, int theme, String msg, String url) {
        super(activity, theme, msg, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.dialog_signed_text)).setText("发现新版本");
        TextView button = (TextView) findViewById(R.id.dialog_button);
        // One download per tap, as in ArmDialog, but this dialog closes first.
        button.setOnTouchListener(null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                downLoadApk();
            }
        });
        // ArmDialog's cancel listener is removed, so a cancel runs nothing beyond closing.
        setOnCancelListener(null);
        // A tap outside the dialog also cancels it.
        setCanceledOnTouchOutside(true);
    }
}
