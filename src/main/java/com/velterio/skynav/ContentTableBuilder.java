/*
 * Builds a read-only table of views inside a parent ViewGroup. addSection creates a vertical
 * LinearLayout section and adds it to the parent at once. Each line added to a section is a
 * horizontal LinearLayout of TextViews made by newText. Column widths come from layout weights, so
 * a row's label and value share its width in the ratio labelPercent to 100 minus labelPercent.
 */
package com.velterio.skynav;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a two-column table of labelled values in a parent view, in titled sections.
 */
public class ContentTableBuilder {

	final Context context;
	final ViewGroup parent;
	/** The label column's share of a row's width, in percent. */
	final int labelPercent;

	public ContentTableBuilder(Context context, ViewGroup parent, int labelPercent) {
		this.context = context;
		this.parent = parent;
		this.labelPercent = labelPercent;
	}

	public ContentTableSection addSection(String title) {
		ContentTableSection section = new ContentTableSection(this, title);
		parent.addView(section.layout);
		return section;
	}

	public void removeSection(ContentTableSection section) {
		parent.removeView(section.layout);
	}

	/**
	 * Width 0 with a weight makes the row split its width by weight alone, not by text length. A
	 * single view in a row fills it whatever its weight.
	 */
	TextView newText(String text, float weight, boolean bold) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setPadding(8, 4, 8, 4);
		if (bold) {
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
		view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
		return view;
	}

	public static class ContentTableSection {

		final ContentTableBuilder builder;
		final LinearLayout layout;
		private int rowCount;

		ContentTableSection(ContentTableBuilder builder, String title) {
			this.builder = builder;
			layout = new LinearLayout(builder.context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundResource(R.drawable.content_table_background);
			if (title != null && title.length() > 0) {
				// The title is a bold line of its own and is not counted in rowCount. A null or
				// empty title adds nothing.
				addLine(builder.newText(title, 1, true));
			}
		}

		private void addLine(View... views) {
			LinearLayout row = new LinearLayout(builder.context);
			for (View v : views) {
				row.addView(v);
			}
			layout.addView(row);
		}

		public void addRow(String label, String value) {
			// For example, labelPercent 40 gives the label weight 40 and the value weight 60, a
			// 40/60 split of the row.
			addLine(builder.newText(label, builder.labelPercent, true),
					builder.newText(value, 100 - builder.labelPercent, false));
			rowCount++;
		}

		/**
		 * A row whose text takes the whole width, under its label when there is one.
		 */
		public void addFullWidthRow(String label, String text) {
			if (label != null) {
				addLine(builder.newText(label, 1, true));
			}
			addLine(builder.newText(text, 1, false));
			// The optional label line and the text line together count as one row.
			rowCount++;
		}

		public int getRowCount() {
			return rowCount;
		}
	}
}
