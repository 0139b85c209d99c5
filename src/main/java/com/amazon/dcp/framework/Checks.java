/*
 * Each check comes down to checkTrue, which returns when the condition holds. Otherwise it builds
 * a message and throws a new instance of the caller's exception class, made through that class's
 * public String constructor.
 */
package com.amazon.dcp.framework;

import java.util.Objects;

/**
 * Argument and state checks that throw an exception of the caller's chosen class when they fail.
 */
public final class Checks {
    private Checks() {
    }

    public static <E extends Exception> void checkNotNull(final Object value, final Class<E> exceptionClass,
            final String format, final Object... args) throws E {
        checkTrue(value != null, exceptionClass, format, args);
    }

    public static <E extends Exception> void checkEquals(final Object expected, final Object actual,
            final Class<E> exceptionClass, final String format, final Object... args) throws E {
        checkTrue(Objects.equals(expected, actual), exceptionClass, format, args);
    }

    public static <E extends Exception> void checkNotEquals(final Object unexpected, final Object actual,
            final Class<E> exceptionClass, final String format, final Object... args) throws E {
        // Objects.equals treats two nulls as equal, so checkNotEquals(null, null, ...) throws.
        checkFalse(Objects.equals(unexpected, actual), exceptionClass, format, args);
    }

    public static <E extends Exception> void checkFalse(final boolean condition, final Class<E> exceptionClass,
            final String format, final Object... args) throws E {
        checkTrue(!condition, exceptionClass, format, args);
    }

    public static <E extends Exception> void checkTrue(final boolean condition, final Class<E> exceptionClass,
            final String format, final Object... args) throws E {
        if (condition) {
            return;
        }
        // With no args the format is used as the message unchanged, so "50% done" is not run
        // through String.format.
        final String message = args.length == 0 ? format : String.format(format, args);
        final E exception;
        try {
            // Needs a public constructor taking one String. Without one, the message is wrapped in
            // an IllegalArgumentException instead.
            exception = exceptionClass.getConstructor(String.class).newInstance(message);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + exceptionClass.getName() + ": " + message, e);
        }
        throw exception;
    }
}
