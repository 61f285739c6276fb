// Stand-in for FML's mod container: keeps the configs that the mod registers.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    public final List<ModConfigSpec> configs = new ArrayList<>();

    /**
     * Type and file name are ignored and no file is made, unlike FML, which loads and saves the
     * config file.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) { configs.add(spec); }
}
