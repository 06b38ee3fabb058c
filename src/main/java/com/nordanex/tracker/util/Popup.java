/*
 * Builds and shows AlertDialogs with a centred title and body text, both at text size 20, and one
 * or two buttons. The overloads that take string resource ids resolve them to text and pass
 * everything on to the String-based method; the three-argument form shows a single OK button that
 * only closes the dialog.
 */
package com.nordanex.tracker.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.nordanex.tracker.R;

public class Popup {

    /**
     * buttonText and buttonText2 are string resource ids; the second is only resolved when
     * actionCancel is not null, so callers pass 0 with a null listener to get one button.
     */
    public static void showPopup(Context context, String header, String bodyText, int buttonText, DialogInterface.OnClickListener action, int buttonText2, DialogInterface.OnClickListener actionCancel) {
        AlertDialog.Builder popup = new AlertDialog.Builder(context);

        TextView headerText = new TextView(context);
        headerText.setText(header);
        headerText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        headerText.setTextSize(20);

        TextView bodyTextView = new TextView(context);
        bodyTextView.setText(bodyText);
        bodyTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        bodyTextView.setTextSize(20);

        popup.setCustomTitle(headerText);
        // Being cancelable lets the back key close the dialog without either button listener
        // running.
        popup.setCancelable(true);
        popup.setView(bodyTextView);

        popup.setInverseBackgroundForced(true);
        popup.setPositiveButton(context.getString(buttonText), action);
        if (actionCancel != null)
            popup.setNegativeButton(context.getString(buttonText2), actionCancel);

        // The dialog is created here but only shown below, so a failure to show it does not reach
        // the caller.
        AlertDialog helpMessage = popup.create();

        //showing can fail, e.g. when the context's window is no longer valid
        try{
            helpMessage.show();
        }catch(Exception e){
            Log.d("Tracker", e.getMessage());
        }
    }


    public static void showPopup(Context context, int header, int bodyText, int buttonText, DialogInterface.OnClickListener action, int buttonText2, DialogInterface.OnClickListener actionCancel) {
        showPopup(context,context.getString(header), context.getString(bodyText), buttonText, action, buttonText2, actionCancel);
    }

    public static void showPopup(Context context, int header, String bodyText, int buttonText, DialogInterface.OnClickListener action, int buttonText2, DialogInterface.OnClickListener actionCancel) {
        showPopup(context, context.getString(header), bodyText, buttonText, action, buttonText2, actionCancel);
    }


    //Simple message with a single OK button
    public static void showPopup(Context context, int header, int bodyText) {
        // The negative button id 0 is never resolved because its listener is null, so the dialog
        // has only the OK button.
        showPopup(context, header, bodyText, R.string.popup_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface inter, int arg1) {
                inter.dismiss();
            }
        }, 0, null);
    }


}
