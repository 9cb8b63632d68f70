/*
 * Builds and shows non-cancelable alert dialogs with either Yes/No buttons or a single OK button,
 * from string resource ids or from literal text. The resource-id variants resolve their strings
 * and delegate to the text variants. Each text variant builds a dialog, shows it and then tints
 * its buttons through colorButtons. Listener callbacks receive the clicked button View, not the
 * dialog.
 */
package com.dorlenix.birdsinfo.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorlenix.birdsinfo.R;

public class AlertDialogs {
    public static void showYesNoRes(Context context, int titleRes, int messageRes, final View.OnClickListener yesListener) {
        String titleById = context.getString(titleRes);
        String messageById = context.getString(messageRes);

        showYesNo(context, titleById, messageById, yesListener);
    }

    public static void showYesNo(Context context, String title, String message, final View.OnClickListener yesListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        // With a null listener the button still exists and only dismisses the dialog. When a
        // listener is supplied, the second setPositiveButton call below replaces this one.
        builder.setPositiveButton(android.R.string.yes, null);

        builder.setNegativeButton(android.R.string.no, null);

        if(yesListener != null) {
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog passed to the callback is the AlertDialog built here, so the cast
                    // holds, and getButton(which) gives the caller the pressed button view.
                    yesListener.onClick(((AlertDialog) dialog).getButton(which));
                }
            });
        }

        // The buttons exist only once the dialog has been shown, so coloring has to come after
        // show().
        colorButtons(context, builder.show());
    }

    public static void showOkRes(Context context, int titleRes, int messageRes) {
        String titleById = context.getString(titleRes);
        String messageById = context.getString(messageRes);

        showOkWithListener(context, titleById, messageById, null);
    }

    public static void showOk(Context context, String title, String message) {
        showOkWithListener(context, title, message, null);
    }

    public static void showOkWithListener(final Context context, String title, String message, final View.OnClickListener onClose) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, null);

        if(onClose != null) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClose.onClick(((AlertDialog) dialog).getButton(which));
                }
            });
        }

        colorButtons(context, builder.show());
    }

    /**
     * Applies the app's primary color to the text of the positive and negative buttons.
     */
    private static void colorButtons(Context context, AlertDialog dialog) {
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
    }
}
