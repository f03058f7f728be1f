package com.teltario.ephotoburst.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;

/**
 * The export service's reports to the editor: 0 progress (KEY_RESULT_PROGRESS), 1 done
 * (KEY_RESULT_MESSAGE, the output uri), 2 failed (KEY_RESULT_MESSAGE, the error), 3 cancelled.
 * Parcelled into the service intent it comes back as a copy that sends through the original's
 * binder, so the original's listener hears of it on the original's handler.
 */
public class ExportResultReceiver extends ResultReceiver {
    private Listener mListener;
    // set in a parcelled copy: the receiver it was made from
    private final ResultReceiver mTarget;

    public interface Listener {
        void onExportProgress(int progress);

        void onExportSucceeded(String result);

        void onExportFailed(String result);

        void onExportCancelled();
    }

    public static final Creator<ExportResultReceiver> CREATOR = new Creator<ExportResultReceiver>() {
        @Override
        public ExportResultReceiver createFromParcel(Parcel in) {
            return new ExportResultReceiver(ResultReceiver.CREATOR.createFromParcel(in));
        }

        @Override
        public ExportResultReceiver[] newArray(int size) {
            return new ExportResultReceiver[size];
        }
    };

    public ExportResultReceiver(Handler handler, Listener listener) {
        super(handler);
        mListener = listener;
        mTarget = null;
    }

    private ExportResultReceiver(ResultReceiver target) {
        super(null);
        mTarget = target;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void deliver(int resultCode, Bundle resultData) {
        if (mTarget != null) {
            mTarget.send(resultCode, resultData);
        } else {
            send(resultCode, resultData);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        Listener listener = mListener;
        if (listener == null) {
            return;
        }
        switch (resultCode) {
            case 0:
                listener.onExportProgress(resultData.getInt("KEY_RESULT_PROGRESS"));
                break;
            case 1:
                listener.onExportSucceeded(resultData.getString("KEY_RESULT_MESSAGE"));
                break;
            case 2:
                listener.onExportFailed(resultData.getString("KEY_RESULT_MESSAGE"));
                break;
            case 3:
                listener.onExportCancelled();
                break;
        }
    }
}
