/*
 * Registers every sound event the mod plays, each as a static field initialized through
 * registerSound, so all of them register in declaration order the first time the class loads.
 * Every field name is its id path in upper case, so the id of a field is found by lowercasing its
 * name. Registering an event only gives it an id; for a sound to be heard, the id also needs an
 * entry in the mod's sounds.json resource. init exists only to trigger the class load.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    private ModSounds() {
    }

    /**
     * Registered first. Its id is shooting_star_demo:staff_select, like every field here: the
     * namespace plus the lowercased field name.
     */
    public static final SoundEvent STAFF_SELECT = registerSound("staff_select");

    /**
     * These fields use the star_ prefix. Adding a field here also needs a matching sounds.json
     * entry with the same path.
     */
    public static final SoundEvent STAR_ARM = registerSound("star_arm");
    public static final SoundEvent STAR_PRESS = registerSound("star_press");
    public static final SoundEvent STAR_LOCK = registerSound("star_lock");
    public static final SoundEvent STAR_COUNTDOWN = registerSound("star_countdown");
    public static final SoundEvent STAR_ASCENT = registerSound("star_ascent");
    public static final SoundEvent STAR_GUN = registerSound("star_gun");
    public static final SoundEvent STAR_FIRE = registerSound("star_fire");
    public static final SoundEvent STAR_IMPACT = registerSound("star_impact");
    public static final SoundEvent STAR_BEAM = registerSound("star_beam");
    public static final SoundEvent STAR_COLLAPSE = registerSound("star_collapse");
    public static final SoundEvent STAR_AFTER = registerSound("star_after");
    public static final SoundEvent STAR_EVAC = registerSound("star_evac");

    /**
     * The star_rg_ events are separate ids from the star_ ones above, each registered on its own.
     */
    public static final SoundEvent STAR_RG_ARM = registerSound("star_rg_arm");
    public static final SoundEvent STAR_RG_PRESS = registerSound("star_rg_press");
    public static final SoundEvent STAR_RG_COLLAPSE = registerSound("star_rg_collapse");
    public static final SoundEvent STAR_RG_AFTER = registerSound("star_rg_after");

    /**
     * The gungnir_ events, thirteen fields, each registered under its own id.
     */
    public static final SoundEvent GUNGNIR_MARK = registerSound("gungnir_mark");
    public static final SoundEvent GUNGNIR_COUNTDOWN = registerSound("gungnir_countdown");
    public static final SoundEvent GUNGNIR_ASCENT = registerSound("gungnir_ascent");
    public static final SoundEvent GUNGNIR_RING = registerSound("gungnir_ring");
    public static final SoundEvent GUNGNIR_LOAD = registerSound("gungnir_load");
    public static final SoundEvent GUNGNIR_SPIN = registerSound("gungnir_spin");
    public static final SoundEvent GUNGNIR_RELEASE = registerSound("gungnir_release");
    public static final SoundEvent GUNGNIR_FLIGHT = registerSound("gungnir_flight");
    public static final SoundEvent GUNGNIR_HUSH = registerSound("gungnir_hush");
    public static final SoundEvent GUNGNIR_CRACK = registerSound("gungnir_crack");
    public static final SoundEvent GUNGNIR_BOOM = registerSound("gungnir_boom");
    public static final SoundEvent GUNGNIR_WIND = registerSound("gungnir_wind");
    public static final SoundEvent GUNGNIR_HUM = registerSound("gungnir_hum");

    /**
     * The stars_ ids differ from the star_ ids above only by the s, so the field name decides
     * which one is played.
     */
    public static final SoundEvent STARS_MARK = registerSound("stars_mark");
    public static final SoundEvent STARS_COUNTDOWN = registerSound("stars_countdown");
    public static final SoundEvent STARS_LOCK = registerSound("stars_lock");
    public static final SoundEvent STARS_ASCENT = registerSound("stars_ascent");
    public static final SoundEvent STARS_ARRAY = registerSound("stars_array");
    public static final SoundEvent STARS_FIRE = registerSound("stars_fire");
    public static final SoundEvent STARS_RETURN = registerSound("stars_return");
    public static final SoundEvent STARS_FALL = registerSound("stars_fall");
    public static final SoundEvent STARS_LAND = registerSound("stars_land");
    public static final SoundEvent STARS_LINK = registerSound("stars_link");
    public static final SoundEvent STARS_FINALE = registerSound("stars_finale");
    public static final SoundEvent STARS_HUM = registerSound("stars_hum");

    /**
     * The ws_ events are ordinary sound events registered the same way; nothing in this class
     * limits where they are played.
     */
    public static final SoundEvent WS_WARP_IN = registerSound("ws_warp_in");
    public static final SoundEvent WS_WARP_OUT = registerSound("ws_warp_out");
    public static final SoundEvent WS_HOVER = registerSound("ws_hover");
    public static final SoundEvent WS_OPEN = registerSound("ws_open");
    public static final SoundEvent WS_INFO_OPEN = registerSound("ws_info_open");
    public static final SoundEvent WS_INFO_CLOSE = registerSound("ws_info_close");
    public static final SoundEvent WS_BIND = registerSound("ws_bind");
    public static final SoundEvent WS_BOUND = registerSound("ws_bound");
    public static final SoundEvent WS_DENY = registerSound("ws_deny");
    public static final SoundEvent WS_SHATTER = registerSound("ws_shatter");

    /**
     * The tess_ events, registered under the same rule as every field above.
     */
    public static final SoundEvent TESS_MARK = registerSound("tess_mark");
    public static final SoundEvent TESS_COUNTDOWN = registerSound("tess_countdown");
    public static final SoundEvent TESS_EMERGE = registerSound("tess_emerge");
    public static final SoundEvent TESS_SKY = registerSound("tess_sky");
    public static final SoundEvent TESS_DROP = registerSound("tess_drop");
    public static final SoundEvent TESS_LAND = registerSound("tess_land");
    public static final SoundEvent TESS_CRACK = registerSound("tess_crack");
    public static final SoundEvent TESS_SEVER = registerSound("tess_sever");
    public static final SoundEvent TESS_LURCH = registerSound("tess_lurch");
    public static final SoundEvent TESS_FOLD = registerSound("tess_fold");
    public static final SoundEvent TESS_AFTER = registerSound("tess_after");

    /**
     * Six numbered events, tess_score_1 to tess_score_6. Each is its own field, and no array
     * collects them, so callers must name each one.
     */
    public static final SoundEvent TESS_SCORE_1 = registerSound("tess_score_1");
    public static final SoundEvent TESS_SCORE_2 = registerSound("tess_score_2");
    public static final SoundEvent TESS_SCORE_3 = registerSound("tess_score_3");
    public static final SoundEvent TESS_SCORE_4 = registerSound("tess_score_4");
    public static final SoundEvent TESS_SCORE_5 = registerSound("tess_score_5");
    public static final SoundEvent TESS_SCORE_6 = registerSound("tess_score_6");
    public static final SoundEvent TESS_CUBE = registerSound("tess_cube");
    public static final SoundEvent TESS_WRAP = registerSound("tess_wrap");

    /**
     * Registered last, since static initializers run from top to bottom.
     */
    public static final SoundEvent TESS_HUM = registerSound("tess_hum");

    /**
     * Builds the id in the shooting_star_demo namespace, registers a variable-range event under it
     * and returns that event, so each field holds the registered object.
     */
    private static SoundEvent registerSound(String id) {
        Identifier location = Identifier.fromNamespaceAndPath("shooting_star_demo", id);
        // A variable-range event has no fixed hearing distance; the distance it can be heard from
        // grows with the volume it is played at.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, location, SoundEvent.createVariableRangeEvent(location));
    }

    /**
     * Loads this class so the static fields above, and with them the sound
     * registrations, are initialized.
     */
    public static void init() {
    }
}
