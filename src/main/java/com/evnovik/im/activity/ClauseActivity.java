/*
 * Displays a text asset whose file name comes from the "localPath" intent extra, under the privacy
 * and terms title. getFromAssets reads the asset line by line into one string, and initView puts
 * that string into the text view.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ClauseActivity extends BaseToolbarActivity {

    private String localPath;
    private TextView contentTv;

    @Override
    protected void initView() {
        setTitle(getString(R.string.privacy_terms_of_service));
        localPath = getIntent().getStringExtra("localPath");
        contentTv = findViewById(R.id.clause_tv_content);
        String text = getFromAssets(localPath);
        contentTv.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clause);
    }

    /**
     * Rebuilds the text by appending each line plus "\n", so non-empty content always ends with a
     * newline. On any read error the exception is printed and the text read so far is returned. If
     * opening fails, that is an empty string.
     */
    public String getFromAssets(String fileName) {

        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        String line = "";
        String Result = "";

        try {
            inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
            bufReader = new BufferedReader(inputReader);

            while ((line = bufReader.readLine()) != null) {
                Result += line;
                Result += "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing runs only when both readers were created. Closing the BufferedReader
                // also closes the reader it wraps.
                if (bufReader != null && inputReader != null) {
                    bufReader.close();
                    inputReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return Result;
    }
}
