/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.data_structures;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A value, or the exception that stopped it from being made.
 */
public final class Either<T> {
    private final T _value;
    private final Exception _failure;

    private Either(final T value, final Exception failure) {
        _value = value;
        _failure = failure;
    }

    public static <T> Either<T> make(final Exception failure) {
        return new Either<>(null, failure);
    }

    public static <T> Either<T> of(final T value) {
        return new Either<>(value, null);
    }

    /**
     * The value, or the failure thrown: runtime, interrupted and execution failures as they are, others inside
     * an {@link ExecutionException}.
     */
    public T getOrRethrow() throws InterruptedException, ExecutionException {
        if (_failure == null) {
            return _value;
        } else if (_failure instanceof RuntimeException) {
            throw (RuntimeException) _failure;
        } else if (_failure instanceof InterruptedException) {
            throw (InterruptedException) _failure;
        } else if (_failure instanceof ExecutionException) {
            throw (ExecutionException) _failure;
        }
        throw new ExecutionException(_failure);
    }

    public <R> Either<R> map(final Function<? super T, ? extends R> function) {
        return _failure == null ? of(function.apply(_value)) : make(_failure);
    }

    public <R> Either<R> flatMap(final Function<? super T, Either<R>> function) {
        return _failure == null ? function.apply(_value) : make(_failure);
    }

    public T or(final T other) {
        return _failure == null ? _value : other;
    }

    public void ifPresent(final Consumer<? super T> consumer) {
        if (_failure == null) {
            consumer.accept(_value);
        }
    }

    public Optional<T> asOptional() {
        return _failure == null ? Optional.ofNullable(_value) : Optional.empty();
    }
}
