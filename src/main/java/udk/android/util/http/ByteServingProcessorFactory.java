/*
 * Supplies ByteServingProcessor instances through newByteServingProcessor.
 */
package udk.android.util.http;

public interface ByteServingProcessorFactory {

	ByteServingProcessor newByteServingProcessor();
}
