package udk.android.multiplay.nojoin;

/** 명령 헤더가 형식에 맞지 않음 */
public class NojoinUnvalidCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public NojoinUnvalidCommandException(String message) {
		super(message);
	}
}
