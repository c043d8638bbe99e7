package com.velterio.skynav.ui.map;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class LabelEngine {

    /**
     * A representation of a label which can be placed onscreen.
     */
    public static class Label {
        public ILabel item;
        public Rect bounds;
        public boolean visible;

        public Label(ILabel item, Rect bounds, boolean visible) {
            this.item = item;
            this.bounds = bounds;
            this.visible = visible;
        }
    }

    public interface ILabel {
        public int getLabelRanking();
    }

    /**
     * List of labels to be placed onscreen. After placeLabels is called, some labels will
     * be set invisible due to overlap. Their drawing should be skipped.
     */
    protected List<Label> labels = new ArrayList<Label>();

    /**
     * Adds a label to the engine so it can be considered when labels are placed onscreen.
     *
     * Call placeLabels once all labels you wish considered have been added.
     */
    public void addLabel(Label item) {
        labels.add(item);
    }

    /**
     * Clears all labels currently on the list.
     */
    public void clearLabels() {
        labels.clear();
    }

    /** Get all visible results from a previous call to placeLabels(). */
    public List<Label> getVisibleLabels() {

        // Returns a new list on each call, but it holds the same Label objects, so changing one
        // changes the engine's label.
        List<Label> visibleLabels = new ArrayList<Label>();
        for (Label item : labels) {
            if (item.visible) {
                visibleLabels.add(item);
            }
        }
        return visibleLabels;
    }

    /**
     * Determines whether all added labels should be visible based on overlap and ranking.
     */
    public void placeLabels() {
        // Pairwise check over every label, so the cost grows with the square of the count. This
        // never sets a label visible, so any label added hidden stays hidden.
        for (Label label : labels) {
            int myRanking = label.item.getLabelRanking();

            // Hide this label if an overlapping visible label ranks at least as high;
            // otherwise hide the lower ranked overlapping labels
            for (Label placedLabel : labels) {

                if (label != placedLabel && placedLabel.visible &&
                        Rect.intersects(label.bounds, placedLabel.bounds)) {

                    // Strictly higher ranking wins. On a tie the label being examined hides
                    // itself, so among tied overlapping labels the later one in the list survives.
                    if (myRanking > placedLabel.item.getLabelRanking()) {
                        placedLabel.visible = false;
                    } else {
                        label.visible = false;
                        // Once this label is hidden it cannot hide anything else, so stop checking
                        // it.
                        break;
                    }
                }
            }
        }
    }
}
