/*
 * Short-lived entry point that reads a task name from its launch intent and either forwards a
 * command to ChannelHelper or starts a named plugin activity. With no task name it starts the
 * plugin. It finishes itself as soon as it pauses, so it does not stay on the back stack.
 */
package com.gardetia.v8.bootloader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gardetia.v8.bootloader.ChannelHelper;

public class DelegateActivity extends BaseActivity {
    private static final String TAG = "DelegateActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate ");

        String command = getIntent().getStringExtra("TaskName");
        String pluginName = getIntent().getStringExtra("pluginName");
        String className = getIntent().getStringExtra("className");
        Log.e(TAG, "onCreate DoDelegate "+command+","+pluginName);
        if (command == null || command.isEmpty())
            command = "StartPlugin";

        // Task names are matched case-insensitively; an unknown name does nothing.
        if(command.equalsIgnoreCase("GardetiaCommand")) {
            DoGardetiaCommand(getIntent());
        }
        else if(command.equalsIgnoreCase("StartPlugin")) {
            startCustomPlugin(pluginName, className, getIntent().getExtras());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    private void DoGardetiaCommand(Intent intent) {
        String action = intent.getStringExtra("action");
        // The copy keeps the received intent's extras while its action is replaced by the value of
        // the "action" extra.
        Intent action_intent = new Intent(intent);
        action_intent.setAction(action);
        ChannelHelper.getInstance().DoGardetiaCommand(this, action_intent);
    }
}
