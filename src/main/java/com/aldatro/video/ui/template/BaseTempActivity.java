package com.aldatro.video.ui.template;

import com.aldatro.video.base.JFTBaseActivity;

/**
 * Base of the template editing screens.
 */
public class BaseTempActivity extends JFTBaseActivity {
}
