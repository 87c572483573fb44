package com.ixnelin.muse.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout of two children: the first is the main content, the second a panel along the bottom
 * edge. The panel shows panelHeight pixels when collapsed, opens to the anchor point (a fraction
 * of its sliding range) or fully, or hides below the edge. An overlayed panel lies on top of
 * the content, which then fills the whole layout; the content is shaded in the covered fade
 * colour as far as the panel is open.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private static final int COLLAPSED = 0;
    private static final int ANCHORED = 1;
    private static final int EXPANDED = 2;
    private static final int HIDDEN = 3;

    private int state = COLLAPSED;
    private int panelHeight;
    private float anchorPoint = 1f;
    private boolean overlayed;
    private final Paint coveredFadePaint = new Paint();

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
        requestLayout();
    }

    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint > 0 && anchorPoint <= 1) {
            this.anchorPoint = anchorPoint;
        }
    }

    /** The panel is opened and closed by clicks, not dragged, so its children always get their touch events. */
    public void setEnableDragViewTouchEvents(boolean enabled) {
    }

    public void setCoveredFadeColor(int color) {
        coveredFadePaint.setColor(color);
        invalidate();
    }

    public void setOverlayed(boolean overlayed) {
        this.overlayed = overlayed;
        requestLayout();
    }

    public boolean isPanelExpanded() {
        return state == EXPANDED;
    }

    public boolean isPanelAnchored() {
        return state == ANCHORED;
    }

    public boolean isPaneVisible() {
        return state != HIDDEN;
    }

    public void collapsePanel() {
        setState(COLLAPSED);
    }

    /** Opens the panel to the given fraction of its range: 1 (or more) is fully open. */
    public void expandPanel(float anchorPoint) {
        setAnchorPoint(anchorPoint);
        setState(anchorPoint < 1f && this.anchorPoint < 1f ? ANCHORED : EXPANDED);
    }

    /** Shows a hidden panel again, collapsed. */
    public void setCollapsePanel() {
        setState(COLLAPSED);
    }

    public void hidePanel() {
        setState(HIDDEN);
    }

    private void setState(int state) {
        this.state = state;
        requestLayout();
        invalidate();
    }

    private View panel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** How far the panel is open, from 0 (collapsed or hidden) to 1 (fully open). */
    private float slideOffset() {
        switch (state) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return anchorPoint;
            default:
                return 0f;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View main = getChildCount() > 0 ? getChildAt(0) : null;
        if (main != null) {
            int mainHeight = overlayed || state == HIDDEN ? height : Math.max(height - panelHeight, 0);
            main.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mainHeight, MeasureSpec.EXACTLY));
        }
        View panel = panel();
        if (panel != null) {
            panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        View main = getChildCount() > 0 ? getChildAt(0) : null;
        if (main != null) {
            main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        }
        View panel = panel();
        if (panel != null) {
            int panelFull = Math.max(panel.getMeasuredHeight(), panelHeight);
            int range = panelFull - panelHeight;
            int top = state == HIDDEN ? height
                    : height - panelHeight - (int) (range * slideOffset());
            panel.layout(0, top, panel.getMeasuredWidth(), top + panelFull);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == getChildAt(0) && slideOffset() > 0 && coveredFadePaint.getColor() != 0) {
            int alpha = (int) (((coveredFadePaint.getColor() >>> 24) & 0xff) * slideOffset());
            Paint shade = new Paint(coveredFadePaint);
            shade.setAlpha(alpha);
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), shade);
        }
        return more;
    }
}
