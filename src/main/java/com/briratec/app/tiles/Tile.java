package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

import java.util.ArrayList;

/**
 * Base of every home screen tile, and the blank ghost that holds a dragged tile's slot. Tiles are
 * kept by DraggableTileView as a doubly linked list (previous/next). size is the number of grid
 * columns the tile spans. The update methods do nothing here; each tile overrides those it shows.
 */
public class Tile extends ViewGroup {

    public enum Size {
        HALF_WIDTH(1),
        FULL_WIDTH(2);

        final int columns;

        Size(int columns) {
            this.columns = columns;
        }
    }

    public Tile next;
    Tile previous;
    int size;
    /* Where DraggableTileView.layoutTiles wants this tile, in grid coordinates. */
    Point targetPoint = new Point();

    public Tile(Context context, AttributeSet attrs, int size) {
        super(context, attrs);
        this.size = size;
        int padding = getResources().getDimensionPixelSize(R.dimen.tile_padding);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(getResources().getColor(R.color.white));
        setWillNotDraw(false);
    }

    public Tile(Context context, AttributeSet attrs, Size size) {
        this(context, attrs, size.columns);
    }

    /**
     * Takes the full size of the specs whatever their mode; the ghost is measured with
     * UNSPECIFIED specs that carry the dragged tile's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /* Links this tile in right after tile. */
    public void insertAfterTile(Tile tile) {
        previous = tile;
        next = tile.next;
        if (next != null) {
            next.previous = this;
        }
        tile.next = this;
    }

    /* Links this tile in right before tile. */
    public void insertBeforeTile(Tile tile) {
        next = tile;
        previous = tile.previous;
        if (previous != null) {
            previous.next = this;
        }
        tile.previous = this;
    }

    /* Unlinks this tile, joining its neighbours, and clears its own links. */
    public void removeTile() {
        if (previous != null) {
            previous.next = next;
        }
        if (next != null) {
            next.previous = previous;
        }
        previous = null;
        next = null;
    }

    /**
     * True when tile lies somewhere after this one in the list.
     */
    public boolean comesAfterTile(Tile tile) {
        for (Tile walker = next; walker != null; walker = walker.next) {
            if (walker == tile) {
                return true;
            }
        }
        return false;
    }

    public boolean containsPoint(int x, int y) {
        return x >= getLeft() && x < getRight() && y >= getTop() && y < getBottom();
    }

    /**
     * Moves the tile to targetPoint. With animate it slides there from where it is drawn now.
     */
    public void updatePositionsWithAnimations(boolean animate) {
        float fromX = getLeft() + getTranslationX();
        float fromY = getTop() + getTranslationY();
        layout(targetPoint.x, targetPoint.y, targetPoint.x + getMeasuredWidth(), targetPoint.y + getMeasuredHeight());
        animate().cancel();
        setTranslationX(animate ? fromX - targetPoint.x : 0);
        setTranslationY(animate ? fromY - targetPoint.y : 0);
        if (animate) {
            animate().translationX(0).translationY(0).setDuration(200);
        }
    }

    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher) {
        fragmentLauncher.setFragmentType(getFragmentType());
        fragmentLauncher.setBundle(getBundle());
        fragmentLauncher.run();
    }

    public BriratecMainActivity.FragmentType getFragmentType() {
        return null;
    }

    public Bundle getBundle() {
        return null;
    }

    public void setGoal(double goal) {
    }

    public void setActivity(Goal.Category activityCategory, User user) {
    }

    public void updateProgress(ActivityData activityData, User user) {
    }

    public void updateFriends(ArrayList<User> friends) {
    }

    public void setNewMessagesAmount(int newMessagesAmount) {
    }

    public void setBatteryPercent(int percentBattery) {
    }

    public void setConnected(boolean connected) {
    }

    public void setSynced(long lastSync) {
    }

    public void setOpStatus(BriratecOperationStatus status) {
    }
}
