/*
 * Registers every sound event the demo plays, one static field per id under the shooting_star_demo
 * namespace, each made by registerSound while the class loads. Each id is the lowercase form of
 * its field name; for example, TESS_SCORE_1 registers shooting_star_demo:tess_score_1. The fields
 * fall into groups by prefix: STAR with its STAR_RG subset, GUNGNIR, STARS, WS and TESS. register
 * has no body. Calling it only forces the class to load, which registers all of these at that
 * moment rather than on first use of a field.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class ModSounds {
    /**
     * Static initialisers run top to bottom, so the sounds are registered in the order they are
     * declared.
     */
    public static final class_3414 STAFF_SELECT = registerSound("staff_select");
    public static final class_3414 STAR_ARM = registerSound("star_arm");
    public static final class_3414 STAR_PRESS = registerSound("star_press");
    public static final class_3414 STAR_LOCK = registerSound("star_lock");
    public static final class_3414 STAR_COUNTDOWN = registerSound("star_countdown");
    public static final class_3414 STAR_ASCENT = registerSound("star_ascent");
    public static final class_3414 STAR_GUN = registerSound("star_gun");
    public static final class_3414 STAR_FIRE = registerSound("star_fire");
    public static final class_3414 STAR_IMPACT = registerSound("star_impact");
    public static final class_3414 STAR_BEAM = registerSound("star_beam");
    public static final class_3414 STAR_COLLAPSE = registerSound("star_collapse");
    public static final class_3414 STAR_AFTER = registerSound("star_after");
    public static final class_3414 STAR_EVAC = registerSound("star_evac");
    /**
     * The four STAR_RG fields use their own paths, so they are registered as separate events
     * alongside their STAR counterparts, not in place of them.
     */
    public static final class_3414 STAR_RG_ARM = registerSound("star_rg_arm");
    public static final class_3414 STAR_RG_PRESS = registerSound("star_rg_press");
    public static final class_3414 STAR_RG_COLLAPSE = registerSound("star_rg_collapse");
    public static final class_3414 STAR_RG_AFTER = registerSound("star_rg_after");

    /**
     * GUNGNIR group: thirteen ids, from gungnir_mark to gungnir_hum, each passed straight to
     * registerSound like every other field.
     */
    public static final class_3414 GUNGNIR_MARK = registerSound("gungnir_mark");
    public static final class_3414 GUNGNIR_COUNTDOWN = registerSound("gungnir_countdown");
    public static final class_3414 GUNGNIR_ASCENT = registerSound("gungnir_ascent");
    public static final class_3414 GUNGNIR_RING = registerSound("gungnir_ring");
    public static final class_3414 GUNGNIR_LOAD = registerSound("gungnir_load");
    public static final class_3414 GUNGNIR_SPIN = registerSound("gungnir_spin");
    public static final class_3414 GUNGNIR_RELEASE = registerSound("gungnir_release");
    public static final class_3414 GUNGNIR_FLIGHT = registerSound("gungnir_flight");
    public static final class_3414 GUNGNIR_HUSH = registerSound("gungnir_hush");
    public static final class_3414 GUNGNIR_CRACK = registerSound("gungnir_crack");
    public static final class_3414 GUNGNIR_BOOM = registerSound("gungnir_boom");
    public static final class_3414 GUNGNIR_WIND = registerSound("gungnir_wind");
    public static final class_3414 GUNGNIR_HUM = registerSound("gungnir_hum");

    /**
     * STARS group, twelve ids. The prefix differs from the STAR group above by one letter, so
     * star_lock and stars_lock are distinct events.
     */
    public static final class_3414 STARS_MARK = registerSound("stars_mark");
    public static final class_3414 STARS_COUNTDOWN = registerSound("stars_countdown");
    public static final class_3414 STARS_LOCK = registerSound("stars_lock");
    public static final class_3414 STARS_ASCENT = registerSound("stars_ascent");
    public static final class_3414 STARS_ARRAY = registerSound("stars_array");
    public static final class_3414 STARS_FIRE = registerSound("stars_fire");
    public static final class_3414 STARS_RETURN = registerSound("stars_return");
    public static final class_3414 STARS_FALL = registerSound("stars_fall");
    public static final class_3414 STARS_LAND = registerSound("stars_land");
    public static final class_3414 STARS_LINK = registerSound("stars_link");
    public static final class_3414 STARS_FINALE = registerSound("stars_finale");
    public static final class_3414 STARS_HUM = registerSound("stars_hum");

    /**
     * WS group, ten ids from ws_warp_in to ws_shatter.
     */
    public static final class_3414 WS_WARP_IN = registerSound("ws_warp_in");
    public static final class_3414 WS_WARP_OUT = registerSound("ws_warp_out");
    public static final class_3414 WS_HOVER = registerSound("ws_hover");
    public static final class_3414 WS_OPEN = registerSound("ws_open");
    public static final class_3414 WS_INFO_OPEN = registerSound("ws_info_open");
    public static final class_3414 WS_INFO_CLOSE = registerSound("ws_info_close");
    public static final class_3414 WS_BIND = registerSound("ws_bind");
    public static final class_3414 WS_BOUND = registerSound("ws_bound");
    public static final class_3414 WS_DENY = registerSound("ws_deny");
    public static final class_3414 WS_SHATTER = registerSound("ws_shatter");

    /**
     * TESS group, twenty ids, the largest block of fields in this class.
     */
    public static final class_3414 TESS_MARK = registerSound("tess_mark");
    public static final class_3414 TESS_COUNTDOWN = registerSound("tess_countdown");
    public static final class_3414 TESS_EMERGE = registerSound("tess_emerge");
    public static final class_3414 TESS_SKY = registerSound("tess_sky");
    public static final class_3414 TESS_DROP = registerSound("tess_drop");
    public static final class_3414 TESS_LAND = registerSound("tess_land");
    public static final class_3414 TESS_CRACK = registerSound("tess_crack");
    public static final class_3414 TESS_SEVER = registerSound("tess_sever");
    public static final class_3414 TESS_LURCH = registerSound("tess_lurch");
    public static final class_3414 TESS_FOLD = registerSound("tess_fold");
    public static final class_3414 TESS_AFTER = registerSound("tess_after");
    /**
     * The six score sounds differ only by their trailing digit, 1 to 6. No array collects them, so
     * code that picks one by number has to map that number to a field itself.
     */
    public static final class_3414 TESS_SCORE_1 = registerSound("tess_score_1");
    public static final class_3414 TESS_SCORE_2 = registerSound("tess_score_2");
    public static final class_3414 TESS_SCORE_3 = registerSound("tess_score_3");
    public static final class_3414 TESS_SCORE_4 = registerSound("tess_score_4");
    public static final class_3414 TESS_SCORE_5 = registerSound("tess_score_5");
    public static final class_3414 TESS_SCORE_6 = registerSound("tess_score_6");
    public static final class_3414 TESS_CUBE = registerSound("tess_cube");
    public static final class_3414 TESS_WRAP = registerSound("tess_wrap");
    public static final class_3414 TESS_HUM = registerSound("tess_hum");

    private ModSounds() {
    }

    /**
     * Builds one id from path and uses it twice: to create the sound event with
     * class_3414.method_47908, and to register that event in class_7923.field_41172. Registration
     * returns the registered value, which the calling field then holds.
     */
    private static class_3414 registerSound(String path) {
        class_2960 id = class_2960.method_60655("shooting_star_demo", path);
        // Each path must be unique within this class, because it becomes the registered id as
        // given.
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    /**
     * Left empty; a call only makes sure the static fields above have been created.
     */
    public static void register() {
    }
}
