// Stand-in for DataFixerUpper's MapCodec: the type, which this mod names for its block codec, and the unit codec of its item model.
package com.mojang.serialization;

public abstract class MapCodec<A> {
    /** A codec of an object with no fields: reads back {@code value}. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public A decodeEmpty() {
                return value;
            }
        };
    }

    /** Host side: the value read from an object with no fields of its own. */
    public A decodeEmpty() {
        throw new UnsupportedOperationException("this codec reads fields");
    }
}
