package com.draledex.commonlib.util;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import com.draledex.commonlib.database.SQLHelper;

/*------------------------------------------------------------------------------
 * CLASS 설명
 * 프로그램 중 특정 무한루프형 스레드가 있을 때 그 스레드가 무한루프에서 헤어나오지
 * 않는 현상을 제어하기 위해 넣는다. 스레드를 감시해서 정해진 시간이 넘으면 특정
 * 함수를 호출하여 메모리 손상 없이 스레드가 종료되게한다.
 *
 * invokeMethod를 금물.. 정상적으로 스레드가 종료되없는 상태이므로 해당 스레드를 중지
 * 시킬 수 있는 기능이 있어야하는데... 특히 대부분의 스레드가 무한루프면서 소켓 및 스트림등을
 * 사용하는 관계로 종료하기 매우 까다롭다. 따라서 각 스레드가 이를 고려해서 자신의 스레드 내
 * 메모리가 손실되지 않게 끝내도록 유의해야한다.
 *------------------------------------------------------------------------------
 */
public class TimeLimiter extends Thread {
	//생성된 유니크 객체
	private static TimeLimiter instance;
	
	//관찰주기
	private long observingTerm = 60000;
	
	//스레드 시작 여부
	private boolean started = false;
	
	//등록된 대상목록
	private Hashtable threadMap = new Hashtable();

	/*
	 *--------------------------------------------------------------------------
	 * 테스트
	 *--------------------------------------------------------------------------
	 */
	public static void main(String[] args) throws Exception {
		Socket socket = new Socket("203.0.113.10", 715);
		// Closes the socket after 10000 ms, which makes the blocked read below throw. The finally
		// unregisters it so a normal return is not closed again later.
		String id = TimeLimiter.getInstance().regist(socket, 10000, "close");
		
		try {
			socket.getInputStream().read();	
		}
		catch(Exception e){
			
		}
		finally {
			TimeLimiter.getInstance().unregist(id);	
		}
		
		System.out.println("THREAD END");
	}
	
	/**
	 * Creates and starts the single watcher thread on first use. Synchronized so that two callers
	 * cannot start two watchers.
	 */
	public static synchronized TimeLimiter getInstance(){
		if(instance == null){
			instance = new TimeLimiter();
			instance.start();
		}
		
		return instance;
	}
	
	private TimeLimiter(){
		
	}
	
	/**
	 * The named method must be public and take no arguments. If it cannot be found, getMethod
	 * throws and nothing is registered. The deadline counts from this call. Keep the returned id
	 * for unregist.
	 */
	public synchronized String regist(Object target, long timeout, String invokeMethodName) throws Exception {
		ObservedTarget ot = new ObservedTarget(target, timeout, invokeMethodName);
		
		//메소드가 없으면 오류발생
		if(target.getClass().getMethod(invokeMethodName, null) == null) throw new Exception("WRONG METHOD NAME");
		
		threadMap.put(ot.getId(), ot);
	
		return ot.getId();
	}
	
	public synchronized void unregist(String id){
		threadMap.remove(id);
	}
	
	/**
	 * Invokes the method of each entry whose deadline has passed. If the invoke throws, the entry
	 * stays and is retried on the next pass. Ids are collected during the walk and removed only
	 * after it.
	 */
	public synchronized void validate(){
		ArrayList delArray = new ArrayList();
		Enumeration enu = threadMap.elements();
		
		while(enu.hasMoreElements()){
			// Checks happen only once per observingTerm, so the call can come up to one term late.
			// A 10000 ms timeout with the default 60000 ms term fires somewhere between 10 and
			// about 70 s.
			ObservedTarget ot = (ObservedTarget)enu.nextElement();
			
			//타임아웃 시간이 경과된 경우 메소드 호출
			if(ot.getRegistTime() + ot.getTimeoutMillisec() < System.currentTimeMillis()){
				try {
					Object target = ot.getTarget();
					
					//메소드 호출
					target.getClass().getMethod(ot.getInvokeMethodName(), null).invoke(target, null);
					
					//삭제리스트에 추가
					delArray.add(ot.getId());
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		//삭제
		for(int i=0; i<delArray.size(); i++){
			threadMap.remove(delArray.get(i));
		}
	}

	/**
	 * A new value only takes effect once the current sleep has ended.
	 */
	public void setObservingTerm(long observingTerm) {
		this.observingTerm = observingTerm;
	}
	
	/**
	 * The started flag makes any second call to run() return at once. Validation runs immediately,
	 * then after every observingTerm ms.
	 */
	public void run(){
		if(started) return;
		started = true;
		
		while(!this.isInterrupted()){
			validate();
			
			try { sleep(observingTerm); }
			catch(Exception e){}
		}
	}
	
	/**
	 * One registration. registTime is fixed at construction, which is the moment regist was
	 * called.
	 */
	class ObservedTarget {
		private String id = SQLHelper.getSequance(0);
		
		//대상 객체
		private Object target;
		
		//등록시간
		private long registTime;
		
		//타임아웃시간
		private long timeoutMillisec;
		
		//타임아웃 시 호출할 메서드명
		private String invokeMethodName;
		
		public ObservedTarget(Object target, long timeoutMillisec, String invokeMethodName){
			this.target = target;
			this.registTime = System.currentTimeMillis();
			this.timeoutMillisec = timeoutMillisec;
			this.invokeMethodName = invokeMethodName;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Object getTarget() {
			return target;
		}

		public void setTarget(Object target) {
			this.target = target;
		}

		public long getTimeoutMillisec() {
			return timeoutMillisec;
		}

		public void setTimeoutMillisec(long timeoutMillisec) {
			this.timeoutMillisec = timeoutMillisec;
		}

		public String getInvokeMethodName() {
			return invokeMethodName;
		}

		public void setInvokeMethodName(String invokeMethodName) {
			this.invokeMethodName = invokeMethodName;
		}

		public long getRegistTime() {
			return registTime;
		}

		public void setRegistTime(long registTime) {
			this.registTime = registTime;
		}
	}
}
