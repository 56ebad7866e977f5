package com.draledex.commonlib.database.ydb;

/**
 * QueryHandler 가 쿼리를 남기는 곳
 */
public interface QueryLogger {
	public void logDebugQuery(String query);
}
