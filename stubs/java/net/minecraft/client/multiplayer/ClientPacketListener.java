// Stand-in for the game's server connection: who is online.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    private final List<PlayerInfo> players;

    public ClientPacketListener(List<PlayerInfo> players) { this.players = players; }

    public Collection<PlayerInfo> getOnlinePlayers() { return players; }
}
