/* Stand-in for the Samsung Chord SDK (com.samsung.chord, not served by any registry): called members only. This machine offers Chord no network interface, so it never starts and no peer is ever found. */
package com.samsung.chord;

public interface IChordChannelListener {

	void onDataReceived(String node, String channelName, String payloadType, byte[][] payload);
	void onFileChunkReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, long offset);
	void onFileChunkSent(String toNode, String toChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, long offset, long chunkSize);
	void onFileFailed(String node, String channel, String fileName, String hash, String exchangeId, int reason);
	void onFileReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, String tmpFilePath);
	void onFileSent(String toNode, String toChannel, String fileName, String hash, String fileType, String exchangeId);
	void onFileWillReceive(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize);
	void onMultiFilesChunkReceived(String fromNode, String fromChannel, String fileName, String taskId, int index, String fileType, long fileSize, long offset);
	void onMultiFilesChunkSent(String toNode, String toChannel, String fileName, String taskId, int index, String fileType, long fileSize, long offset, long chunkSize);
	void onMultiFilesFailed(String node, String channel, String fileName, String taskId, int index, int reason);
	void onMultiFilesFinished(String node, String channel, String taskId, int reason);
	void onMultiFilesReceived(String fromNode, String fromChannel, String fileName, String taskId, int index, String fileType, long fileSize, String tmpFilePath);
	void onMultiFilesSent(String toNode, String toChannel, String fileName, String taskId, int index, String fileType);
	void onMultiFilesWillReceive(String fromNode, String fromChannel, String fileName, String taskId, int totalCount, String fileType, long fileSize);
	void onNodeJoined(String node, String channel);
	void onNodeLeft(String node, String channel);
}
