package com.draledex.commonlib.util;

/**
 * 스트림, 소켓, JDBC 객체 등을 예외 없이 닫는다. null 은 건너뛴다.
 */
public class CloseUtil {

	public static void close(Object... targets) {
		if (targets == null) return;
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] instanceof AutoCloseable) {
				try {
					((AutoCloseable) targets[i]).close();
				} catch (Exception e) {
					// 닫는 중의 오류는 무시한다.
				}
			}
		}
	}
}
