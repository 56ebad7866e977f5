/*
 * Every method locks map and logs any Throwable rather than throwing. Calls are grouped per id in
 * a map from a call key to a CallRecord. onNativeCallStart records the name and start time and
 * returns the key. onNativeCallEnd removes that record and logs the elapsed milliseconds.
 * describeRemainCall joins the names of unfinished calls with ';', and finalizeMonitor drops an
 * id.
 */
package udk.android.reader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import udk.android.reader.env.LibLog;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.LogUtil;

/**
 * 
 * 네이티브코드의 호출 시작과 종료를 감시하여 로그로 남김.
 * 
 * 네이티브에서 호출 시작 시 onNativeCallStart를 호출하고, 종료 시 onNativeCallEnd로 이를 알려주는 형태로 사용하면 됨.
 * 
 * 전달 값은 호출 명세를 파악할 수 있는 아무 값이나 상관 없음. 예) 호출 시작줄 번호, 호출 명 등
 *
 */
public class NativeObserver {
	static final class CallRecord {
		long startTime;
		String name;
	}

	/**
	 * Ids in the order their monitor was created, used to evict the oldest.
	 */
	private LinkedList<Long> list = new LinkedList<Long>();
	private Map<Long, Map<Long, CallRecord>> map = new HashMap<Long, Map<Long, CallRecord>>();
	/**
	 * Rolling call-key counter shared by all ids; the first key issued is Integer.MIN_VALUE + 1.
	 */
	private int idx = Integer.MIN_VALUE;

	public String describeRemainCall(long id) {
		String result = "";

		try {
			synchronized (map) {
				Map<Long, CallRecord> monitor = map.get(id);
				if (!AssignChecker.isEmpty(monitor)) {
					Collection<CallRecord> remainList = monitor.values();
					for (Iterator<CallRecord> iter = remainList.iterator(); iter.hasNext();) {
						CallRecord callRecord = iter.next();
						result += callRecord.name + ";";
					}
				}
			}
		} catch (Throwable e) {
			LogUtil.e(e);
		}

		return result;
	}

	public void finalizeMonitor(long id) {
		try {
			synchronized (map) {
				Object remove = map.remove(id);
				LibLog.infoNative("finalized : " + remove);
			}
		} catch (Throwable e) {
			LogUtil.e(e);
		}
	}

	public void onNativeCallEnd(long id, long callId) {
		try {
			synchronized (map) {
				Map<Long, CallRecord> monitor = map.get(id);
				// An unknown id or key, for example one already evicted, throws a
				// NullPointerException that is caught and logged below.
				CallRecord callRecord = monitor.remove(callId);
				long elapsedTime = System.currentTimeMillis() - callRecord.startTime;
				LibLog.infoNative("NE : " + callRecord.name + " DONE : " + elapsedTime);
			}
		} catch (Throwable e) {
			LogUtil.e(e);
		}
	}

	public long onNativeCallStart(long id, String name) {
		try {
			synchronized (map) {
				// 감시 대상은 최근 10개 남짓만 유지하고 가장 오래된 것부터 제거
				if (this.list.size() > 10) {
					// Eviction runs before a new id is added, so at most 11 ids are tracked.
					// finalizeMonitor does not touch list, so an evicted key may already be gone
					// from map.
					Long removeMonitorKey = this.list.removeFirst();
					map.remove(removeMonitorKey);
				}

				Map<Long, CallRecord> monitor = this.map.get(id);

				if (monitor == null) {
					monitor = new HashMap<Long, NativeObserver.CallRecord>();
					this.map.put(id, monitor);
					this.list.addLast(id);
				}
				long callTime = System.currentTimeMillis();
				// Wraps instead of overflowing: after MAX_VALUE, the next key is MIN_VALUE.
				if (this.idx < Integer.MAX_VALUE) {
					this.idx++;
				} else {
					this.idx = Integer.MIN_VALUE;
				}

				long callKey = this.idx;

				CallRecord callRecord = new CallRecord();
				callRecord.startTime = callTime;
				callRecord.name = name;

				monitor.put(callKey, callRecord);

				LibLog.infoNative("NS : " + name + " as " + id + ", " + callKey);
				return callKey;
			}
		} catch (Throwable e) {
			LogUtil.e(e);
		}

		// Failure also returns 0, which the counter can issue as a real key once it passes zero.
		return 0;
	}
}
