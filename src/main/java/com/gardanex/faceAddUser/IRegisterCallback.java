/*
 * Lets the add-user view report registration progress and outcome to its host.
 */
package com.gardanex.faceAddUser;

public interface IRegisterCallback {
	// 注册结果回调
	public void registerCallback(int nResultType, int progress, String strLog);
}
