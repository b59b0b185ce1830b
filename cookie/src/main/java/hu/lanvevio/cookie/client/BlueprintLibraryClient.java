/*
 * Opens the blueprint library screen on the client for the given hand and saved blueprint names.
 */
package hu.lanvevio.cookie.client;

import java.util.List;

import net.minecraft.client.Minecraft;

public final class BlueprintLibraryClient {
    private BlueprintLibraryClient() {
    }

    public static void open(boolean mainHand, List<String> names) {
        Minecraft.getInstance().setScreen(new BlueprintLibraryScreen(mainHand, names));
    }
}
