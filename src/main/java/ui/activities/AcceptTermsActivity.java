package ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elmebex.mimhr.R;

/**
 * Shows the terms of use. Accepting stores "termsAccepted" and goes back to
 * InitialConnectionActivity, which then continues with the setup.
 */
public class AcceptTermsActivity extends TrackableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_terms);
        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPreferences().put(InitialConnectionActivity.TERMS_ACCEPTED, true);
                startActivity(new Intent(AcceptTermsActivity.this, InitialConnectionActivity.class));
                finish();
            }
        });
    }
}
