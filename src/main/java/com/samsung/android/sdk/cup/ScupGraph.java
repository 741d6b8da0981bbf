/*
 * Holds a graph widget's style, axis colors, Y axis visibility and range, point image, and up to
 * 128 data items keyed by an int id. Each change is sent to the device as a numbered command
 * through the Communicator from getCommunicator, when there is one. The graph also tracks dataMin
 * and dataMax over the item values, and until setYAxisRange is called, yMin and yMax stretch to
 * follow the data. Once a range is set, new and updated values must fall inside it. copyState
 * replays every setting and item for the copy constructors and for resendState.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

public class ScupGraph extends ScupWidgetBase {

    
    public static final int GRAPH_STYLE_MAX = 2;
    /**
     * Checked in putData for new items only; resending skips the limit.
     */
    public static final int DATA_COUNT_MAX = 128;
    public static final int STYLE_LINE = 0;
    public static final int STYLE_BAR = 1;
    
    
    
    /**
     * Values as last stored and sent; the texts are kept as empty strings rather than null.
     */
    private static class DataItem {
        int value = 0;
        int color = Color.WHITE;
        String xAxisText = null;
        String valueText = null;
    }
    
    public ScupGraph(ScupDialog dialog, ScupContainer container) {
        // This class id must match getClassId().
        super(dialog, container, 11);
    }

    public ScupGraph(ScupDialog dialog) {
        this(dialog, (ScupContainer) null);
    }

    public ScupGraph(ScupDialog dialog, ScupGraph graph) {
        this(dialog);
        copyFrom(graph);
    }

    public ScupGraph(ScupDialog dialog, ScupContainer container, ScupGraph graph) {
        this(dialog, container);
        copyFrom(graph);
    }

    @Override
    public void destroy() {
        pointImage = null;
        super.destroy();
    }

    @Override
    int getClassId() {
        return 11;
    }
    
    private int style = STYLE_LINE;
    
    /**
     * False until applyYAxisRange stores a range, and no method here sets it back; while false,
     * yMin and yMax are derived from the data.
     */
    private boolean yRangeSet = false;
    private int yMin = 0;
    private int yMax = 0;
    /**
     * Lowest and highest item values, kept by putData and updateData; applyYAxisRange uses them to
     * refuse a range that would cut off existing data.
     */
    private int dataMin = 0;
    private int dataMax = 0;
    private int yStep = 0;
    private boolean yAxisVisible = true;
    private int axisBaselineColor = Color.WHITE;
    private int axisTextColor = Color.WHITE;
    
    private Bitmap pointImage;
    /**
     * The key returned by registerBitmap; a change of key is what causes the point image to be
     * sent.
     */
    private long pointImageKey = 0;
    
    private float unusedFloat1 = 3.0f;
    private float unusedFloat2 = 3.0f;
    private float unusedFloat3 = 3.0f;
    private float unusedFloat4 = 3.0f;
    
    /**
     * SparseArray keeps keys sorted, so copyState replays the items in ascending id order.
     */
    private final SparseArray<DataItem> items = new SparseArray<DataItem>();
    
    public void setStyle(int style) {
        applyStyle(style, false);
    }

    /**
     * Only STYLE_LINE and STYLE_BAR pass. Command 16 goes out only when the style changes or
     * isResending is true.
     */
    private void applyStyle(int style, boolean isResending) {
        
        if ( style != STYLE_LINE && style != STYLE_BAR ) {
            throw new IllegalArgumentException("style is invalid.");
        }
        
        if (isResending || this.style != style) {
            this.style = style;
            
            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 16);

                communicator.writeInt(style, false); // int

                communicator.flush();
            }
        }
    }
    
    public int getStyle() {
        return style;
    }

    public void setAxisColor(int baselineColor, int textColor) {
        applyAxisColor(baselineColor, textColor, false);
    }

    private void applyAxisColor(int baselineColor, int textColor, boolean isResending) {

        if (isResending || this.axisBaselineColor != baselineColor || this.axisTextColor != textColor) {
            this.axisBaselineColor = baselineColor;
            this.axisTextColor = textColor;


            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 17);

                communicator.writeInt(baselineColor, true); // int
                communicator.writeInt(textColor, false); // int 

                communicator.flush();
            }
        }
    }

    public int getAxisBaselineColor() {
        return axisBaselineColor;
    }

    public int getAxisTextColor() {
        return axisTextColor;
    }
    
    /**
     * showYAxis and hideYAxis send command 19 with 1 or 0, and only when the visibility actually
     * flips.
     */
    public void showYAxis() {
        if (!yAxisVisible) {
            yAxisVisible = true;

            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 19);

                communicator.writeByte((byte) 1, false); // boolean 
                communicator.flush();
            }
        }
    }

    public void hideYAxis() {
        if (yAxisVisible) {
            yAxisVisible = false;

            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 19);

                communicator.writeByte((byte) 0, false); // boolean 
                communicator.flush();
            }
        }
    }    
    
    public void setYAxisRange(int min, int max, int stepSize) {
        applyYAxisRange(min, max, stepSize, false);
    }

    /**
     * Besides min being below max, the new range must cover all existing data: with items from 2
     * to 9, a range of 0 to 8 is refused.
     */
    private void applyYAxisRange(int min, int max, int stepSize, boolean isResending) {
        if ( min >= max ) {
            throw new IllegalArgumentException("Minimum value can not be greater than or equal to maximum value");
        }
        
        if ( items.size() != 0 && ( min > dataMin || max < dataMax ) ) {
            throw new IllegalArgumentException("New minimum or maximum value can not be in the pre-exist data range");
        }
        
        // Consider negative minimum value
        if ( stepSize <= 0 || (stepSize > max && -stepSize < min) ) {
            // A step is refused only when it exceeds both max and the magnitude of min. For min
            // -10, max 5 and step 8 it passes, since -8 is not below -10; for min 0, max 5 and
            // step 8 it fails.
            throw new IllegalArgumentException("Step size has to greater than 0, and less than Y axis absolute range value.");
        }
        
        // Unless resending, nothing is sent when all three values are unchanged.
        if ( isResending || yMin != min || yMax != max || yStep != stepSize) {
            // From here on yMin and yMax stay fixed; putData and updateData no longer move them.
            yRangeSet = true;
            yMin = min;
            yMax = max;
            yStep = stepSize;
            
            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 20);

                communicator.writeInt(min, true); // int
                communicator.writeInt(max, true); // int 
                communicator.writeInt(stepSize, false); // int

                communicator.flush();
            }
        }
    }
    
    /**
     * Each getData method throws IllegalArgumentException for an id that was never added.
     */
    public int getDataValue(int id) {
        final DataItem item = items.get(id);
        if (item != null) {
            return item.value;
        } else {
            throw new IllegalArgumentException("Invalid item id");
        }
    }
    
    public int getDataColor(int id) {
        final DataItem item = items.get(id);
        if (item != null) {
            return item.color;
        } else {
            throw new IllegalArgumentException("Invalid item id");
        }
    }
    
    public String getDataXAxisText(int id) {
        final DataItem item = items.get(id);
        if (item != null) {
            return item.xAxisText;
        } else {
            throw new IllegalArgumentException("Invalid item id");
        }
    }
    
    public String getDataValueText(int id) {
        final DataItem item = items.get(id);
        if (item != null) {
            return item.valueText;
        } else {
            throw new IllegalArgumentException("Invalid item id");
        }
    }
    
    public int getYAxisMinRange() {
        return yMin;
    }

    public int getYAxisMaxRange() {
        return yMax;
    }
    
    public int getYAxisStep() {
        return yStep;
    }
    
    public void setPointImage(int resId) {
        setPointImage(loadBitmap(resId));
    }

    public void setPointImage(Bitmap bitmap) {
        applyPointImage(bitmap, false);
    }

    private void applyPointImage(Bitmap bitmap, boolean isResending) {
        // registerBitmap runs even when nothing is sent; the stored bitmap is what copyState
        // passes on.
        final long key = registerBitmap(bitmap);

        if (isResending || pointImageKey != key) {
            pointImageKey = key;
            pointImage = bitmap;

            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 21);

                communicator.writeBitmap(key, bitmap, false); // bitmap
                communicator.flush();
            }
        }
    }
    
    public void addData(int id, int value, int color, String xAxisText, String valueText) {
        putData(id, value, color, xAxisText, valueText, false);
    }
    
    /**
     * For a new item this fails past 128 items, for an existing id, or for a value outside a set Y
     * range. With isResending the count and duplicate checks are skipped, and an existing item is
     * overwritten and sent again as command 22.
     */
    private void putData(int id, int value, int color, String xAxisText, String valueText, boolean isResending) {
        
        if (items.size() >= DATA_COUNT_MAX && !isResending) {
            throw new IllegalArgumentException("total data count can not be over than 128");
        }
        
        DataItem item = items.get(id); 
        
        if (!isResending && item != null) {
            throw new IllegalArgumentException("The Duplicated item ID");
        }
        
        if (yRangeSet && (yMin > value || yMax < value)) {
            throw new IllegalArgumentException("value is out of Y range");
        }

        if (isResending || item == null) {
            // The first item seeds the data bounds, and also the Y bounds when no range is set, so
            // the comparisons below start from its value.
            if (items.size() == 0) {
                if (!yRangeSet) {
                    yMin = value;
                    yMax = value;
                }
                dataMin = value;
                dataMax = value;
            }

            // Without a set range, adding 5, then 2, then 9 moves the data and Y bounds from 5..5
            // to 2..5 and then to 2..9.
            if ( dataMin > value ) {
                dataMin = value;
            } else if ( dataMax < value ) {
                dataMax = value;
            }

            if ( !yRangeSet && yMin > value ) {
                yMin = value;
            } else if ( !yRangeSet && yMax < value ) {
                yMax = value;
            }
        
            if (item == null) {
                item = new DataItem();
                items.put(id, item);
            }
            
            item.value = value;
            item.color = color;
            
            // Null texts become empty strings, so a string is always written and updateData can
            // compare with equals.
            if ( xAxisText == null) {
                item.xAxisText = "";
            } else {
                item.xAxisText = xAxisText;
            }
            
            if ( valueText == null) {
                item.valueText = "";
            } else {
                item.valueText = valueText;
            }
            
            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 22);

                
                communicator.writeInt(id, true); 
                communicator.writeInt(item.value, true); 
                communicator.writeInt(item.color, true); 
                communicator.writeString(item.xAxisText, true);
                communicator.writeString(item.valueText, true);
                communicator.flush();
            }
            
        } 
    }
    
    public void setData(int id, int value, int color, String xAxisText, String valueText) {
        updateData(id, value, color, xAxisText, valueText, false);
    }

    /**
     * Only an existing id can be updated. Nothing is sent when the value, the color and both texts
     * (null read as empty) are unchanged, unless resending.
     */
    private void updateData(int id, int value, int color, String xAxisText, String valueText, boolean isResending) {

        final DataItem item = items.get(id); 

        if (item == null) {
            throw new IllegalArgumentException("Invalid item id");
        }
        
        if (yRangeSet && (yMin > value || yMax < value)) {
            throw new IllegalArgumentException("value is out of Y range");
        }

        if (isResending || value != item.value || color != item.color ||
            !(xAxisText == null ? "" : xAxisText).equals(item.xAxisText) ||
            !(valueText == null ? "" : valueText).equals(item.valueText) ) {

            if ( dataMin > value ) {
                dataMin = value;
            } else if ( dataMax < value ) {
                dataMax = value;
            }
            
            if ( !yRangeSet && yMin > value ) {
                yMin = value;
            } else if ( !yRangeSet && yMax < value ) {
                yMax = value;
            }
            
            // If the replaced value held the minimum, the minimum is rebuilt over all items after
            // storing the new value. With values 2, 5 and 9, changing 2 to 7 starts from 9 and
            // scans down to 5, and yMin follows when no range is set. The maximum branch works the
            // same way.
            if (dataMin == item.value) {
                dataMin = dataMax;
                item.value = value;
                for (int i = 0; i < items.size(); i++) {
                    if (dataMin > items.valueAt(i).value) {
                        dataMin = items.valueAt(i).value;
                    }
                }

                if (!yRangeSet) {
                    yMin = dataMin;
                }
            } else if (dataMax == item.value) {
                dataMax = dataMin;
                item.value = value;
                for (int i = 0; i < items.size(); i++) {
                    if (dataMax < items.valueAt(i).value) {
                        dataMax = items.valueAt(i).value;
                    }
                }

                if (!yRangeSet) {
                    yMax = dataMax;
                }
            } 

            item.value = value;
            item.color = color;
            
            if ( xAxisText == null) {
                item.xAxisText = "";
            } else {
                item.xAxisText = xAxisText;
            }
            
            if ( valueText == null) {
                item.valueText = "";
            } else {
                item.valueText = valueText;
            }
            
            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 23);

                communicator.writeInt(id, true); 
                communicator.writeInt(item.value, true); 
                communicator.writeInt(item.color, true); 
                communicator.writeString(item.xAxisText, true);
                communicator.writeString(item.valueText, true);
                communicator.flush();
            }
            
        }
    }

    /**
     * A set Y axis range and a hidden Y axis are copied first, then the items, the axis colors,
     * style and point image. When called from copyFrom, the count and duplicate checks apply.
     */
    private void copyState(ScupGraph graph, boolean isResending) {
        // The range is applied before the items, so each copied value is checked against it; a
        // fresh copy has no items yet, so the data-range check cannot fail.
        if (graph.yRangeSet) {
            applyYAxisRange(graph.yMin, graph.yMax, graph.yStep, isResending);
        }
        if (!graph.yAxisVisible) {
            // Forcing the flag to true makes hideYAxis see a change, so it clears the flag and
            // sends command 19.
            yAxisVisible = true;
            hideYAxis();
        }
        
        for (int i = 0; i < graph.items.size(); i++) {
            final DataItem item = graph.items.valueAt(i);
            final int key = graph.items.keyAt(i);
            if (item != null) {
                // When called from copyFrom into a fresh graph, isResending is false, so the 128
                // limit and the duplicate id check apply; from resendState each item overwrites
                // itself and is sent again.
                putData(key, item.value, item.color, item.xAxisText, item.valueText, isResending);
            }
        }
        
        applyAxisColor(graph.axisBaselineColor, graph.axisTextColor, isResending);
        applyStyle(graph.style, isResending);
        applyPointImage(graph.pointImage, isResending);
    }

    @Override
    void resendState() {
        // Base state goes first, then the graph replays its own state with isResending true, so
        // every command is sent again.
        super.resendState();
        copyState(this, true);

    }

    private void copyFrom(ScupGraph graph) {
        super.copyFrom(graph);
        copyState(graph, false);
    }

    
}
