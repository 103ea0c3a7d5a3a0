/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity, which hosts the game's scripts and its
 * renderer. The engine is not rebuilt here: this is a plain Activity so that AppActivity, the
 * game's main activity, can start.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty body: unlike the engine's activity, this one starts no renderer or native libraries.
 */
public abstract class Cocos2dxActivity extends Activity {
}
