package com.prireto.sc3.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the older layer's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
