package cn.nornetro.app;

/**
 * 发送数据类型
 *
 */
class SendStatus {
	/**
	 * These are instance fields, so reading them needs a SendStatus object.
	 */
	public final int INITIAL = 0; // 初始状态
	public final int ISSENDING = 1; // 开始发送数据
	public final int ISOVER = 2; // 发送数据结束
	public final int QUIT = 3; // 完成识别之后

	SendStatus() {
	}
}
