/*
 * Defines a checked base exception, checked subtypes for database, parsing, invalid file, setting,
 * provider and permission failures, and one nested unchecked type. Catching EpubException handles
 * every checked subtype at once, while EpubRuntimeException extends RuntimeException and escapes
 * such a catch. Each type offers the same four constructors as Throwable: none, message, cause,
 * and both.
 */
package com.mitabex.epub;

public class EpubException extends Exception {
	/**
	 * A fixed UID keeps serialized instances compatible across recompiles; it is not inherited, so
	 * each subclass below declares its own.
	 */
	private static final long serialVersionUID = 1L;
	
	public EpubException() {
		super();
	}

	public EpubException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * With only a cause, Throwable sets the message to the cause's toString(), or to null when the
	 * cause is null.
	 */
	public EpubException(Throwable throwable) {
		super(throwable);
	}

	public EpubException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	/**
	 * Needs no throws clause, so it can pass through methods that declare no exceptions, and no
	 * handler for EpubException will see it.
	 */
	public static class EpubRuntimeException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public EpubRuntimeException() {
			super();
		}
		
		public EpubRuntimeException(String detailMessage) {
			super(detailMessage);
		}
		
		public EpubRuntimeException(Throwable throwable) {
			super(throwable);
		}

		public EpubRuntimeException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	public static class EpubDBException extends EpubException {
		private static final long serialVersionUID = 1L;
		
		public EpubDBException() {
			super();
		}
		
		public EpubDBException(String detailMessage) {
			super(detailMessage);
		}
		
		public EpubDBException(Throwable throwable) {
			super(throwable);
		}

		public EpubDBException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	public static class EpubParseException extends EpubException {
		private static final long serialVersionUID = 1L;
		
		public EpubParseException() {
			super();
		}
		
		public EpubParseException(String detailMessage) {
			super(detailMessage);
		}
		
		public EpubParseException(Throwable throwable) {
			super(throwable);
		}

		public EpubParseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	/**
	 * BaseEpubDRM.open throws this with no message or cause when the archive cannot be opened.
	 */
	public static class EpubInvalidFileException extends EpubException {
		private static final long serialVersionUID = 1L;
		
		public EpubInvalidFileException() {
			super();
		}
		
		public EpubInvalidFileException(String detailMessage) {
			super(detailMessage);
		}
		
		public EpubInvalidFileException(Throwable throwable) {
			super(throwable);
		}

		public EpubInvalidFileException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	public static class EpubSettingException extends EpubException {
		private static final long serialVersionUID = 1L;
		
		public EpubSettingException() {
			super();
		}
		
		public EpubSettingException(String detailMessage) {
			super(detailMessage);
		}
		
		public EpubSettingException(Throwable throwable) {
			super(throwable);
		}

		public EpubSettingException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	public static class EpubProviderException extends EpubException {
		private static final long serialVersionUID = 1L;
		
		public EpubProviderException() {
			super();
		}
		
		public EpubProviderException(String detailMessage) {
			super(detailMessage);
		}
		
		public EpubProviderException(Throwable throwable) {
			super(throwable);
		}

		public EpubProviderException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	public static class EpubNoPermissionException extends EpubException {
		private static final long serialVersionUID = 1L;
		
		public EpubNoPermissionException() {
			super();
		}
		
		public EpubNoPermissionException(String detailMessage) {
			super(detailMessage);
		}
		
		public EpubNoPermissionException(Throwable throwable) {
			super(throwable);
		}

		public EpubNoPermissionException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
}
