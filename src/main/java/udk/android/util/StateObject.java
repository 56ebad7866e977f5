package udk.android.util;

/** 익명 클래스와 값을 주고받는 그릇 */
public class StateObject<T> {

	public T value;

	public StateObject() {
	}

	public StateObject(T value) {
		this.value = value;
	}
}
