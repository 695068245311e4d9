/*
 * A horizontal row of image buttons, one for each drawable resource id, of which one index is
 * selected. setItems removes the old buttons and builds new ones, each sized from its decoded
 * bitmap, then lays them out left to right with spacerWidth gaps. A click maps the button back to
 * its index and calls setSelectedItem. That method changes which buttons are clickable, recolours
 * every background, and sends control event 2 through the EventManager to the registered targets.
 * The colour setters only repaint.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PPSegmentedControl extends RelativeLayout implements Control {

    public PPSegmentedControl(Context context) {
        super(context);
    }

    public PPSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPSegmentedControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pixel gap added after each button. It is read only in layoutItems, so a change takes effect
     * only when a different item list is set.
     */
    public int spacerWidth;
    private ArrayList<Integer> items;
    /**
     * Null until something is selected. selectedItem() reports 0 in that case, so the first button
     * is painted as selected.
     */
    private Integer _selectedItem;
    private int _normalColor;
    private int _highlightedColor;
    private int _selectedColor;

    private final EventManager em = new EventManager(this);

    private ArrayList<Button> buttons;

    public void setItems(ArrayList<Integer> items)
    {
        // Identity comparison: passing the same list instance again, even if its contents changed,
        // rebuilds nothing.
        if (items != this.items) {

            // The old buttons are detached from their parent before the list is replaced, so they
            // do not stay on screen.
            if (buttons != null) {
                for (Button b: buttons) {
                    ((ViewGroup)b.getParent()).removeView(b);
                }
                buttons = null;
            }

            this.items = items;

            if (this.items != null) {
                buttons = new ArrayList<>();
                for (Integer newItem: items) {
                    Button b = new Button(getContext());
                    b.setBackgroundResource(newItem);
                    // The bitmap is decoded only to read its pixel width and height for the
                    // button's first frame.
                    final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), newItem);
                    // The click handler finds the index of the clicked button with indexOf on the
                    // buttons list.
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonSelected((Button) view);
                        }
                    });
                    buttons.add(b);
                    Rect frame = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    ViewUtils.addSubview(this, b, frame);
                };
            }

            // After setItems(null) there is nothing to paint or lay out.
            if (buttons != null) {
                updateButtonImages();
                layoutItems();
            }
        }
    }

    /**
     * Each button keeps its size and top and gets x set to the running total. Widths 40 and 60
     * with spacerWidth 8 give x positions 0 and 48.
     */
    private void layoutItems() {

        float maxheight = 0;
        float xpos = 0;

        for (Button b: buttons) {
            Rect frame = new Rect(b.getLeft(), b.getTop(), b.getWidth(), b.getHeight());
            frame.origin.x = xpos;
            ViewUtils.setViewFrame(b, frame);
            xpos += frame.size.width + spacerWidth;
            if (frame.size.height > maxheight) {
                maxheight = frame.size.height;
            }
        }
    }

    private void buttonSelected(Button button) {
        setSelectedItem(buttons.indexOf(button));
    }

    private void updateButtonImages() {
        // Assumes buttons has one entry for each entry in items, which setItems ensures.
        for (int i = 0; items != null && i < items.size(); i++) {
            Button button = buttons.get(i);
            // The old filter is cleared before a new one is set, so each repaint starts from the
            // plain image.
            button.getBackground().clearColorFilter();

            // SRC_ATOP tints only the visible pixels of the background: the selected colour for
            // the current index and the normal colour for every other button.
            if (i == (int)selectedItem()) {
                button.getBackground().setColorFilter(selectedColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                button.getBackground().setColorFilter(normalColor(), PorterDuff.Mode.SRC_ATOP);
            }

            button.setHighlightColor(highlightedColor());
            button.invalidate();
        }
    }

    @Override
    public void addActionForControlEvents(Object target, String selector, int controlEvent) {
        em.addActionForControlEvents(target, selector, controlEvent);
    }

    @Override
    public void removeActionForControlEvents(Object target, String selector, int controlEvent) {
        em.removeActionForControlEvents(target, selector, controlEvent);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    /**
     * Like sendActionsForControlEvents, but with the given caller as the sender instead of this
     * control.
     */
    public void sendActionsForControlEvent(int controlEvent, Object caller) {
        em.sendActionsForControlEvents(controlEvent, caller);
    }
    public void setSelectedItem(int selectedItem) {
        // Choosing the index that is already selected does nothing and sends no event.
        if (selectedItem != (int)this.selectedItem()) {

            // Clicks are turned back on for the previously selected button when its index is above
            // 0 and within the list. The next block turns them off for the new index under the
            // same condition.
            if (((int)selectedItem() > 0) && ((int)selectedItem() < buttons.size()) ) {
                buttons.get(selectedItem()).setClickable(true);
            }

            _selectedItem = selectedItem;

            if (((int)selectedItem() > 0) && ((int)selectedItem() < buttons.size()) ) {
                buttons.get(selectedItem()).setClickable(false);
            }

            updateButtonImages();

            // Registered targets for event 2 are told of the change, with this control as the
            // sender.
            sendActionsForControlEvents(2);
        }
    }

    public Integer selectedItem() {

        if (_selectedItem == null) {
            return 0;
        } else {
            return _selectedItem;
        }
    }

    private int normalColor() {
        return _normalColor;
    }
    public void setNormalColor(int normalColor) {

        // Each colour setter repaints only on a real change; before items are set the repaint
        // does nothing.
        if (normalColor != this.normalColor()) {
            _normalColor = normalColor;
            updateButtonImages();
        }
    }

    private int highlightedColor() {
        return _highlightedColor;
    }
    public void setHighlightedColor(int highlightedColor) {
        if (highlightedColor != this.highlightedColor()) {
            _highlightedColor = highlightedColor;
            updateButtonImages();
        }
    }

    private int selectedColor() {
        return _selectedColor;
    }
    public void setSelectedColor(int selectedColor) {
        if (selectedColor != this.selectedColor()) {
            _selectedColor = selectedColor;
            updateButtonImages();
        }
    }
}
