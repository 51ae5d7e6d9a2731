// Stand-in for Bukkit's Material.
package org.bukkit;

public enum Material {
    AIR, STONE, WATER, LAVA, FIRE, MAGMA_BLOCK;

    public boolean isSolid() {
        return this == STONE || this == MAGMA_BLOCK;
    }
}
