package com.velterio.skynav;

/**
 * A custom title activity that hosts framework fragments.
 */
public class CustomTitleFragmentActivity extends CustomTitleActivity {
}
