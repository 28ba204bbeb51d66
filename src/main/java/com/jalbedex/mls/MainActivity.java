/*
 * First screen: on each resume it checks both location permissions and starts Uniscape when both
 * are held; otherwise it requests them at most once per instance and shows a waiting view. Once
 * everything is granted, the permission result recreates the screen, and destroying the screen
 * stops LocationGovernorService.
 */
package com.jalbedex.mls;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    // Set once this screen has asked, so that a refusal is not asked again on every resume.
    private boolean permissionsRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recreate();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();

        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // All-or-nothing: the first missing permission ends the check.
        boolean havePermission = true;

        for(String permission: permissions){
            int hasPermission = ContextCompat.checkSelfPermission(this, permission);
            if(hasPermission!= PackageManager.PERMISSION_GRANTED){
                havePermission = false;
                break;
            }
        }
        // Without permission, the first resume asks and each shows the waiting view instead of
        // moving on. Its button recreates the screen, which asks again.
        if(!havePermission) {
            if (!permissionsRequested) {
                permissionsRequested = true;
                // Request code 1 is the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
            findViewById(R.id.waitingForPermissions).setVisibility(View.VISIBLE);
            return;
        }


        // This activity is not finished, so every later resume with permissions, such as returning
        // to it, starts Uniscape again.
        Intent i = new Intent(this, Uniscape.class);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length == 0) {
                    Toast.makeText(this, R.string.toast_location_permissions_required, Toast.LENGTH_SHORT).show();
                } else {
                    boolean allGranted = true;
                    for(int i = 0; i < permissions.length; i++){


                        String permission = permissions[i];
                        // The first denial shows one toast and stops the loop, so later entries
                        // are not checked.
                        if(!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                            allGranted = false;
                            Toast.makeText(this, R.string.toast_location_permissions_required, Toast.LENGTH_SHORT).show();
                            Log.w("MLSMAINACT",permission + " not granted");
                            break;
                        }
                    }
                    if (allGranted) {
                        findViewById(R.id.waitingForPermissions).setVisibility(View.INVISIBLE);
                        // recreate builds a new instance, so permissionsRequested starts false
                        // again, and its onResume rechecks and moves on to Uniscape.
                        recreate();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including those caused by recreate, so the location service is
        // stopped then as well.
        stopService(new Intent(getApplicationContext(), LocationGovernorService.class));
        Log.w("MLSMAINACT", "Activity onDestroy -- stopping service.");
        super.onDestroy();
    }
}
