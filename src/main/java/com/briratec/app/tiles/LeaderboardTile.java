/*
 * Draws a leaderboard tile on a canvas: a title with the user's rank, a horizontal step axis, a
 * grey marker for each friend, and coloured markers with profile pictures for the current user,
 * the friend ranked just above (leader) and the one just below (chaser). updateFriends feeds the
 * friend list to extractTileFriends, which finds the current user by id, picks the neighbours by
 * list position, records everyone's steps and sets the axis scale from the first entry.
 * onSizeChanged derives every layout metric from the view size and then rebuilds the pictures,
 * because the highlight ring width depends on height. onDraw only reads this state. With at most
 * one friend, an add-friends placeholder is also drawn.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.ImageUtil;

import java.util.ArrayList;

public class LeaderboardTile extends Tile {
	// constants
	private static final int BITMAP_SIZE = 200;
	/**
	 * Fraction of the axis where the add-friends placeholder sits: 0.3 puts it 30% of the way
	 * between the inset axis ends.
	 */
	private static final float ADD_FRIENDS_PLACEMENT = 0.3f;
	
	// placement metrics
    private int graphHeight;
    /**
     * Left end of the axis, just right of the start label; set in onSizeChanged.
     */
    private int graphStartX;
    /**
     * Right end of the axis, just left of the stop label as measured at the last size change.
     */
    private int graphStopX;
	
	/**
	 * One twentieth of the graph height; it is both the half-length of the end ticks and the inset
	 * that keeps markers off the axis ends.
	 */
	private int circleSize;
	
	/**
	 * Vertical gap between the axis and the nearer edge of a profile picture.
	 */
	private int profilePictureOffset;
	private int profilePictureSize;
	
	/**
	 * Smallest step count the right end of the axis can stand for.
	 */
	private final float MIN_SCALE = 10000.0f;
	/**
	 * Step count mapped to the right end of the axis; extractTileFriends resets it to MIN_SCALE
	 * before raising it from the first friend.
	 */
	private float currentScale = MIN_SCALE;
	
	// user data and photos
	private User you;
	private User leader;
	private User chaser;
	private ArrayList<User> friends;
	/**
	 * Steps for every list entry, current user included, indexed by list position; onDraw draws a
	 * grey marker for each.
	 */
	private int[] otherFriendsSteps = new int[]{};
	
	/**
	 * Cached ringed pictures; the leader and chaser ones are rebuilt only when that neighbour
	 * changes or on resize.
	 */
	private BitmapDrawable youPicture;
	private BitmapDrawable leaderPicture;
	private BitmapDrawable chaserPicture;
	private BitmapDrawable addFriendsImage;
	
	//Variables for the Add Friends option
	private final Rect rect = new Rect();
	/**
	 * Caption drawn to the right of the add-friends placeholder.
	 */
	private final String addFriendsText;
	private final Paint addFriendsTextPaint;

    // text to show
    private final String titleString;
    private String rankString;
    private final String graphStartString;
    private String graphStopString;

    // paint
    private final Paint titleTextPaint;
    private final Paint graphPaint;
    private final Paint rankTextPaint;
    private final Paint circleInsidePaint;
    private final Paint smallCirclePaint;
    /**
     * Its colour and stroke width are baked into each picture when it is built, so callers set the
     * colour right before each build.
     */
    private final Paint bigCirclePaint; // also used for drawing highlights around profile pictures

    // colors
    private final int blueColor;
    private final int orangeColor;
    private final int greenColor;
    private final int defaultInsideColor;
    private final int defaultOutsideColor;
    private final int whiteColor;
    

    /**
     * Builds only paints, strings and colours here; sizes come later from onSizeChanged and user
     * data from updateFriends.
     */
    public LeaderboardTile(Context context, AttributeSet attrs) {
        super(context, attrs, 2);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Setup "Leaderboard" text
        this.titleString = getResources().getString(R.string.leaderboard_tile_title);
        this.titleTextPaint = new Paint();
        Typeface typeface = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS_LIGHT.getName());
        this.titleTextPaint.setTextSize(25 * displayMetrics.density);
        this.titleTextPaint.setColor(Color.rgb(51, 51, 51));
        this.titleTextPaint.setTypeface(typeface);
        this.titleTextPaint.setAntiAlias(true);

        // Set Rank text
        this.rankString = "";
        this.rankTextPaint = new Paint();
        typeface = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS_LIGHT.getName());
        this.rankTextPaint.setTextSize(16 * displayMetrics.density);
        this.rankTextPaint.setColor(Color.rgb(178, 178, 178));
        this.rankTextPaint.setTypeface(typeface);
        this.rankTextPaint.setAntiAlias(true);

        // Set Graph start text
        this.graphStartString = getResources().getString(R.string.graph_start_string);
        
        // Set Graph stop text
        this.graphStopString = String.format(getResources().getString(R.string.graph_stop_string), String.valueOf((int)(currentScale / 1000.0f)));

        // Setup main graph metrics
        this.graphPaint = new Paint();
        typeface = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS.getName());
        this.graphPaint.setTextSize(16 * displayMetrics.density);
        this.graphPaint.setColor(Color.rgb(178, 178, 178));
        this.graphPaint.setTypeface(typeface);
        this.graphPaint.setAntiAlias(true);

        // Setup circle's inner fill metrics
        this.circleInsidePaint = new Paint();
        this.circleInsidePaint.setColor(Color.rgb(237, 237, 237));
        this.circleInsidePaint.setAntiAlias(true);

        // Set indicator circles metrics
        this.smallCirclePaint = new Paint();
        this.smallCirclePaint.setAntiAlias(true);
        this.smallCirclePaint.setStyle(Paint.Style.STROKE);

        // set the big outline circle paint colors
        this.bigCirclePaint = new Paint();
        this.bigCirclePaint.setAntiAlias(true);
        this.bigCirclePaint.setStyle(Paint.Style.STROKE);
        
        // Load in leaderboard colors
        this.blueColor = getResources().getColor(R.color.chaser_frame);
        this.orangeColor = getResources().getColor(R.color.leader_frame);
        this.greenColor = getResources().getColor(R.color.me_frame);
        this.defaultInsideColor = getResources().getColor(R.color.default_inside);
        this.defaultOutsideColor = getResources().getColor(R.color.default_outside);
        this.whiteColor = getResources().getColor(R.color.white);

        //Add Friends text metrics
        addFriendsText = getResources().getString(R.string.TILES_LEADERBOARD_ADDFRIENDS);
        addFriendsTextPaint = new Paint();
        addFriendsTextPaint.setTextSize(22 * displayMetrics.density);
        addFriendsTextPaint.setColor(blueColor);
        // typeface still holds the regular Open Sans loaded for the graph paint, not the light
        // one.
        addFriendsTextPaint.setTypeface(typeface);
        addFriendsTextPaint.setAntiAlias(true);
    }

    @Override
    public void updateFriends(ArrayList<User> friends) {
        // Keeps a reference to the caller's list and recomputes all derived state from it straight
        // away.
        this.friends = friends;
        extractTileFriends();
    }

    /**
     * Rank, leader and chaser come from positions in the list as given, so the list order decides
     * who counts as ahead or behind.
     */
    private void extractTileFriends() {
    	if (friends != null) {
	    	// Reallocated every call so its length always equals the current list size.
	    	otherFriendsSteps = new int[friends.size()];
	    	// Resetting first lets the scale shrink when the top step count drops.
	    	currentScale = MIN_SCALE;
	    	
	    	SocialManager sm = SocialManager.getInstance(getContext());
	    	for (int i=0; i<friends.size(); i++) {
	    		User potentialFriend = friends.get(i);
	    		// Matches by id; if no current user is known, every entry is treated as another
	    		// friend and you stays as it was.
	    		if (sm.getCurrentUser() != null && potentialFriend.getBriratecUserId() == sm.getCurrentUser().getBriratecUserId()) {
	    			you = friends.get(i);
	    			// Rank is the 1-based list position, e.g. index 2 gives rank 3.
	    			setRankString(i+1);
	    			
	    			// Built only once here; later ring rebuilds come from refreshImages.
	    			if (youPicture == null) {
		    			bigCirclePaint.setColor(greenColor);
	    				youPicture = new BitmapDrawable(getResources(), setProfilePictureForUser(bigCirclePaint, you));
	    			}
	    			
	    			otherFriendsSteps[i] = you.getSteps();
	    			
	    			// set the leader
	    			if ((i - 1) >= 0) {
		    			// -1 marks no previous leader, so the first leader found always gets a
		    			// picture.
		    			long leaderId = leader != null ? leader.getBriratecUserId() : -1;
	    				leader = friends.get(i-1);
		    			// Skips the bitmap work when the same person is still directly ahead and
		    			// already has a picture.
		    			if (leader.getBriratecUserId() != leaderId || leaderPicture == null) {
			    			bigCirclePaint.setColor(orangeColor);
		    				leaderPicture = new BitmapDrawable(getResources(), setProfilePictureForUser(bigCirclePaint, leader));
		    			}
	    			} else {
	    				// The current user is first in the list, so nobody is ahead.
	    				leader = null;
	    			}
	    			
	    			// set the chaser
	    			if ((i + 1) < friends.size()) {
		    			long chaserId = chaser != null ? chaser.getBriratecUserId() : -1;
	    				chaser = friends.get(i+1);
		    			if (chaser.getBriratecUserId() != chaserId || chaserPicture == null) {
			    			bigCirclePaint.setColor(blueColor);
		    				chaserPicture = new BitmapDrawable(getResources(), setProfilePictureForUser(bigCirclePaint, chaser));
		    			}
	    			} else {
	    				// The current user is last in the list, so nobody is behind.
	    				chaser = null;
	    			}

	    			Log.v("INFO", "Leaderboard Tile Me " + potentialFriend.getFirstName() + ":" + potentialFriend.getSteps());
	    		} else {
	    			Log.v("INFO", "Leaderboard Tile Updated " + potentialFriend.getFirstName() + ":" + potentialFriend.getSteps());
	    			otherFriendsSteps[i] = potentialFriend.getSteps();
	    		}
	    		
	    		// Only the first entry's steps set the scale.
	    		if (i == 0) {
	    			setMaxCurrentScaleFromSteps(potentialFriend.getSteps());
	    		}
	    	}
	    	
	    	// An empty or single-entry list gets the add-friends placeholder image.
	    	if (friends.size() <= 1) {
	    		makeAddFriendsImage();
	    	}
    	}
    	
    	// Runs even when friends is null, so a redraw is always requested.
    	invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Height left below the title; every vertical position on the axis uses its midpoint.
        this.graphHeight = (int)(getHeight() - titleTextPaint.getTextSize() - getPaddingTop());
        
        this.graphPaint.setStrokeWidth(1);
        // only the width of the side labels is needed here
        this.graphStartX = (int)(getPaddingLeft() + graphPaint.measureText(graphStartString));

        // Measured with the stop label current at this call; a later scale change alters the text
        // but not this position.
        this.graphStopX = (int)(getWidth() - getPaddingRight() - graphPaint.measureText(graphStopString));

        // Picture gap and size are fixed fractions of the view height, e.g. a 400 px tall view
        // gives a 22 px gap and 106 px pictures.
        this.profilePictureOffset = (int)(getHeight() * 0.055f);
        this.profilePictureSize = (int)(getHeight() * 0.265f);
        
        this.circleSize = graphHeight / 20;
        // Both stroke widths must be set before refreshImages, because the picture rings use
        // bigCirclePaint's width.
        smallCirclePaint.setStrokeWidth(getHeight() * 0.016f);
        bigCirclePaint.setStrokeWidth(getHeight() * 0.0304f);
        
        // Pictures built before the first layout have a ring width from before these settings;
        // rebuilding here gives them the height-based width.
        refreshImages();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Start drawing the title text
        int textStartX = getPaddingLeft();
        // Text is drawn from its baseline, so the title baseline sits one text size below the top
        // padding.
        int textStartY = (int)(this.titleTextPaint.getTextSize() + getPaddingTop());
        canvas.drawText(this.titleString, textStartX, textStartY, this.titleTextPaint);
        // The rank text starts where the measured title ends, forming one line in a lighter paint.
        textStartX = (int)(getPaddingLeft() + this.titleTextPaint.measureText(this.titleString));
        canvas.drawText(this.rankString, textStartX, textStartY, this.rankTextPaint);

        // draw the left and right side texts and the three indicator lines
        textStartX = getPaddingLeft();
        // Adding half the text size to the axis midpoint roughly centres the side labels on the
        // axis.
        textStartY = (int)(this.graphPaint.getTextSize() / 2 + getPaddingTop() + this.graphHeight / 2 + this.titleTextPaint.getTextSize());
        canvas.drawText(this.graphStartString, textStartX, textStartY, this.graphPaint);
        textStartX = (int)(getWidth() - getPaddingRight() - this.graphPaint.measureText(this.graphStopString));
        canvas.drawText(this.graphStopString, textStartX, textStartY, this.graphPaint);

        // draw the basic three lines we'll need
        int midY = (int)(getPaddingTop() + this.titleTextPaint.getTextSize() + this.graphHeight / 2);
        canvas.drawLine(this.graphStartX, midY, this.graphStopX, midY, this.graphPaint);
        // End ticks extend circleSize above and below the axis at both ends.
        canvas.drawLine(this.graphStartX, midY - this.circleSize, this.graphStartX, midY + this.circleSize, this.graphPaint);
        canvas.drawLine(this.graphStopX, midY - this.circleSize, this.graphStopX, midY + this.circleSize, this.graphPaint);
        
        // draw all the user's indicator circles
        smallCirclePaint.setColor(defaultOutsideColor);
        circleInsidePaint.setColor(defaultInsideColor);
        
        // Steps at or above the scale are skipped so markers never pass the right end; the
        // highlighted users also get grey markers here, which are painted over below.
        for (int otherUser : otherFriendsSteps) {
	        if (otherUser < currentScale) {
		        drawCircleIndicatorAtOffset(canvas, (float)otherUser / currentScale, smallCirclePaint, circleInsidePaint);
	        }
        }

        // Highlighted markers get a white centre instead of the default fill.
        circleInsidePaint.setColor(whiteColor);
        
        // Drawn in the order chaser, current user, leader, so the leader ends up on top where
        // pictures below the axis overlap.
        if (chaser != null) {
        	smallCirclePaint.setColor(blueColor);
        	drawCircleIndicatorAtOffsetWithPictureTail(canvas, (float)chaser.getSteps() / currentScale, smallCirclePaint, circleInsidePaint, false);
        	drawPictureAtOffset(canvas, chaserPicture, (float)chaser.getSteps() / currentScale, false);
        }
        
        if (you != null) {
        	smallCirclePaint.setColor(greenColor);
        	// Only the current user's picture sits above the axis; leader and chaser sit below it.
        	drawCircleIndicatorAtOffsetWithPictureTail(canvas, (float)you.getSteps() / currentScale, smallCirclePaint, circleInsidePaint, true);
        	drawPictureAtOffset(canvas, youPicture, (float)you.getSteps() / currentScale, true);
        }
        
        if (leader != null) {
        	smallCirclePaint.setColor(orangeColor);
        	drawCircleIndicatorAtOffsetWithPictureTail(canvas, (float)leader.getSteps() / currentScale, smallCirclePaint, circleInsidePaint, false);
        	drawPictureAtOffset(canvas, leaderPicture, (float)leader.getSteps() / currentScale, false);
        }
        
        // Placeholder shown for the same at-most-one-friend case that built addFriendsImage.
        if (friends != null && friends.size() <= 1) {
        	smallCirclePaint.setColor(blueColor);
        	drawCircleIndicatorAtOffsetWithPictureTail(canvas, ADD_FRIENDS_PLACEMENT, smallCirclePaint, circleInsidePaint, false);
        	drawPictureAtOffset(canvas, addFriendsImage, ADD_FRIENDS_PLACEMENT, false);
        	addFriendsTextPaint.getTextBounds(addFriendsText, 0, addFriendsText.length(), rect);
        	// x starts size/1.5 right of the marker, past the picture's right edge at size/2; y
        	// centres the text bounds on the picture, reusing rect for the measurement.
        	canvas.drawText(addFriendsText, (float)(getXForOffset(ADD_FRIENDS_PLACEMENT) + profilePictureSize/1.5f), (float)(getProfilePictureY(false) + profilePictureSize/2 + rect.height()/2), addFriendsTextPaint);
        }
        
        // Leaves the shared fill paint in its default colour.
        circleInsidePaint.setColor(defaultInsideColor);
    }
    
    /**
     * Draws one marker on the axis at a 0 to 1 offset along the inset axis.
     */
    private void drawCircleIndicatorAtOffset(Canvas canvas, float offset, Paint outSideCircleColor, Paint insideCircleColor) {
        // draw the circle in the middle
        int cx = getXForOffset(offset);
        int cy = (int)(getPaddingTop() + titleTextPaint.getTextSize() + graphHeight / 2);
        // Diameter is 5.3% of the view height, e.g. 400 px gives a radius of about 10.6 px.
        float radius = (this.getHeight() * 0.053f) / 2;

        // Fill first, then the stroke paint, so the outline stays visible over the fill.
        canvas.drawCircle(cx, cy, radius, insideCircleColor);
        canvas.drawCircle(cx, cy, radius, outSideCircleColor);
    }
    
    /**
     * Adds a vertical line from the axis towards the picture, up when isOnTop and down otherwise.
     */
    private void drawCircleIndicatorAtOffsetWithPictureTail(Canvas canvas, float offset, Paint outSideCircleColor, Paint insideCircleColor, boolean isOnTop) {
        int cx = getXForOffset(offset);
        int cy = (int)(getPaddingTop() + titleTextPaint.getTextSize() + graphHeight / 2);
        int stopY = cy;
        
        if (isOnTop) {
        	// The tail length of half a picture is longer than the picture gap, so it reaches
        	// under the picture, which is drawn afterwards and covers the end.
        	stopY -= this.profilePictureSize / 2;
        } else {
        	stopY += this.profilePictureSize / 2;
        }
        
        // Drawn before the marker so the circle covers the tail's start point.
        canvas.drawLine(cx, cy, cx, stopY, outSideCircleColor);
        
        drawCircleIndicatorAtOffset(canvas, offset, outSideCircleColor, insideCircleColor);
    }
    
    /**
     * Maps 0 to 1 onto the axis inset by circleSize at both ends, e.g. start 100, stop 700,
     * circleSize 10, offset 0.5 gives 110 + 580 * 0.5 = 400.
     */
    private int getXForOffset(float offset) {
    	return (int)(graphStartX + circleSize + ((graphStopX-circleSize) - (graphStartX+circleSize))*(offset));
    }
    
    /**
     * Centres a square picture of profilePictureSize horizontally on the marker.
     */
    private void drawPictureAtOffset(Canvas canvas, BitmapDrawable bitmapDrawable, float offset, boolean isOnTop) {
    	// reuses the preallocated rect field
    	this.rect.left = getXForOffset(offset) - (profilePictureSize / 2);
    	// Fills the shared rect field in place rather than building a new one.
    	this.rect.top = (int)getProfilePictureY(isOnTop);
    	this.rect.right = this.rect.left + profilePictureSize;
    	this.rect.bottom = this.rect.top + profilePictureSize;

	    bitmapDrawable.setBounds(this.rect.left, this.rect.top, this.rect.right, this.rect.bottom);
	    bitmapDrawable.draw(canvas);
    }
    
    /**
     * Above the axis the picture's bottom edge sits profilePictureOffset over the midpoint; below
     * it the top edge sits the same distance under it.
     */
    private float getProfilePictureY(boolean isOnTop) {
    	if (isOnTop) {
    		return getPaddingTop() + titleTextPaint.getTextSize() + graphHeight / 2 - profilePictureSize - profilePictureOffset;
    	} else {
    		return getPaddingTop() + titleTextPaint.getTextSize() + graphHeight / 2 + profilePictureOffset;
    	}
    }
    
    /**
     * Builds a 200 px ringed picture in the paint's current colour and stroke width, falling back
     * to the bundled default photo when the library has none for that id.
     */
    private Bitmap setProfilePictureForUser(Paint bigCirclePaint, User potentialFriend) {
    	Bitmap bitmap = ProfilePhotoLibrary.getInstance().getProfilePhoto(potentialFriend.getBriratecUserId());
    	
    	if (bitmap == null) {
        	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.friends_default_photo);
    	}

        // Scaled to a fixed size before rounding, so ring width is in bitmap pixels, not screen
        // pixels.
        bitmap = ImageUtil.getRoundedRectBitmap(Bitmap.createScaledBitmap(bitmap, BITMAP_SIZE, BITMAP_SIZE, true), BITMAP_SIZE);
        Canvas temp = new Canvas(bitmap);
        RectF bitmapRect = new RectF();
        // Insetting the arc bounds by half the stroke width keeps the whole ring inside the
        // bitmap.
        bitmapRect.left = bigCirclePaint.getStrokeWidth() / 2;
        bitmapRect.top = bigCirclePaint.getStrokeWidth() / 2;
        bitmapRect.right = temp.getWidth() - (bigCirclePaint.getStrokeWidth() / 2);
        bitmapRect.bottom = temp.getHeight() - (bigCirclePaint.getStrokeWidth() / 2);
	    // A 0 to 360 sweep draws a full ring around the picture.
	    temp.drawArc(bitmapRect, 0, 360, false, bigCirclePaint);
	    return bitmap;
    }
    
    private Bitmap setProfilePictureForUser(User user, int colorToHightlight, float strokeWidth) {
    	Bitmap bitmap = ProfilePhotoLibrary.getInstance().getProfilePhoto(user.getBriratecUserId());
    	if (bitmap == null) {
        	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.friends_default_photo);
    	}
    	
    	bitmap = Bitmap.createScaledBitmap(bitmap, BITMAP_SIZE, BITMAP_SIZE, true);
    	ImageUtil.giveHighlightToBitmap(bitmap, colorToHightlight, strokeWidth);
	    return ImageUtil.getRoundedRectBitmap(bitmap, BITMAP_SIZE);
    }
    
    /**
     * Rounds up to the next multiple of 5000 strictly above steps, e.g. 12345 gives 17345 / 5000 =
     * 3, so 15000, and 10000 also gives 15000; the result never drops below the current scale.
     */
    private void setMaxCurrentScaleFromSteps(int steps) {
    	final int INCREMENT = 5000;
    	currentScale = Math.max(currentScale, ((steps+INCREMENT)/INCREMENT)*INCREMENT);
    	// Keeps the stop label in step with the new scale, shown in thousands.
    	graphStopString = String.format(getResources().getString(R.string.graph_stop_string), String.valueOf((int)(currentScale / 1000.0f)));
    }
    
    /**
     * Picks a suffix string by the rank's last digit and wraps it in the rank template.
     */
    private void setRankString(int rank) {
    	String temp = String.valueOf(rank);
    	
    	// 11th, 12th and 13th take the generic suffix
    	if (rank % 100 >= 11 && rank % 100 <= 13) {
    		// Covers teens in every hundred, e.g. 112 gives 12 and takes the generic form while
    		// 122 takes rank_2.
    		temp = String.format(getResources().getString(R.string.rank_other), rank);
    	} else if (temp.endsWith("1")) {
    		temp = String.format(getResources().getString(R.string.rank_1), rank);
    	} else if (temp.endsWith("2")) {
    		temp = String.format(getResources().getString(R.string.rank_2), rank);
    	} else if (temp.endsWith("3")) {
    		temp = String.format(getResources().getString(R.string.rank_3), rank);
    	} else {
    		temp = String.format(getResources().getString(R.string.rank_other), rank);
    	}

    	rankString = String.format(getResources().getString(R.string.TILES_LEADERBOARD_RANK),temp);
    }
    
    /**
     * Builds the placeholder picture: the add-friends icon over a white background, scaled,
     * rounded and ringed in blue.
     */
    private void makeAddFriendsImage() {
    	//Setup Image
        bigCirclePaint.setColor(blueColor);
        
    	ColorDrawable whiteBackground = new ColorDrawable(getResources().getColor(R.color.white));
    	Drawable addFriendsIconDrawable = getResources().getDrawable(R.drawable.add_friends_icon_new);
    	
    	Drawable pic[] = {whiteBackground,addFriendsIconDrawable};
    	LayerDrawable layerDrawable = new LayerDrawable(pic);
    	
    	// Rendered at the layered drawable's intrinsic size first, then scaled to the shared
    	// picture size below.
    	Bitmap mBitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(mBitmap);
    	layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    	layerDrawable.draw(new Canvas(mBitmap));

        mBitmap = Bitmap.createScaledBitmap(mBitmap, BITMAP_SIZE, BITMAP_SIZE, true);
    	mBitmap = ImageUtil.getRoundedRectBitmap(mBitmap, BITMAP_SIZE);
    	// Unlike the profile pictures, the ring is added after rounding, through ImageUtil's
    	// highlight helper.
    	ImageUtil.giveHighlightToBitmap(mBitmap, bigCirclePaint.getColor(), bigCirclePaint.getStrokeWidth());
    	addFriendsImage = new BitmapDrawable(getResources(),mBitmap);
    }
    
    /**
     * Rebuilds every picture with current ring colours and widths, including the current user's
     * picture that extractTileFriends builds only once.
     */
    public void refreshImages() {
    	 if (chaser != null) {
    		 bigCirclePaint.setColor(blueColor);
    	     chaserPicture = new BitmapDrawable(getResources(), setProfilePictureForUser(bigCirclePaint, chaser));
    	 }
        
 	    if (leader != null) {
 	    	bigCirclePaint.setColor(orangeColor);
 		    leaderPicture = new BitmapDrawable(getResources(), setProfilePictureForUser(bigCirclePaint, leader));
 	    }
 	    if (you != null) {
	        bigCirclePaint.setColor(greenColor);
	        youPicture = new BitmapDrawable(getResources(), setProfilePictureForUser(bigCirclePaint, you));
 	    }
 	    
 	    // Same at-most-one-friend condition as in extractTileFriends, so the placeholder matches
 	    // the new size.
 	    if (friends != null && friends.size() <= 1) {
 	    	makeAddFriendsImage();
    	}
 	    
        invalidate();
    }

	/**
	 * Tells the hosting activity which screen this tile stands for.
	 */
	@Override
	public BriratecMainActivity.FragmentType getFragmentType() {
		return BriratecMainActivity.FragmentType.LEADERBOARD;
	}
}
