package com.dorlenix.birdsinfo;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.SyncEvents;
import com.dorlenix.birdsinfo.service.StatusReceiver;
import com.dorlenix.birdsinfo.service.SyncService;

/**
 * Signs in with the user's code: the code is stored as the user token and checked by the sync's
 * login step, which stores the user on success. Success returns RESULT_OK; a failure shows the
 * error and stays.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText codeText;
    private Button signInButton;
    private TextView statusText;
    private StatusReceiver syncReceiver;

    private StatusReceiver.Listener syncListener = new StatusReceiver.Listener() {
        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onProgress(String message) {
            statusText.setText(message);
        }

        @Override
        public void onFinished(SyncEvents.SyncStatus result, String message) {
            if (AppPreferences.getInstance().isLoggedIn()) {
                setResult(RESULT_OK);
                finish();
            } else {
                statusText.setText(R.string.error_sync_profile);
                signInButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_section0);
        AppPreferences.init(this);

        codeText = (EditText) findViewById(R.id.login_code);
        statusText = (TextView) findViewById(R.id.login_status);
        signInButton = (Button) findViewById(R.id.login_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        //listen for the sync's outcome
        IntentFilter intentFilter = new IntentFilter("com.androizen.BROADCAST");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        syncReceiver = new StatusReceiver();
        syncReceiver.setListener(syncListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);
    }

    private void signIn() {
        String code = codeText.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        signInButton.setEnabled(false);
        statusText.setText("");
        AppPreferences.getInstance().setUserToken(code);
        Intent syncData = new Intent(this, SyncService.class);
        syncData.putExtra("perform_user_check", true);
        startService(syncData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
}
