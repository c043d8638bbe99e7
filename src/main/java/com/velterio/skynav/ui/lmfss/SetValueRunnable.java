/*
 * Pushes a name and value into the loaded page by calling its setValue script function through a
 * javascript: URL. Both strings are escaped first so they cannot break out of the quoted script
 * arguments.
 */
package com.velterio.skynav.ui.lmfss;

class SetValueRunnable implements Runnable {
	final WebActivity activity;
	final String name, value;
	
	SetValueRunnable(WebActivity activity, String name, String value) {
		this.activity = activity;
		this.name = name;
		this.value = value;
	}
	
	@Override
	public void run() {
		// Must run on the UI thread, which is why setFormValue posts it with runOnUiThread.
		activity.webView.loadUrl(String.format("javascript:setValue('%s', '%s')", escapeJs(name), escapeJs(value)));
	}
	
	private static String escapeJs(String s) {
		// The result is wrapped in quotes by run, so the page receives the text null rather than a
		// JavaScript null.
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '-' || c == ':' || c == '_') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// Left-pads the hex code to four digits, so 0x27 is written as 0027.
				for (int i = hex.length(); i < 4; i++)
					sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}
}
