package com.velterio.skynav;

/**
 * The base activity for screens that host framework fragments.
 */
public class NaviatorBaseFragmentActivity extends NaviatorBaseActivity {
}
