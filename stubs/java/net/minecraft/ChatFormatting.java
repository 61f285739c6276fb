// Stand-in for the game's chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, GREEN, AQUA, LIGHT_PURPLE, WHITE, BOLD, UNDERLINE
}
