package com.dorlenix.birdsinfo.helpers;

import android.content.Context;
import android.view.View;

import com.dorlenix.birdsinfo.R;

public class AlertDialogs {
    /**
     * Both ids are resolved with the given context before delegating, so they must name string
     * resources.
     */
    public static void showYesNoRes(Context context, int title, int message, final View.OnClickListener yesListener) {
        String titleById;
        String messageById;

        titleById = context.getString(title);
        messageById = context.getString(message);

        showYesNo(context, titleById, messageById, yesListener);
    }

    public static void showYesNo(Context context, String title, String message, final View.OnClickListener yesListener) {
        c.a.a.f_2.d_2 dialog = new  c.a.a.f_2.d_2(context);
        dialog.d(message);
        dialog.b(false);

        dialog.n(android.R.string.yes);
        dialog.m(R.color.colorPrimary);

        dialog.i(android.R.string.no);
        dialog.h(R.color.colorPrimary);

        // With a null listener no callback is registered, so the yes button runs no caller code.
        if(yesListener != null) {
            dialog.k(new c.a.a.f_2.m() {
                @Override
                public void a(c.a.a.f_2 dialog, c.a.a.b_2 which) {
                    // The listener receives the positive button view taken from the dialog, not
                    // the dialog itself.
                    yesListener.onClick(dialog.e(c.a.a.b_2.POSITIVE));
                }
            });
        }

        dialog.p();
    }

    public static void showOkRes(Context context, int title, int message) {
        String titleById = context.getString(title);
        String messageById = context.getString(message);

        // Passing null means no close callback is attached.
        showOkWithListener(context, titleById, messageById, null);
    }

    public static void showOk(Context context, String title, String message) {
        showOkWithListener(context, title, message, null);
    }

    /**
     * The listener is optional; when it is null the OK button runs no caller code.
     */
    public static void showOkWithListener(final Context context, String title, String message, final View.OnClickListener onClose) {

        c.a.a.f_2.d_2 dialog = new  c.a.a.f_2.d_2(context);
        dialog.d(message);
        dialog.b(false);

        dialog.n(android.R.string.ok);
        dialog.m(R.color.colorPrimary);

        if(onClose != null) {
            dialog.k(new c.a.a.f_2.m() {
                @Override
                public void a(c.a.a.f_2 dialog, c.a.a.b_2 which) {
                    onClose.onClick(dialog.e(c.a.a.b_2.POSITIVE));
                }
            });
        }

        dialog.p();
    }
}
