// Stand-in for Minecraft's net.minecraft.world.chunk.WorldChunk (intermediary class_2818).
package net.minecraft;

/** A chunk; chunks are not modelled (the world is one block store), so it only records its coordinates. */
public class class_2818 {
    private final int chunkX, chunkZ;

    class_2818(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public String toString() { return "Chunk[" + chunkX + ", " + chunkZ + "]"; }
}
