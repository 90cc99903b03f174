// Stand-in for the game (Minecraft 1.21.1): health, maximum health and armour.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private int armorValue;

    protected LivingEntity(UUID uuid) {
        super(uuid);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public int getArmorValue() {
        return armorValue;
    }

    /** The stand-in has no armour items or attributes, so the armour points are set directly. */
    public void setArmorValue(int armorValue) {
        this.armorValue = armorValue;
    }
}
