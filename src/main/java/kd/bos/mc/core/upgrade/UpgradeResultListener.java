package kd.bos.mc.core.upgrade;

public interface UpgradeResultListener {

	/**
	 * 结束后拿到状态，根据状态返回不同的内容
	 * @param status 状态 true-成功 false-失败
	 */
	void onFinally(boolean status);

}
