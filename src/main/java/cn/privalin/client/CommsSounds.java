/*
 * Registers one sound event, comms_blip, under the privalin namespace through a deferred register;
 * the holder resolves only after SOUND_EVENTS is registered on the mod event bus.
 */
package cn.privalin.client;

import cn.privalin.PrivaLin;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CommsSounds {
	public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, "privalin");

	public static final DeferredHolder<SoundEvent, SoundEvent> COMMS_BLIP = SOUND_EVENTS.register(
		"comms_blip",
		() -> SoundEvent.createVariableRangeEvent(PrivaLin.id("comms_blip"))
	);

	private CommsSounds() {
	}
}
