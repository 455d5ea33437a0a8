// Stand-in for the ivory service library's Exceptions: the unchecked service errors the app throws and catches.
package com.ivory;

public class Exceptions {
	public static class ServiceException extends RuntimeException {
		public ServiceException() {
		}

		public ServiceException(Throwable cause) {
			super(cause);
		}
	}

	public static class NotLoggedInException extends ServiceException {
	}

	/** A reply whose status field is not the success value. */
	public static class ResponseStatusException extends ServiceException {
		public final int status;

		public ResponseStatusException(int status) {
			this.status = status;
		}
	}
}
