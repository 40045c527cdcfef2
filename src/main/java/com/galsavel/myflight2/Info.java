package com.galsavel.myflight2;

import android.support.v7.app.AppCompatActivity;

// Placeholder: the screen is written by its own issue.
public class Info extends AppCompatActivity {
}
