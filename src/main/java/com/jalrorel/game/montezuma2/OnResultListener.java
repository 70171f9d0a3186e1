/*
 * Callback interface that receives one result of any type through onResult.
 */
package com.jalrorel.game.montezuma2;

public interface OnResultListener {
	void onResult(Object result);
}
