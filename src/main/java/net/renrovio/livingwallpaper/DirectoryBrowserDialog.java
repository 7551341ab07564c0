/*
 * A Dialog subclass that adds no behavior; each constructor only forwards a context, or null, to
 * Dialog.
 */
package net.renrovio.livingwallpaper;

import android.app.Dialog;
import android.content.Context;

public class DirectoryBrowserDialog extends Dialog {

	public DirectoryBrowserDialog() {
		super(null);
	}

	public DirectoryBrowserDialog(Context context) {
		super(context);
	}
}
