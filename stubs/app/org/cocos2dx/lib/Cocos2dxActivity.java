// Stand-in for the cocos2d-x game engine's activity base: a plain Activity with an empty view where the engine would draw its scene (no scene is run).
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        Log.i("Cocos2dxActivity", "engine stand-in: no scene for " + getClass().getSimpleName());
    }
}
