// Stand-in for the game's signed-in user.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID id;

    public User(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }

    public UUID getProfileId() { return id; }
}
