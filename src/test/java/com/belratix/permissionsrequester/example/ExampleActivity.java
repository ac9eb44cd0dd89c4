/*
 * Shows a single TextView, then states that both permissions are held or asks for them with a
 * reason, and the listener later rewrites the text with one line per permission.
 */
package com.belratix.permissionsrequester.example;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.belratix.permissionsrequester.PermissionsRequester;

// An example of how an app's Activity uses PermissionsRequester: it asks for the camera and the microphone.
public class ExampleActivity extends Activity {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);

        PermissionsRequester requester = new PermissionsRequester(this, new PermissionsRequester.PermissionsResultsListener() {
            @Override
            public void onRequestPermissionsResult(PermissionsRequester.DataContainer result) {
                // Entries in requested and statuses share an index, so statuses[i] is the answer
                // for requested[i].
                StringBuilder answer = new StringBuilder();
                for (int i = 0; i < result.requested.length; i++) {
                    // Any status other than PERMISSION_GRANTED is written as denied.
                    boolean granted = result.statuses[i] == PackageManager.PERMISSION_GRANTED;
                    answer.append(result.requested[i]).append(granted ? " granted\n" : " denied\n");
                }
                text.setText(answer);
            }
        });
        if (requester.hasPermissions(PERMISSIONS)) {
            text.setText("Camera and microphone are both granted.");
        } else {
            // The reason is the message of the rationale dialog, which the test shows appears only
            // when Android says a rationale is due.
            requester.requestPermissions(PERMISSIONS, "The camera and the microphone are needed to record video with sound.");
        }
    }
}
