/*
 * Sleeps in fixed steps until a time limit runs out, checking a condition supplied by a subclass
 * after each step.
 */
package jp.drareria.utilities;

/**
 * このクラスで実行している操作が条件によって実行が必要なければ終了させるためのクラスです<p>
 */
public abstract class ThreadSleeper {

	/**
	 * thread実行の継続状態を管理するメソッドです<p>
	 * タイムアウトが発生する前にこのメソッドがfalseを返した場合、sleepはtrueを返し、すみやかにreturnします。<p>
	 * 主にスレッドの終了状態を管理するために使用します。
	 */
	public abstract boolean condition();

	/**
	 * 与えられた制限時間を終了するまでconditionを監視し続けます
	 */
	public boolean sleep(long timeoutInterval, long watchInterval) {
		long watchTime = 0L;
		// The check comes after each sleep, so with a 1000 ms limit and 300 ms steps it runs four
		// times over 1200 ms before returning false.
		while (timeoutInterval > watchTime) {
			// スレッド停止状態の場合は正常に終了
			try {
				Thread.sleep(watchInterval);
				if (!condition()) {
					return true;
				}
			} catch (InterruptedException e) {
				throw new RuntimeException("Thread sleep中のエラー", e);
			}
			watchTime += watchInterval;
		}
		return false;
	}

}
