/*
 * Builds and shows an AlertDialog from settings collected through chained setters, then enlarges
 * the message text and lets a long press copy it to the clipboard. The setters only store values
 * and showDialog reads them when called, so every setter must be called before it.
 */
package com.jalbedex.mls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MLSAlertDialog {
    /**
     * cancelButton starts as an empty string, not null, so unless setCancelButton(null) is passed
     * the dialog shows OK plus a second button with that label.
     */
    private String message = "", title = "", cancelButton = "";
    private Activity context = null;
    /**
     * okClick stays null unless enableDefaultOkButton is called.
     */
    private DialogInterface.OnClickListener cancelClick, okClick;

    MLSAlertDialog(Activity context){
        this.context = context;
    }

    /**
     * Utility function to show custom alert dialog.
     * setMessage()
     * setTitle()
     * setCancelButton()
     * setCancelClick()
     * enableDefaultOkButton()
     * shows custom Alert Dialog over its execution
     */
    void showDialog(){
        // Builder executed w/ above defaults fed in
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(this.message);

        // A non-null cancel label makes OK the positive button and the cancel label the negative
        // one; null leaves only a neutral OK.
        if(this.cancelButton!=null){
            builder.setPositiveButton("OK", this.okClick)
                    .setNegativeButton(this.cancelButton, this.cancelClick);
        }
        else{
            builder.setNeutralButton("OK", this.okClick);
        }

        // A null or empty title leaves the dialog untitled.
        if(this.title!=null && !this.title.equals("")){ builder.setTitle(this.title); }

        // show() creates the dialog's views, so the message TextView can only be found after this
        // call.
        AlertDialog alert = builder.show();

        // long press on the message copies it to the clipboard
        TextView textView = alert.findViewById(android.R.id.message);
        // When the message view is absent, the styling and the copy handler are both skipped.
        if(textView != null){
            textView.setPadding(20, 20, 20, 20);
            textView.setTextSize(20);
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the view's current text; returning true consumes the long press.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("MLS App Text", ((TextView) view).getText()));
                    Toast.makeText(view.getContext(), R.string.text_copied, Toast.LENGTH_LONG).show();

                    return true;
                }
            });
        }
    }

    public MLSAlertDialog setMessage(String message){
        this.message = message;
        return this;
    }

    MLSAlertDialog setTitle(String title){
        this.title = title;
        return this;
    }

    MLSAlertDialog setCancelButton(String title){
        this.cancelButton = title;
        return this;
    }

    MLSAlertDialog setCancelClick(DialogInterface.OnClickListener click){
        this.cancelClick = click;
        return this;
    }

    MLSAlertDialog enableDefaultOkButton(){
        okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // simply dismiss. nothing else to handle
                dialogInterface.dismiss();
            }
        };
        return this;
    }
}
