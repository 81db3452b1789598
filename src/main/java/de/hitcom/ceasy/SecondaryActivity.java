/*
 * A second activity with the same BaseWebActivity web screen.
 */
package de.hitcom.ceasy;

import app.config.BaseWebActivity;

public class SecondaryActivity extends BaseWebActivity {
}
