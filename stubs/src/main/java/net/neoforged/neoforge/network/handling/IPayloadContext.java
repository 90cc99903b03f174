// Stand-in for the loader (NeoForge): what a payload handler may do with the received packet.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface IPayloadContext {
    /** Runs the work on the game thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
