// Stand-in for Minecraft's PackCompatibility (HOST.md).
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD,
    TOO_NEW,
    COMPATIBLE;

    public static final int CURRENT_PACK_FORMAT = 34;

    public static PackCompatibility forFormat(int packFormat) {
        if (packFormat < CURRENT_PACK_FORMAT) {
            return TOO_OLD;
        }
        return packFormat > CURRENT_PACK_FORMAT ? TOO_NEW : COMPATIBLE;
    }

    public boolean isCompatible() {
        return this == COMPATIBLE;
    }
}
