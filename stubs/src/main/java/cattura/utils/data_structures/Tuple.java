/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.data_structures;

public final class Tuple {
    private Tuple() {
    }

    public static final class TwoTuple<A, B> {
        private final A _first;
        private final B _second;

        private TwoTuple(final A first, final B second) {
            _first = first;
            _second = second;
        }

        public static <A, B> TwoTuple<A, B> make(final A first, final B second) {
            return new TwoTuple<>(first, second);
        }

        public A first() {
            return _first;
        }

        public B second() {
            return _second;
        }
    }
}
