package udk.android.multiplay.alljoyn;

/** 버스 처리 스레드에 넘긴 일의 인자와 결과. done 이 될 때까지 이 객체로 기다린다. */
class Returnable {

	Object param;
	Object rtn;
	Object error;
	volatile boolean done;
}
