/*
 * An activity showing BaseWebActivity's shared web screen unchanged.
 */
package de.hitcom.ceasy;

import app.config.BaseWebActivity;

public class MainActivity extends BaseWebActivity {
}
