/*
 * Root activity for the app; it adds nothing and inherits all of its startup behaviour from
 * TiRootActivity.
 */
package com.bravelix.bravelix;

import org.appcelerator.titanium.TiRootActivity;

public final class BravelixActivity extends TiRootActivity
{
}
