/*
 * Dialog that collects credentials. It prefills the user name from the "aopaUser" preference and
 * wires its cancel and login buttons to listeners that reach back into its mListener. The outcome
 * is reported through OnDialogResultListener, so setResultListener must be called before show.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velterio.skynav.R;

public class LoginDialogFragment extends DialogFragment {
    /**
     * onLoginCancel comes from LoginCancelClickListener; onLoginSuccess comes from LoginTask after
     * a successful login, with the entered credentials.
     */
    public interface OnDialogResultListener {
        void onLoginCancel();
        void onLoginSuccess(String user, String password);
    }

    OnDialogResultListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.Naviator_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_aopa_login, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String user = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("aopaUser", "");

        // The stored name defaults to "" when the key is absent; only a non-empty name is filled
        // in, and focus then moves to the password field.
        if (!user.equals("")) {
            ((EditText) getView().findViewById(R.id.txtUser)).setText(user);
            getView().findViewById(R.id.txtPassword).requestFocus();
        }

        getView().findViewById(R.id.btnCancel).setOnClickListener(new LoginCancelClickListener(this));

        getView().findViewById(R.id.btnLogin).setOnClickListener(new LoginClickListener(this));
    }

    /**
     * Returns this so the call chains with show.
     */
    public LoginDialogFragment setResultListener(OnDialogResultListener listener) {
        mListener = listener;
        return this;
    }


}
