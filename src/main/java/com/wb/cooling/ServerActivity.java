/*
 * Shows a static screen of six text blocks, each filled from a string resource parsed as HTML,
 * plus a back image that closes the screen; onCreate inflates the layout, init looks up the views,
 * then texts and the click handler are set.
 */
package com.wb.cooling;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ServerActivity extends Activity {
    private ImageView mBack;
    private TextView mText1;
    private TextView mText2;
    private TextView mText3;
    private TextView mText4;
    private TextView mText5;
    private TextView mText6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        // Must follow setContentView, since findViewById searches the inflated layout and would
        // otherwise return null.
        init();
        // Html.fromHtml renders tags inside the resource string as styling instead of literal
        // text.
        this.mText1.setText(Html.fromHtml(getResources().getString(R.string.server_text1)));
        this.mText2.setText(Html.fromHtml(getResources().getString(R.string.server_text2)));
        this.mText3.setText(Html.fromHtml(getResources().getString(R.string.server_text3)));
        this.mText4.setText(Html.fromHtml(getResources().getString(R.string.server_text4)));
        this.mText5.setText(Html.fromHtml(getResources().getString(R.string.server_text5)));
        this.mText6.setText(Html.fromHtml(getResources().getString(R.string.server_text6)));
        this.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this activity, returning to the screen that started it.
                ServerActivity.this.finish();
            }
        });
    }

    /**
     * Each id must exist in activity_server, or its field stays null.
     */
    private void init() {
        this.mText1 = (TextView) findViewById(R.id.server_text1);
        this.mText2 = (TextView) findViewById(R.id.server_text2);
        this.mText3 = (TextView) findViewById(R.id.server_text3);
        this.mText4 = (TextView) findViewById(R.id.server_text4);
        this.mText5 = (TextView) findViewById(R.id.server_text5);
        this.mText6 = (TextView) findViewById(R.id.server_text6);
        this.mBack = (ImageView) findViewById(R.id.back);
    }
}
