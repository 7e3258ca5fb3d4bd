/* Stand-in for Forge's FMLClientSetupEvent: sent on the mod bus when the client sets up. */
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
