/*
 * Callback through which a list adapter reports a row action to its screen, tagged by command and
 * row.
 */
package com.adapter;

/**
 * 适配器回调
 * s32Cmd: the adapter's CMD_* constant; s32Arg1: the row position; s32Arg2 / strArg3: what the
 * command carries (AdapterSmartDeviceClassifyEx: switch 1 on / 2 off).
 */
public interface AdapterCallBackListener {

	void onListenerCallBack(int s32Cmd, int s32Arg1, int s32Arg2, String strArg3);
}
