/*
 * Builds translatable messages from a fixed set of keys, and each key expands to a full
 * translation key under one shared prefix. sendChat and sendActionBar differ only in the overlay
 * flag they pass to send. send builds the message with text and hands it to the player's
 * method_7353. text can also be called alone to get the class_2561 value without sending anything.
 * oneDecimal formats numbers for use as arguments.
 */
package com.example.returnbydeath;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ServerMessages {
    /**
     * Every Key's translation key starts with this prefix. For example, ENCOURAGE_CASTER resolves
     * to message.return-by-death.encourage.caster.
     */
    private static final String PREFIX = "message.return-by-death.";

    private ServerMessages() {
    }

    /**
     * Takes the same path as sendActionBar but passes overlay as false. The args reach text
     * unchanged.
     */
    public static void sendChat(class_3222 player, Key key, Object... args) {
        send(player, key, false, args);
    }

    /**
     * Takes the same path as sendChat but passes overlay as true.
     */
    public static void sendActionBar(class_3222 player, Key key, Object... args) {
        send(player, key, true, args);
    }

    /**
     * Does no lookup itself. It passes the key's full translation key and the args straight to
     * class_2561.method_43469.
     */
    public static class_2561 text(Key key, Object... args) {
        return class_2561.method_43469(key.translationKey(), args);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in every locale, so 2.35 prints as "2.4",
     * never "2,4".
     */
    public static String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Both public senders route through here, so a message is built the same way whichever overlay
     * flag is used.
     */
    private static void send(class_3222 player, Key key, boolean overlay, Object... args) {
        player.method_7353(text(key, args), overlay);
    }

    /**
     * Each constant holds only a suffix. The constructor joins it to PREFIX once, so
     * translationKey() is a plain field read. Adding a message means adding a constant whose
     * suffix matches an entry under that prefix in the translations.
     */
    public enum Key {
        LANGUAGE_PRESSURE_LIMIT("language_pressure.limit"),
        LANGUAGE_PRESSURE_CASTER("language_pressure.caster"),
        LANGUAGE_PRESSURE_TARGET("language_pressure.target"),
        ENCOURAGE_CASTER("encourage.caster"),
        ENCOURAGE_TARGET("encourage.target"),
        ENCOURAGEMENT_RELEASE_CASTER("encouragement_release.caster"),
        ENCOURAGEMENT_RELEASE_TARGET("encouragement_release.target"),
        STRESS_SYSTEM_DISABLED("command.stress.disabled"),
        STRESS_VALUE_CHANGED("command.stress.value_changed"),
        SANITY_SYSTEM_DISABLED("command.sanity.disabled"),
        SANITY_VALUE_CHANGED("command.sanity.value_changed"),
        VALKYRIEN_SKIES_WARNING("snapshot.valkyrien_skies.warning"),
        SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY("snapshot.command.dedicated_console_only"),
        SNAPSHOT_COMMAND_LOCAL_HOST_ONLY("snapshot.command.local_host_only"),
        SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS("snapshot.command.no_online_players"),
        SAVE_LOAD_SINGLEPLAYER_ONLY("snapshot.save_load.singleplayer_only"),
        SNAPSHOT_SAVE_BUSY("snapshot.save.busy"),
        SNAPSHOT_SAVE_STARTED("snapshot.save.started"),
        SNAPSHOT_SAVE_FAILED("snapshot.save.failed"),
        SNAPSHOT_SAVE_DONE("snapshot.save.done"),
        LOAD_SAVE_SINGLEPLAYER_ONLY("snapshot.load_save.singleplayer_only"),
        SNAPSHOT_MISSING("snapshot.load.missing"),
        SNAPSHOT_ROLLBACK_BUSY("snapshot.load.busy"),
        SNAPSHOT_ROLLBACK_LATEST_DONE("snapshot.load.latest_done"),
        SNAPSHOT_ROLLBACK_BASE_DONE("snapshot.load.base_done"),
        SNAPSHOT_ROLLBACK_FAILED("snapshot.load.failed"),
        WITCH_FRAGRANCE_CLEARED("witch_fragrance.cleared"),
        WITCH_FRAGRANCE_MISSING("witch_fragrance.missing");

        private final String translationKey;

        Key(String suffix) {
            this.translationKey = PREFIX + suffix;
        }

        public String translationKey() {
            return translationKey;
        }
    }
}
