// Stand-in for Forge's ModConfig: a registered spec and its file under the config folder.
package net.minecraftforge.fml.config;

import java.io.IOException;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER
    }

    public final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public void load() throws IOException {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
