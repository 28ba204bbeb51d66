/*
 * Shows this app's recent log output: it dumps logcat for a fixed list of tags, prefixes each line
 * with today's date and displays the result newest first in a scrolling TextView.
 */
package com.jalbedex.mls;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;

    public class LogView extends Activity
    {
        public void onCreate(Bundle savedInstanceState)  {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.log_view);
            // If reading fails, the IOException is swallowed and the view keeps the text from its
            // layout.
            try {
                // Dump the current logs for the app's tags
                Process process = Runtime.getRuntime().exec("logcat -d -s Javascript, IntermotiveBT, IntermotiveBTUtils, WebChromeClient, WebViewClient, LocationGovernorService, MLSJavascriptInterface, Volley");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                StringBuilder log=new StringBuilder();

                // date will help to differentiate the log stamps
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

                Date date = new Date();
                String logprepend=dateFormat.format(date);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {

                    // Inserting at position 0 reverses the order, putting the latest entry at the
                    // top.
                    log.insert(0, logprepend+":"+line + "\n");
                }
                bufferedReader.close();
                process.destroy();

                // Set screen display to show the log
                TextView tv = findViewById(R.id.logText);
                // ScrollingMovementMethod lets the TextView scroll its own text without an
                // enclosing ScrollView.
                tv.setMovementMethod(new ScrollingMovementMethod());
                tv.setText(log.toString());

            } catch (IOException ignored) {}
        }

    }
