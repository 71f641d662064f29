// Stand-in for Forge's DistExecutor: runs code only on the dist the stand-in game plays.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public class DistExecutor {
    public static volatile Dist dist = Dist.DEDICATED_SERVER;

    public static void runWhenOn(Dist on, Supplier<Runnable> toRun) {
        if (dist == on) toRun.get().run();
    }
}
