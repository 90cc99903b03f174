// Stand-in for the game (Minecraft 1.21.1): a player with a profile and food.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final FoodData foodData = new FoodData();

    protected Player(GameProfile profile) {
        super(profile.getId());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    @Override
    public Component getDisplayName() {
        // Plain profile name; the game adds team formatting, hover and click events.
        return Component.literal(profile.getName());
    }
}
