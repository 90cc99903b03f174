// Stand-in for the game (Minecraft 1.21.1): a packet buffer with the VarInt, UUID and float encodings this project uses.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer reading;

    /** Seven bits a byte, low bits first; the high bit says another byte follows. */
    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = reader().get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public RegistryFriendlyByteBuf writeUUID(UUID id) {
        written.writeBytes(ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).array());
        return this;
    }

    public UUID readUUID() {
        return new UUID(reader().getLong(), reader().getLong());
    }

    public RegistryFriendlyByteBuf writeFloat(float value) {
        written.writeBytes(ByteBuffer.allocate(4).putFloat(value).array());
        return this;
    }

    public float readFloat() {
        return reader().getFloat();
    }

    /** Reading starts after the writing is done, from the first byte written. */
    private ByteBuffer reader() {
        if (reading == null) {
            reading = ByteBuffer.wrap(written.toByteArray());
        }
        return reading;
    }
}
