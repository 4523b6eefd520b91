/*
 * Drives spell cutscenes on the client. It holds at most one showing track and one queued track,
 * advances them each tick, and turns the showing track into a camera pose, a field of view and
 * roll, and HUD bars. computeCameraPose is what writes blend, cameraRoll and cameraFov, so the
 * fade, roll, FOV, overlay and render queries all reflect its most recent call and belong after it
 * in a frame. The cutscene on/off setting is kept in a properties file under the loader's config
 * directory, while the per-spell and forced flags live only in memory.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.fx.GuiScale;
import cyou.rimuru.shootingstardemo.client.magic.SkillKeys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.joml.Matrix3x2fStack;

public final class CinematicController {
    public static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shooting_star_demo.properties");

    /**
     * current is the track whose pose and HUD are shown. queued is a single waiting track that
     * tickTrack also advances, so it keeps its own timeline while it waits.
     */
    private static CinematicTrack current;
    private static CinematicTrack queued;
    private static boolean cutscenesEnabled = true;
    private static boolean spellEnabled = true;
    private static boolean forcedCinematic;

    /**
     * Written from the current track's alpha by computeCameraPose; zero when there is no track,
     * and reset by clearTrack.
     */
    private static float blend;
    private static float cameraRoll;
    private static float cameraFov;

    private CinematicController() {
    }

    /**
     * A missing file or a read error leaves the in-memory value as it was. A missing key reads as
     * true, and any value other than a case-insensitive true reads as false.
     */
    public static void loadConfig() {
        if (!Files.exists(CONFIG_PATH)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream stream = Files.newInputStream(CONFIG_PATH)) {
            properties.load(stream);
            cutscenesEnabled = Boolean.parseBoolean(properties.getProperty("cutscenes", "true"));
        } catch (IOException exception) {
            ShootingStarDemo.LOGGER.error("Could not read {}", CONFIG_PATH, exception);
        }
    }

    /**
     * Rewrites the whole file with only the cutscenes key. Failures are only logged, so the
     * in-memory setting still changes.
     */
    private static void saveConfig() {
        Properties properties = new Properties();
        properties.setProperty("cutscenes", Boolean.toString(cutscenesEnabled));
        try (OutputStream stream = Files.newOutputStream(CONFIG_PATH)) {
            properties.store(stream, "The Shooting Star (Demo)");
        } catch (IOException exception) {
            ShootingStarDemo.LOGGER.error("Could not write {}", CONFIG_PATH, exception);
        }
    }

    public static boolean isCutscenesEnabled() {
        return cutscenesEnabled;
    }

    public static void setCutscenesEnabled(boolean enabled) {
        // The file is written only when the value actually changes.
        if (cutscenesEnabled != enabled) {
            cutscenesEnabled = enabled;
            saveConfig();
        }
    }

    /** The persistent config setting combined with the per-spell override. */
    public static boolean shouldPlay() {
        return cutscenesEnabled && spellEnabled;
    }

    public static void setSpellEnabled(boolean enabled) {
        spellEnabled = enabled;
    }

    /**
     * While set, isOverlayActive reports true even when there is no track.
     */
    public static void setForcedCinematic(boolean forced) {
        forcedCinematic = forced;
    }

    /**
     * Skip-button behavior. Once the current track's cast is complete, starts its skip fade-out
     * and returns null. Otherwise toggles spell cutscenes and returns a toast message.
     */
    public static String toggleCutscenes() {
        // Skipping is offered only once the cast phase is over, and only once per track. A second
        // press after a skip falls through and toggles the setting instead. skipTick anchors the
        // 8-tick skip fade in getAlpha and the 14-tick finish check in isFinished.
        if (current != null && current.isCastComplete() && !current.skipRequested) {
            current.skipRequested = true;
            current.skipTick = current.ticks;
            return null;
        }
        cutscenesEnabled = !cutscenesEnabled;
        saveConfig();
        return cutscenesEnabled ? "Spell cutscenes: ON" : "Spell cutscenes: OFF";
    }

    /**
     * The rules are checked in turn. A newcomer that is still in its cast phase while a track runs
     * only waits in the queue, replacing a queued track of equal or lower priority. A newcomer
     * past its cast that ranks below the current track is dropped if the current track is past its
     * cast too; otherwise the current track moves into the queue, displacing whatever waited
     * there. In every other case the newcomer simply replaces the current track.
     */
    public static void startTrack(CinematicTrack track) {
        if (!cutscenesEnabled) {
            return;
        }
        boolean activeTrack = current != null && !current.isFinished();
        if (activeTrack && !track.isCastComplete()) {
            if (queued == null || track.priority >= queued.priority) {
                queued = track;
            }
            return;
        }
        if (activeTrack && current.priority > track.priority) {
            if (current.isCastComplete()) {
                return; // a higher-priority track is already showing
            }
            queued = current;
        }
        current = track;
    }

    /**
     * Zeroing blend stops the fade, roll and FOV queries at once. cameraRoll and cameraFov keep
     * stale values, but they are scaled or gated by blend.
     */
    public static void clearTrack() {
        current = null;
        queued = null;
        blend = 0;
    }

    /** Advances the queued and current tracks by one tick, promoting the queued one when it takes over. */
    public static void tickTrack() {
        // The queued track advances even while it waits. It takes over when nothing is current, or
        // once its cast is done and its priority is at least the current one's. The displaced
        // track is discarded and, because of the early return, the new current track is not
        // advanced a second time this tick.
        if (queued != null) {
            queued.advance();
            if (current == null || queued.isCastComplete() && queued.priority >= current.priority) {
                current = queued;
                queued = null;
                return;
            }
        }
        if (current != null) {
            current.advance();
            // When a track finishes, the queued one moves up, which may be null.
            if (current.isFinished()) {
                current = queued;
                queued = null;
            }
        }
    }

    public static boolean isBlending() {
        return current != null && blend > 0.001F;
    }

    public static float getCasterFade(PoseSource caster) {
        // Only the track's own subject gets the fade, and a skip drops it to zero at once while
        // the camera is still fading out.
        return current != null && current.subject == caster && !current.skipRequested ? blend : 0;
    }

    public static float getCasterProgress(PoseSource caster, float partialTick) {
        // NaN marks "another caster or skipped", so callers can tell it apart from a real age,
        // which is negative during the cast phase.
        return current != null && current.subject == caster && !current.skipRequested
                ? current.timeAt(partialTick) : Float.NaN;
    }

    public static boolean isOverlayActive() {
        // The overlay counts as active from blend 0.35 upward, or whenever the forced flag is set.
        return forcedCinematic || current != null && blend > 0.35F;
    }

    public static float getScaledRoll() {
        return cameraRoll * blend;
    }

    public static float lerpFov(float fov) {
        if (current == null || blend <= 0.001F) {
            return fov;
        }
        return class_3532.method_16439(blend, fov, cameraFov);
    }

    /** Computes this frame's blended camera pose, or null when no track is showing. */
    public static CameraPose computeCameraPose(class_243 cameraPos, float yaw, float pitch, float partialTick) {
        if (current == null) {
            blend = 0;
            return null;
        }
        // blend is refreshed here every frame. A track still in its cast phase has alpha 0, so
        // blend becomes 0 and the method returns null, leaving cameraRoll and cameraFov from the
        // last visible frame.
        float alpha = current.getAlpha(partialTick);
        blend = alpha;
        if (alpha <= 0.001F) {
            return null;
        }

        CameraPose pose = current.poseAt(partialTick);
        // A modifier receives the track, the pose and the current spell age.
        if (current.poseModifier != null) {
            // A pose modifier takes the place of the block clamp.
            pose = current.poseModifier.modify(current, pose, current.timeAt(partialTick), partialTick);
        } else {
            pose = clampPoseToBlocks(pose);
        }

        cameraRoll = pose.roll();
        cameraFov = pose.fov();

        // freeTarget is a point one unit along the player's look direction. Yaw 0 and pitch 0 give
        // cameraPos plus (0, 0, 1), and pitch 90 gives (0, -1, 0), straight down. The starting
        // pose already carries the track's fov with roll 0, so lerpFov is what fades the FOV.
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        class_243 freeTarget = cameraPos.method_1031(
                -Math.sin(yawRad) * Math.cos(pitchRad),
                -Math.sin(pitchRad),
                Math.cos(yawRad) * Math.cos(pitchRad));
        // Blend from the player's own view toward the track pose.
        return new CameraPose(cameraPos, freeTarget, pose.fov(), 0).interpolate(pose, alpha);
    }

    /** Pulls the camera in front of any solid block along target→position so the lens stays outside the ground. */
    private static CameraPose clampPoseToBlocks(CameraPose pose) {
        class_310 minecraft = class_310.method_1551();
        // With no level loaded, the pose is used as given.
        if (minecraft.field_1687 == null) {
            return pose;
        }
        // The target is raised 0.6 before tracing, but the returned pose keeps the unraised
        // target.
        class_243 target = pose.target().method_1031(0, 0.6, 0);
        class_243 offset = pose.position().method_1020(target);
        double distance = offset.method_1033();
        // A camera sitting on the target has no direction to trace along, so it is left alone.
        if (distance < 0.001) {
            return pose;
        }
        // step is a unit vector toward the camera, and walked counts whole units. Each pass
        // therefore moves the start point one unit out. With distance 5 and the first two points
        // inside blocks, for example, the trace starts 2 units out. Reaching the camera distance
        // while still obstructed returns the pose unchanged.
        class_243 step = offset.method_1021(1 / distance);
        double walked = 0;
        // Walk the target out while it starts inside a block.
        while (isObstructed(minecraft.field_1687, target)) {
            if (walked >= distance) {
                return pose;
            }
            target = target.method_1019(step);
            walked += 1;
        }
        class_3965 hit = minecraft.field_1687.method_17742(new class_3959(target, pose.position(),
                class_3959.class_3960.field_23142, class_3959.class_242.field_1348, class_3726.method_16194()));
        // Only a hit of the tested type moves the camera; otherwise the track's position stands.
        if (hit.method_17783() != class_239.class_240.field_1332) {
            return pose;
        }
        // Leave a small margin in front of the hit surface.
        class_243 inward = pose.position().method_1020(target).method_1029();
        // inward points from the possibly walked-out start toward the camera. Subtracting 0.45 of
        // it places the camera 0.45 units before the hit, on the target's side.
        return new CameraPose(hit.method_17784().method_1020(inward.method_1021(0.45)), pose.target(), pose.fov(), pose.roll());
    }

    private static boolean isObstructed(class_1937 level, class_243 point) {
        // Points below the level's minimum height count as obstructed, so the walk also pushes a
        // target up out from under the world bottom. Otherwise the block state's shape at that
        // position decides.
        class_2338 blockPos = class_2338.method_49638(point);
        return blockPos.method_10264() < level.method_31607()
                || !level.method_8320(blockPos).method_26202(level, blockPos, class_3726.method_16194()).method_1110();
    }

    /** HUD overlays: scaled letterbox/nameplate, or only the skip label for skippable tracks. */
    public static void render(class_332 graphics, float partialTick) {
        if (current == null || blend <= 0.001F) {
            return;
        }
        // Drawing happens between GuiScale's push and pop, so the widths and heights below are in
        // its scaled units.
        GuiScale.pushScale(graphics);
        renderLetterbox(graphics, partialTick);
        GuiScale.popScale(graphics);
    }

    private static void renderLetterbox(class_332 graphics, float partialTick) {
        class_327 font = class_310.method_1551().field_1772;
        int width = GuiScale.scaledWidth(graphics);
        int height = GuiScale.scaledHeight(graphics);

        if (current.skippable) {
            // No bars, just a faint skip label.
            float spellAge = current.timeAt(partialTick);
            // The label fades in between spell ages 4 and 12, and only above blend 0.5. For
            // example, age 8 and blend 0.75 give 0.5 × 0.5 = 0.25, which is alpha 27 and passes
            // the cutoff of 4. Alpha peaks at 110 and is shifted into the top byte of a white ARGB
            // color.
            float visibility = class_3532.method_15363((spellAge - 4) / 8, 0, 1) * class_3532.method_15363(blend * 2 - 1, 0, 1);
            int alpha = (int) (visibility * 110);
            if (alpha > 4) {
                String label = "[" + SkillKeys.getShortLabel(SkillKeys.cutscenesKey) + "] skip";
                graphics.method_51433(font, label, width - 18 - font.method_1727(label), height - 38, alpha << 24 | 0xFFFFFF, false);
            }
            return;
        }

        // Each bar grows to 12% of the scaled height, eased by blend. At height 240 and full blend
        // each bar is 28 pixels.
        int bar = (int) (height * 0.12F * CinematicTrack.smoothStep(blend));
        graphics.method_25294(0, 0, width, bar, 0xFF000000);
        graphics.method_25294(0, height - bar, width, height, 0xFF000000);

        float spellAge = current.timeAt(partialTick);
        float nameplate = class_3532.method_15363((spellAge - 4) / 8, 0, 1) * class_3532.method_15363(blend * 2 - 1, 0, 1);
        // The text needs bars taller than 18 to fit. The nameplate uses the same age and blend
        // ramp as the skip label, but at full alpha.
        if (nameplate > 0.02F && bar > 18) {
            int alpha = (int) (nameplate * 255);
            String shipTag = current.title.toUpperCase();
            // Centers a 24-pixel text block in the bottom bar with at least 3 pixels of padding. A
            // 28-pixel bar gives max(3, 2) = 3, so y = height - 25.
            int y = height - bar + Math.max(3, (bar - 24) / 2);
            graphics.method_51433(font, shipTag, 18, y, alpha << 24 | 0xE8C66A, false);
            Matrix3x2fStack pose = graphics.method_51448();
            pose.pushMatrix();
            pose.translate(18, y + 11);
            pose.scale(1.6F, 1.6F);
            // The subtitle is drawn at 1.6× scale, 11 units below the title, in the accent color
            // with its alpha byte replaced by the fade.
            graphics.method_51433(font, current.subtitle, 0, 0, alpha << 24 | (current.accentColor & 0xFFFFFF), true);
            pose.popMatrix();
            String hint = "[" + SkillKeys.getShortLabel(SkillKeys.cutscenesKey) + "] skip";
            // The hint is drawn at 45% of the nameplate alpha, near the middle of the bottom bar.
            graphics.method_51433(font, hint, width - 18 - font.method_1727(hint), height - bar / 2 - 4, (int) (alpha * 0.45F) << 24 | 0xFFFFFF, false);
        }
    }

}
