/*
 * Shows the password reset form and hands its email field to ResetSubmitListener, which sends the
 * reset request and closes this screen on success.
 */
package com.velterio.skynav.ui.usermanagement;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.R;

public class ResetPasswordActivity extends CustomTitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_reset);

		EditText txtEmail = (EditText)findViewById(R.id.txtEmail);
		View btnSubmit = findViewById(R.id.btnSubmit);
		
		btnSubmit.setOnClickListener(new ResetSubmitListener(this, txtEmail));
	}
}
