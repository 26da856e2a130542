/*
 * Lets a list control report row edits and button presses to its owner through one callback.
 */
package com.tech.custom;

/**
 * 列表控件回调
 * what 0: a row's value was changed in the row itself (position = row, value = the new value);
 * what 1: a button row was pressed (value null).
 */
public interface CallBackListener {

	void onVideoCallBack(int s32What, int s32Position, String strValue);
}
