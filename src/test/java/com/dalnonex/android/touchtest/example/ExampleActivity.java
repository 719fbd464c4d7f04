package com.dalnonex.android.touchtest.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnonex.android.touchtest.R;
import com.dalnonex.android.touchtest.TouchTestDriver;

/**
 * The example app under test: one screen of plain widgets. Woven with the driver's aspects at
 * test-compile, as an app that ships the TouchTest driver is.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example);
        TouchTestDriver.getInstance().setTouchTestApi(new ExampleTouchTestApi(this));

        final TextView status = (TextView) findViewById(R.id.status);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                status.setText("Tapped");
            }
        });

        String[] items = new String[50];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Item " + i;
        }
        ((ListView) findViewById(R.id.itemList)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        ((SeekBar) findViewById(R.id.volumeBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                status.setText("Volume " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
