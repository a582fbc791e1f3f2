// Stand-in for Minecraft's ByteBufCodecs (HOST.md).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.IntFunction;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(ByteBuf buffer) {
            // The length is a fixed four-byte int with no maximum, unlike Minecraft, which writes
            // a VarInt and caps the string length.
            return buffer.readCharSequence(buffer.readInt(), StandardCharsets.UTF_8).toString();
        }

        @Override
        public void encode(ByteBuf buffer, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(bytes.length).writeBytes(bytes);
        }
    };

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> elementCodec) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                // The size is read as a plain int; Minecraft writes collection sizes as a VarInt.
                int size = buffer.readInt();
                C collection = factory.apply(size);
                for (int index = 0; index < size; index++) {
                    collection.add(elementCodec.decode(buffer));
                }
                return collection;
            }

            @Override
            public void encode(B buffer, C collection) {
                buffer.writeInt(collection.size());
                collection.forEach(element -> elementCodec.encode(buffer, element));
            }
        };
    }
}
