package com.quarotor.branded.activity;

import android.app.Activity;

/** The main screen; pushes open it with their extras. */
public class MainActivity extends Activity {
}
