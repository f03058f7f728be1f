package com.teltario.ephotoburst.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.common.ConstantValue;

/**
 * The user's consent to the app's use of data (CTA). It is given once, through its dialog, and
 * kept in the app's preferences.
 */
public class CtaPermission {
    private static final String KEY_CTA_GRANTED = "cta_permission_granted";

    public static boolean isGranted(Context context) {
        return context.getSharedPreferences(ConstantValue.PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_CTA_GRANTED, false);
    }

    /** Agreeing stores the consent and goes on with the screen; disagreeing closes it. */
    public static Dialog createDialog(final Context context, final BaseActivity activity) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.cta_title)
                .setMessage(R.string.cta_message)
                .setCancelable(false)
                .setPositiveButton(R.string.cta_accept, (dialog, which) -> {
                    context.getSharedPreferences(ConstantValue.PREF, Context.MODE_PRIVATE).edit()
                            .putBoolean(KEY_CTA_GRANTED, true).apply();
                    activity.onCtaAccepted();
                })
                .setNegativeButton(R.string.cta_decline, (dialog, which) -> activity.finish())
                .create();
    }
}
