/*
 * Defines the mod's config entries: a Discord webhook URL, an admin role mention, an auto-ban
 * switch with its message, and a resourcepack whitelist. All of them are registered on one shared
 * builder and frozen into SPEC. Static getters read each entry's current value, so they return
 * meaningful data only after SPEC has been registered and its config file loaded.
 */
package dev.prilelia.xrayreporter;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "xrayreporter", bus = Mod.EventBusSubscriber.Bus.MOD)
public class Config {
    /**
     * Static fields initialise top to bottom, so every entry below must be defined on this builder
     * before SPEC is built from it.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.ConfigValue<String> DISCORD_WEBHOOK_URL_CFG =
            BUILDER.comment("Discord webhook URL for xray detection notifications. Leave empty to disable Discord alerts.")
                    .define("discordWebhookUrl", "");

    private static final ForgeConfigSpec.ConfigValue<String> DISCORD_ADMIN_ROLE_MENTION_CFG =
            BUILDER.comment("Discord role mention string to ping on detections (e.g. <@&123456789>). Leave empty to disable pings.")
                    .define("discordAdminRoleMention", "");

    private static final ForgeConfigSpec.BooleanValue AUTO_BAN_CFG =
            BUILDER.comment(
                            "Automatically ban players whose resourcepack is confirmed as an xray pack (suspicion score >= 4).",
                            "Disabled by default — enable only after reviewing initial reports to avoid false positives."
                    )
                    .define("autoBan", false);

    private static final ForgeConfigSpec.ConfigValue<String> AUTO_BAN_MESSAGE_CFG =
            BUILDER.comment("Kick/ban message shown to auto-banned players.")
                    .define("autoBanMessage", "You have been banned for using an xray resourcepack.");

    /**
     * The validator accepts only String elements, and the empty default means no pack is
     * whitelisted until entries are added.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> WHITELIST_CFG =
            BUILDER.comment(
                            "Whitelisted resourcepacks that will never trigger autoban.",
                            "Accepts SHA-256 hashes (preferred) or exact filenames. One entry per line.",
                            "Example: [\"a1b2c3d4...\", \"Gray's Animal Overhaul v1.0 1.19-1.20.2.zip\"]"
                    )
                    .defineListAllowEmpty("whitelist", List.of(), e -> e instanceof String);

    /**
     * Must stay after all the define calls; an entry defined after build would not be part of this
     * spec.
     */
    static final ForgeConfigSpec SPEC = BUILDER.build();

    public static String discordWebhookUrl() {
        return DISCORD_WEBHOOK_URL_CFG.get();
    }

    public static String discordAdminRoleMention() {
        return DISCORD_ADMIN_ROLE_MENTION_CFG.get();
    }

    /**
     * Defaults to false, so bans happen only when this is enabled in the config.
     */
    public static boolean autoBan() {
        return AUTO_BAN_CFG.get();
    }

    public static String autoBanMessage() {
        return AUTO_BAN_MESSAGE_CFG.get();
    }

    /** Returns the current set of whitelisted resourcepack identifiers (SHA-256 or filename). */
    public static List<? extends String> whitelist() {
        // Entries come back exactly as configured, with no change to case or whitespace.
        return WHITELIST_CFG.get();
    }
}
