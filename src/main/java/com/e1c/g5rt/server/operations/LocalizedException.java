package com.e1c.g5rt.server.operations;

import java.util.function.Supplier;

/**
 * Exception with a deferred localized message.
 *
 */
public class LocalizedException extends RuntimeException {

	/**
	 * Deferred localized string.
	 */
	private final transient Supplier<String> messageSupplier;

	/**
	 * Creates localized exception.
	 *
	 * @param messageSupplier provides deferred localization
	 */
	public LocalizedException(Supplier<String> messageSupplier) {
		// The supplier is called once here to fill the plain message, so it must not be null and
		// must work at construction time.
		super(messageSupplier.get());
		this.messageSupplier = messageSupplier;
	}

	@Override
	public String getLocalizedMessage() {
		// The field is transient, so after deserialization it is null and the message stored at
		// construction is used.
		return messageSupplier == null ? super.getLocalizedMessage() : messageSupplier.get();
	}
}
