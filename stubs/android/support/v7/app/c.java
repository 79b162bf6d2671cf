/*
 * Stand-in for the support library's alert dialog under its shortened name
 * (android.support.v7.app.c), with its builder c.a. Written from its callers; the dialog is a
 * real android.app.AlertDialog set up through the platform's own setters.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /**
     * Builder of the dialog: the parts are kept and put on the dialog by b().
     */
    public static class a {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private DialogInterface.OnCancelListener mCancelListener;

        public a(Context context) {
            mContext = context;
        }

        /** Sets the title from a string resource. */
        public a a(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            mMessage = message;
            return this;
        }

        /** Sets a custom content view. */
        public a a(View view) {
            mView = view;
            return this;
        }

        /** Sets the positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        /** Sets the negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        /** Sets the listener called when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(mContext);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mView != null) {
                dialog.setView(mView);
            }
            if (mPositiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            dialog.setOnCancelListener(mCancelListener);
            return dialog;
        }
    }
}
