/*
 * Arranges tile views in rows up to two base columns wide and lets the user reorder them by
 * long-pressing and dragging. Tiles form a chain from firstTile to lastTile through next and
 * previous links. layoutTiles walks that chain to give each tile a targetPoint, which measuring,
 * layout and the drag handlers then apply. During a drag the pressed tile leaves the chain and a
 * blank ghost Tile holds its slot; on release the tile takes the ghost's slot and configChanged is
 * set. onTouch stores each touch position before the click callbacks read it. The chain also maps
 * to saved TileSaveType values.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.BuildConfig;
import com.actiiv.app.android.R;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.listeners.OnDeviceUpdatedListener;
import com.briratec.app.util.PeripheralUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Placement follows the chain order, not the order of the child views; the view is its own touch,
 * click and long-click listener.
 */
public class DraggableTileView extends ViewGroup implements View.OnTouchListener, View.OnLongClickListener, View.OnClickListener {
    /**
     * Head of the tile chain, or null when it is empty; every walk in this class starts here.
     */
    public Tile firstTile;
    /**
     * Tail of the chain: addTile links new tiles after it, and onMeasure sizes the view from its
     * position and height.
     */
    private Tile lastTile;
    /**
     * Non-null only from a successful long click until ACTION_UP; during that time the tile stays
     * a child view but is unlinked from the chain.
     */
    private Tile draggedTile;
    /**
     * Placeholder linked into the chain in the dragged tile's slot; it is never added as a child
     * view, so it only reserves space through its measured size.
     */
    private Tile ghostTile;
    private GradientDrawable shadowGradient;
    /**
     * Last touch position, written by onTouch on every event and read by onClick, onLongClick and
     * tileAtLocation, which get no event of their own.
     */
    private int clickX;
    private int clickY;
    /**
     * Passed to the tapped tile's onClick; it stays null until setFragmentLauncher is called.
     */
    private TilesFragment.FragmentLauncher fragmentLauncher;
    /* Set when the user rearranges the tiles. */
    private boolean configChanged=false;

    public DraggableTileView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Because the view is its own touch listener, onTouch sees each event before the view's
        // own click and long-press detection runs, so clickX and clickY are current when those
        // callbacks read them.
        this.setOnTouchListener(this);
        this.setOnLongClickListener(this);
        this.setOnClickListener(this);
        // Giving this ViewGroup a background, even a transparent one, lets onDraw run so the
        // shadows get painted.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setShadow();
    }

    public void setFragmentLauncher(final TilesFragment.FragmentLauncher fragmentLauncher) {
        this.fragmentLauncher = fragmentLauncher;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
        // The padding and column width come from specWidth, the width this pass gives.
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The acerRedesign build places tiles edge to edge; other builds use 2% of the width both
        // as the outer margin and as the gap between tiles.
        int padding;
        switch(BuildConfig.FLAVOR){
            case "acerRedesign":
                padding = 0;
                break;
            default:
                padding = (int) (specWidth * 0.02);
        }


        // With specWidth 1000 in a default build: padding 20, spacer 10, and baseWidth 500 - 30 =
        // 470.
        int spacer = (int) Math.ceil(padding/2.0);
        final int baseWidth = specWidth/2 - (spacer + padding);
        Tile currentTile = firstTile;
        while(currentTile != null){
            // This spec is passed as the width argument and the baseWidth spec as the height, so a
            // size-n tile may be up to n columns plus the n-1 gaps between them wide and one
            // column tall; size 2 gives 2*470 + 20 = 960.
            final int specWidthHeight = MeasureSpec.makeMeasureSpec((currentTile.size*baseWidth) + (currentTile.size - 1)*padding, MeasureSpec.AT_MOST);
            final int specWidthWidth = MeasureSpec.makeMeasureSpec(baseWidth, MeasureSpec.AT_MOST);
            currentTile.measure(specWidthHeight, specWidthWidth);
            currentTile = currentTile.next;
        }
        int height = 0;
        if(firstTile != null){
            // maxX is the width minus the right margin (980 in the example), so two 470-wide tiles
            // share a row: one at x 20 and one at x 510, ending at 980.
            layoutTiles(specWidth - padding, padding);
        }
        if(lastTile != null){
            // The height reaches the bottom of the chain's last tile plus a bottom margin; with no
            // tiles it stays 0.
            height = lastTile.targetPoint.y + lastTile.getMeasuredHeight() + padding;
        }

        setMeasuredDimension(specWidth, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
       Tile currentTile = firstTile;
        int padding;
        switch(BuildConfig.FLAVOR){
            case "acerRedesign":
                padding = 0;
                break;
            default:
                padding = (int) (getWidth() * 0.02);
        }
        // addTile and the touch handlers read this padding back through getPaddingLeft and
        // getPaddingRight.
        setPadding(padding, padding, padding, padding);
        while(currentTile != null){
            // layoutTiles recomputes every target point from the current width on each pass of
            // this loop; each tile is then placed at its target with its measured size.
            layoutTiles(getWidth() - padding, padding);
            currentTile.layout(currentTile.targetPoint.x, currentTile.targetPoint.y, currentTile.targetPoint.x + currentTile.getMeasuredWidth(), currentTile.targetPoint.y + currentTile.getMeasuredHeight());
            currentTile.updatePositionsWithAnimations(true);
            currentTile = currentTile.next;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas){
        super.onDraw(canvas);

        //draw shadows under every draggableTile (drop shadow)
        Tile currentTile = firstTile;
        while(currentTile != null){
            // The strip is 2 pixels tall and starts at each tile's bottom edge, fading from the
            // shadow colour to transparent.
            shadowGradient.setBounds(currentTile.getLeft(), currentTile.getBottom(), currentTile.getRight(), currentTile.getBottom() + 2);
            shadowGradient.draw(canvas);
            currentTile = currentTile.next;
        }
    }

    private void setShadow() {
        // The first colour is the top of the TOP_BOTTOM gradient and the transparent one is the
        // bottom.
        int colors[] = {
            getResources().getColor(R.color.shadow),
            getResources().getColor(android.R.color.transparent)
        };
        shadowGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    public void addTile(final Tile t){
        // addView makes the tile a drawn child, while linking it to the chain is what gives it a
        // slot in layoutTiles.
        addView(t);
        if(firstTile == null){
            firstTile = t;
        }else{
            t.insertAfterTile(lastTile);
        }
        lastTile = t;
        // Before the first layout the width and padding may still be 0, so these positions are
        // provisional; onMeasure and onLayout recompute them.
        layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
        t.updatePositionsWithAnimations(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        clickX = (int) event.getX();
        clickY = (int) event.getY();
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if(draggedTile != null){
                    // The dragged tile is unlinked, so layoutTiles never moves it; instead it is
                    // laid out directly here, centred on the finger.
                    draggedTile.layout(clickX - (draggedTile.getWidth()/2), clickY - (draggedTile.getHeight()/2), clickX + (draggedTile.getWidth()/2), clickY + (draggedTile.getHeight()/2));
                    // Only chained tiles, the ghost included, can be hit; landing on the ghost
                    // itself or on empty space changes nothing.
                    Tile potentialPosition = tileAtLocation(clickX, clickY);
                    if(potentialPosition != ghostTile && potentialPosition != null){
                        //for a double-width ghost, pick the neighbour on the side the user is touching so the ghost doesn't flip back and forth
                        if(ghostTile.size == 2){
                            // A target counts as right-column when its x passes half the width;
                            // with width 1000, a tile at x 510 is right-column.
                            if(potentialPosition.targetPoint.x > (getWidth()/2.0)){
                                //potentialPosition is on the far side
                                if(potentialPosition.comesAfterTile(ghostTile) && potentialPosition.previous != null){
                                    potentialPosition = potentialPosition.previous;
                                }
                            }else{
                                if(!potentialPosition.comesAfterTile(ghostTile) && potentialPosition.next != null){
                                    potentialPosition = potentialPosition.next;
                                }
                            }
                        }
                        if(!BuildConfig.FLAVOR.equals("acerRedesign")) {
                            // double-width targets also move the ghost's neighbour, except in the acerRedesign build
                            if (potentialPosition.size == 2 && lastTile != potentialPosition) {
                                Tile gt = ghostTile;
                                if (ghostTile.targetPoint.x > (getWidth() / 2.0)) {
                                    //ghostTile is on the far side
                                    if (ghostTile.previous != potentialPosition) {
                                        ghostTile = ghostTile.previous;
                                    }
                                } else {
                                    if (ghostTile.next != potentialPosition) {
                                        ghostTile = ghostTile.next;
                                    }
                                }
                                // At either end of the chain the neighbour is null, and
                                // moveGhostTileTo dereferences ghostTile, so the move is skipped
                                // there.
                                if (ghostTile != null) {
                                    moveGhostTileTo(potentialPosition);
                                }
                                ghostTile = gt;
                            }
                        }


                        moveGhostTileTo(potentialPosition);
                        // After relinking, layoutTiles sets new targets and every chained tile
                        // animates toward them.
                        layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
                        updateTileLocationsWithAnimations();
                    }
                    // Redraw so the shadows follow the tiles' new bounds.
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (draggedTile != null) {
                    // Linking the dragged tile right after the ghost and then unlinking the ghost
                    // puts it exactly in the ghost's slot; any head or tail pointer that named the
                    // ghost passes to the dragged tile.
                    draggedTile.insertAfterTile(ghostTile);
                    ghostTile.removeTile();
                    firstTile = ghostTile == firstTile ? draggedTile : firstTile;
                    lastTile = ghostTile == lastTile ? draggedTile : lastTile;
                    ghostTile = null;
                    draggedTile = null;
                    layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
                    updateTileLocationsWithAnimations();
                    // Lets the parent intercept touches again, undoing the request made in
                    // onLongClick.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // The number of rows may have changed, so a new measure pass recomputes the
                    // view's height.
                    requestLayout();
                    configChanged=true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        //consume touch events while a tile is being dragged
        if(draggedTile != null){
            return true;
        }
        // Outside a drag, returning false hands the event to the view's own onTouchEvent, which
        // detects the tap and long press that call onClick and onLongClick.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Uses the position saved by the latest touch event; a tap on a margin or gap finds no
        // tile and does nothing.
        final Tile active = tileAtLocation(clickX, clickY);
        if(active != null){
            active.onClick(fragmentLauncher);
        }
    }

    //On a long click, find the tile under the given coordinates and drag it around, putting the temporary ghostTile in its place
    @Override
    public boolean onLongClick(View v) {
        // A long click that arrives while a drag is already running is ignored and returns false.
        if(draggedTile == null){
            draggedTile = tileAtLocation(clickX, clickY);
            if(draggedTile != null){
                // The ghost is the same size class as the dragged tile and is measured with its
                // current width and height, so layoutTiles reserves comparable space.
                ghostTile = new Tile(getContext(), null, draggedTile.size);
                int widthSpec = MeasureSpec.makeMeasureSpec(draggedTile.getWidth(), MeasureSpec.UNSPECIFIED);
                int heightSpec = MeasureSpec.makeMeasureSpec(draggedTile.getHeight(), MeasureSpec.UNSPECIFIED);
                ghostTile.measure(widthSpec, heightSpec);
                // The ghost is linked in before the dragged tile is unlinked so it lands in the
                // same slot; the head and tail pointers are then moved onto it.
                ghostTile.insertAfterTile(draggedTile);
                draggedTile.removeTile();

                if(draggedTile == lastTile){
                    lastTile = ghostTile;
                }
                if(draggedTile == firstTile){
                    firstTile = ghostTile;
                }
                layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
                updateTileLocationsWithAnimations();

                // Stops the parent from taking over the following move events; ACTION_UP releases
                // this again.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            else{
                return false;
            }
        }
        return false;
    }

    public void moveGhostTileTo(Tile potentialPosition){
        // The head and tail pointers are fixed before unlinking because the checks read the
        // ghost's current next and previous links.
        if(potentialPosition == firstTile){
            firstTile = ghostTile;
        }else if(ghostTile == firstTile){
            firstTile = ghostTile.next;
        }

        if(ghostTile == lastTile){
            lastTile = ghostTile.previous;
        }else if(potentialPosition == lastTile){
            lastTile = ghostTile;
        }

        // Depending on comesAfterTile, the ghost is relinked directly after or directly before the
        // target.
        if(ghostTile.comesAfterTile(potentialPosition)){
            ghostTile.removeTile();
            ghostTile.insertAfterTile(potentialPosition);
        }else{
            ghostTile.removeTile();
            ghostTile.insertBeforeTile(potentialPosition);
        }
    }

    /**
     * Linear scan from the head that tests the stored clickX and clickY, which every caller here
     * also passes; it returns null when no chained tile contains the point.
     */
    public Tile tileAtLocation(int x, int y){
        Tile current = firstTile;
        while(current != null && !current.containsPoint(clickX, clickY)){
            current = current.next;
        }
        return current;
    }

    /**
     * Animates toward the targetPoints from the latest layoutTiles call, so layoutTiles has to run
     * first.
     */
    protected void updateTileLocationsWithAnimations(){
        Tile currentTile = firstTile;
        while(currentTile != null){
            currentTile.updatePositionsWithAnimations(true);
            currentTile = currentTile.next;
        }
    }

    /**
     * The values saved for each kind of tile content; getListOfTiles produces them in chain order.
     */
    public static enum TileSaveType {
        TILE_CONTENT_STEPS,
        TILE_CONTENT_STAIRS,
        TILE_CONTENT_TIME,
        TILE_CONTENT_DISTANCE,
        TILE_CONTENT_CALORIES,
        TILE_CONTENT_SLEEP,
        TILE_CONTENT_LEADERBOARD,
        TILE_CONTENT_CHAT,
        TILE_CONTENT_PLAY,
        TILE_CONTENT_MYLAND,
        TILE_CONTENT_NUM,
        TILE_CONTENT_WALGREENS,
        TILE_CONTENT_STORE,
        TILE_CONTENT_HEARTRATE,
        TILE_CONTENT_STRESS,
        TILE_CONTENT_HEALTH_STATUS;

        /**
         * The match ignores case, so "tile_content_chat" gives TILE_CONTENT_CHAT; an unknown or
         * null name gives null.
         */
        public static TileSaveType getTileSaveTypeFromName(final String name){
            final TileSaveType[] types = TileSaveType.values();
            TileSaveType retval = null;
            for (final TileSaveType type: types) {
                if(type.name().equalsIgnoreCase(name)){
                    retval = type;
                    break;
                }
            }
            return retval;
        }
    }

    /**
     * Lists tiles in chain order; tiles of unlisted classes, categories outside these six and the
     * plain ghost Tile add nothing, so mid-drag the dragged tile is missing.
     */
    public List<TileSaveType> getListOfTiles(){
        Tile currentTile = firstTile;
        final List<TileSaveType> retval = new ArrayList<>();
        while(currentTile != null){
            if(currentTile instanceof ActivityProgressTile){
                switch (((ActivityProgressTile) currentTile).currentCategory) {
                    case STEP:
                        retval.add(TileSaveType.TILE_CONTENT_STEPS);
                        break;
                    case STAIR:
                        retval.add(TileSaveType.TILE_CONTENT_STAIRS);
                        break;
                    case DISTANCE:
                        retval.add(TileSaveType.TILE_CONTENT_DISTANCE);
                        break;
                    case ACTIVITY_MINUTES:
                        retval.add(TileSaveType.TILE_CONTENT_TIME);
                        break;
                    case CALORIE:
                        retval.add(TileSaveType.TILE_CONTENT_CALORIES);
                        break;
                    case SLEEP:
                        retval.add(TileSaveType.TILE_CONTENT_SLEEP);
                        break;
                }
            }else if(currentTile instanceof DoubleActivityProgressTile){
                switch (((DoubleActivityProgressTile) currentTile).currentCategory) {
                    case STEP:
                        retval.add(TileSaveType.TILE_CONTENT_STEPS);
                        break;
                    case STAIR:
                        retval.add(TileSaveType.TILE_CONTENT_STAIRS);
                        break;
                    case DISTANCE:
                        retval.add(TileSaveType.TILE_CONTENT_DISTANCE);
                        break;
                    case ACTIVITY_MINUTES:
                        retval.add(TileSaveType.TILE_CONTENT_TIME);
                        break;
                    case CALORIE:
                        retval.add(TileSaveType.TILE_CONTENT_CALORIES);
                        break;
                    case SLEEP:
                        retval.add(TileSaveType.TILE_CONTENT_SLEEP);
                        break;
                }
            }else if(currentTile instanceof LeaderboardTile || currentTile instanceof DoubleLeaderboardTile){
                retval.add(TileSaveType.TILE_CONTENT_LEADERBOARD);
            }else if(currentTile instanceof DeviceTile || currentTile instanceof DoubleDeviceTile){
                retval.add(TileSaveType.TILE_CONTENT_PLAY);
            }else if(currentTile instanceof ChatTile || currentTile instanceof DoubleChatTile){
                retval.add(TileSaveType.TILE_CONTENT_CHAT);
            }else if (currentTile instanceof MyLandTile){
                retval.add(TileSaveType.TILE_CONTENT_MYLAND);
            }else if (currentTile instanceof WalgreensTile){
                retval.add(TileSaveType.TILE_CONTENT_WALGREENS);
            }else if (currentTile instanceof StoreTile){
                retval.add(TileSaveType.TILE_CONTENT_STORE);
            }
            currentTile = currentTile.next;
        }
        return retval;
    }

    /**
     * Flow layout: from padding 20 with maxX 980, widths 470, 470 and 960 land at (20,20) and
     * (510,20); the next x would be 1000, and 1000 + 960 > 980, so the third wraps to (20,510). A
     * row is advanced by the height of its last tile.
     */
    public void layoutTiles(final int maxX, final int padding){
        Tile currentTile = firstTile;

        int x = padding;
        int y = padding;
        while(currentTile != null){
            currentTile.targetPoint = new Point(x, y);
            if(currentTile.next != null){
                x = currentTile.targetPoint.x + currentTile.getMeasuredWidth() + padding;
                if(x + currentTile.next.getMeasuredWidth() > maxX){
                    x = padding;
                    y = y + currentTile.getMeasuredHeight() + padding;
                }
            }
            currentTile = currentTile.next;
        }
    }

    /**
     * Returns the first chained tile whose class fits the type. Any activity tile matches STEPS,
     * CALORIES, STAIRS, DISTANCE and TIME whatever its category; SLEEP, MYLAND, NUM, HEARTRATE,
     * STRESS and HEALTH_STATUS never match and give null.
     */
    public Tile getTileFromType(final TileSaveType type){
        Tile currentTile = firstTile;
        while(currentTile != null){
            if(((currentTile instanceof ActivityProgressTile) || (currentTile instanceof DoubleActivityProgressTile)) &&
                    (type == TileSaveType.TILE_CONTENT_STEPS ||
                            type == TileSaveType.TILE_CONTENT_CALORIES ||
                            type == TileSaveType.TILE_CONTENT_STAIRS ||
                            type == TileSaveType.TILE_CONTENT_DISTANCE ||
                            type == TileSaveType.TILE_CONTENT_TIME)){
                return currentTile;
            }else if(((currentTile instanceof LeaderboardTile) || (currentTile instanceof DoubleLeaderboardTile)) &&
                    type == TileSaveType.TILE_CONTENT_LEADERBOARD){
                return currentTile;
            }else if(((currentTile instanceof DeviceTile) || (currentTile instanceof DoubleDeviceTile)) &&
                    type == TileSaveType.TILE_CONTENT_PLAY){
                return currentTile;
            }else if(((currentTile instanceof ChatTile) || (currentTile instanceof DoubleChatTile)) &&
                    type == TileSaveType.TILE_CONTENT_CHAT){
                return currentTile;
            }else if((currentTile instanceof WalgreensTile) && type == TileSaveType.TILE_CONTENT_WALGREENS){
                return currentTile;
            }else if((currentTile instanceof StoreTile) && type == TileSaveType.TILE_CONTENT_STORE){
                return currentTile;
            }else{
                currentTile = currentTile.next;
            }
        }
        return null;
    }

    public void updateDevice(PeripheralUtil.Device device) {
        Tile currentTile = firstTile;
        while(currentTile != null){
            // Only tiles that implement OnDeviceUpdatedListener are told, one after another in
            // chain order.
            if(currentTile instanceof OnDeviceUpdatedListener){
                ((OnDeviceUpdatedListener) currentTile).onDeviceUpdated(device);
            }
            currentTile = currentTile.next;
        }
    }

    public void removeTileIfExists(final TileSaveType type){
        Tile tile = getTileFromType(type);
        if(tile != null){
            // Head and tail are moved off the tile while its next and previous links are still
            // readable; only the first match from getTileFromType is removed.
            if(tile == firstTile){
                firstTile = tile.next;
            }
            if(tile == lastTile){
                lastTile = tile.previous;
            }
            tile.removeTile();
            removeView(tile);
        }
    }

    @Override
    public void removeAllViews(){
        // Drops the chain and any drag in progress so the next addTile starts a fresh chain;
        // configChanged keeps its value.
        super.removeAllViews();
        firstTile = null;
        lastTile = null;
        draggedTile = null;
        ghostTile = null;
    }

    /**
     * Stays true after any drop until a caller resets it with setConfigChanged(false).
     */
    public boolean isConfigChanged() {
        return configChanged;
    }

    public void setConfigChanged(boolean configChanged) {
        this.configChanged = configChanged;
    }
}
