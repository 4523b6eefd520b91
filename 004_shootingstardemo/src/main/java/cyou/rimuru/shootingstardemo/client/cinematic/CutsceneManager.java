package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3532;

/**
 * Spell cinematics: plays scripted camera tracks ({@link CameraTrack}) with cinematic bars and a
 * spell title, and stores the user's cutscene setting.
 */
public final class CutsceneManager {
    /**
     * A properties file in the loader's config directory, holding only the "cutscenes" key.
     */
    public static final Path configPath =
            FabricLoader.getInstance().getConfigDir().resolve("shooting_star_demo.properties");

    private static CameraTrack activeTrack;
    /** At most one queued cutscene — a higher-priority track may also preempt by replacing it */
    private static CameraTrack queuedTrack;

    private static boolean cutscenesEnabled = true;

    /** Extra gate set by code, combined with the user setting in {@link #isCinematicEnabled} */
    private static boolean allowed = true;
    /** When set, the HUD is hidden even without a playing cutscene */
    private static boolean forced;

    /** Transition factor: 0 → 1 → 0 while playing — drives bars fade-in/out and blends values */
    private static float progress;
    private static float shake;
    private static float zoom;

    private CutsceneManager() {}

    // ======================== settings ========================

    /** Loads saved settings — called once at client startup */
    public static void loadSettings() {
        // A missing file keeps the default of true, and a read error is logged and keeps the
        // current value. Any value other than "true" (ignoring case) reads as false.
        if (!Files.exists(configPath)) return;
        Properties properties = new Properties();
        try (InputStream stream = Files.newInputStream(configPath)) {
            properties.load(stream);
            cutscenesEnabled = Boolean.parseBoolean(properties.getProperty("cutscenes", "true"));
        } catch (IOException ex) {
            ShootingStarDemo.LOGGER.error("Could not read {}", configPath, ex);
        }
    }

    private static void saveSettings() {
        Properties properties = new Properties();
        properties.setProperty("cutscenes", Boolean.toString(cutscenesEnabled));
        // Rewrites the whole file. A write error is only logged, and the in-memory value stays
        // changed.
        try (OutputStream stream = Files.newOutputStream(configPath)) {
            properties.store(stream, "The Shooting Star (Demo)");
        } catch (IOException ex) {
            ShootingStarDemo.LOGGER.error("Could not write {}", configPath, ex);
        }
    }

    public static boolean getCutscenesEnabled() {
        return cutscenesEnabled;
    }

    /** Saves when the value changes */
    public static void setCutscenesEnabled(boolean value) {
        if (cutscenesEnabled != value) {
            cutscenesEnabled = value;
            saveSettings();
        }
    }

    /** True while the user setting and the code gate both allow cinematics */
    public static boolean isCinematicEnabled() {
        return cutscenesEnabled && allowed;
    }

    public static void setAllowed(boolean value) {
        allowed = value;
    }

    public static void setForced(boolean value) {
        forced = value;
    }

    // ======================== lifecycle ========================

    /** Drops everything in flight */
    public static void reset() {
        activeTrack = null;
        queuedTrack = null;
        progress = 0;
    }

    /**
     * Dropped entirely while the user setting is off. Nothing is queued for later.
     */
    public static void enqueue(CameraTrack track) {
        if (!cutscenesEnabled) return;
        // An active track that is already over counts as idle, so a new track replaces it
        // directly.
        boolean active = activeTrack != null && !activeTrack.isOver();
        // While a track plays, one that hasn't started yet waits in the queue
        if (active && !track.isStarted()) {
            // Among waiting tracks, the later arrival wins on equal or higher priority.
            if (queuedTrack == null || track.priority >= queuedTrack.priority) queuedTrack = track;
            return;
        }
        // A started, lower-priority arrival is dropped while a started higher-priority track
        // plays. An equal or higher arrival replaces the active track, which is discarded.
        if (active && activeTrack.priority > track.priority) {
            if (activeTrack.isStarted()) return;
            // Defer the not yet started active track instead of dropping it
            queuedTrack = activeTrack;
        }
        // Deferring the active track overwrites any previously queued track.
        activeTrack = track;
    }

    public static void tick() {
        // Queued tracks tick too, so their start delay counts down while waiting. The return keeps
        // a promoted track from ticking twice in one tick.
        if (queuedTrack != null) {
            queuedTrack.tick();
            // A started queued track takes over on equal or higher priority
            if (activeTrack == null || (queuedTrack.isStarted() && queuedTrack.priority >= activeTrack.priority)) {
                activeTrack = queuedTrack;
                queuedTrack = null;
                return;
            }
        }
        if (activeTrack != null) {
            activeTrack.tick();
            if (activeTrack.isOver()) {
                // The queued track, or null, takes over when the active one ends.
                activeTrack = queuedTrack;
                queuedTrack = null;
            }
        }
    }

    public static boolean isPlaying() {
        // progress is refreshed only in computeCameraPose (and zeroed by reset). It can lag one
        // frame behind track changes.
        return activeTrack != null && progress > 0.001f;
    }

    private static boolean isActiveFor(CameraAnchor anchor) {
        return activeTrack != null && activeTrack.origin == anchor && !activeTrack.holding;
    }

    /** Partial-cutscene blend factor for an anchor: 0 while idle or a different anchor plays */
    public static float getProgressFor(CameraAnchor anchor) {
        return isActiveFor(anchor) ? progress : 0f;
    }

    /** Partial-cutscene clock for an anchor (NaN while idle or a different anchor plays) */
    public static float getElapsedFor(CameraAnchor anchor, float partialTick) {
        return isActiveFor(anchor) ? activeTrack.elapsedAt(partialTick) : Float.NaN;
    }

    public static boolean isHudHidden() {
        // The HUD hides once the fade passes 0.35, before the bars reach full size.
        return forced || (activeTrack != null && progress > 0.35f);
    }

    /**
     * Cutscene key: winds down a started cutscene, otherwise toggles cutscenes.
     *
     * @return a status message, or null when a cutscene was wound down
     */
    public static String toggleCutscenes() {
        // Only a started, not yet held track winds down. Another press while holding toggles the
        // setting instead.
        if (activeTrack != null && activeTrack.isStarted() && !activeTrack.holding) {
            // Hold this frame and (quickly) wind it down instead of cutting to black
            activeTrack.holding = true;
            activeTrack.holdTick = activeTrack.ticks;
            return null;
        }
        cutscenesEnabled = !cutscenesEnabled;
        saveSettings();
        return cutscenesEnabled ? "Spell cutscenes: ON" : "Spell cutscenes: OFF";
    }

    public static float getShakeOffset() {
        return shake * progress;
    }

    public static float applyZoom(float fov) {
        // The track's zoom is blended in by progress. At progress 1 it replaces the field of view
        // entirely.
        if (activeTrack == null || progress <= 0.001f) return fov;
        return class_3532.method_16439(progress, fov, zoom);
    }

    /**
     * Computes the current cinematic camera pose.
     *
     * @return the pose to render this frame, or null if no cinematic is playing
     */
    public static CameraKeyframe computeCameraPose(net.minecraft.class_243 eye, float yaw, float pitch, float partialTick) {
        // This is where progress is written each frame. Overlay, zoom, shake and isPlaying all
        // read this value.
        if (activeTrack == null) {
            progress = 0;
            return null;
        }
        float fade = activeTrack.weightAt(partialTick);
        progress = fade;
        // Below this weight, no cinematic pose is returned, and the camera stays on the player's
        // own view.
        if (fade <= 0.001f) return null;

        CameraKeyframe pose = activeTrack.poseAt(partialTick);
        if (activeTrack.transition != null) {
            pose = activeTrack.transition.apply(activeTrack, pose,
                    activeTrack.elapsedAt(partialTick), partialTick);
        } else {
            // Keep the camera out of walls
            pose = clipCameraToWalls(pose);
        }
        // Shake and zoom are taken from the pose after clipping or the transition, for use by
        // getShakeOffset and applyZoom.
        shake = pose.shake();
        zoom = pose.zoom();

        // The player's own view, one block ahead along yaw/pitch, blended into the cinematic pose
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // A unit direction from yaw and pitch. At yaw 0 and pitch 0, the point is eye + (0, 0, 1).
        net.minecraft.class_243 anchored = eye.method_1031(
                -Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        CameraKeyframe anchoredPose = new CameraKeyframe(eye, anchored, pose.zoom(), 0f);
        // At fade 0 this is the player's view, and at fade 1 the cinematic pose.
        return anchoredPose.blend(pose, fade);
    }

    /**
     * Keeps a cinematic camera out of walls: starting just above the pose's position, steps
     * toward its target until out of blocks, then raycasts to the target and, on a block hit,
     * moves the target point just in front of the hit. Fully enclosed poses are kept as they are.
     */
    private static CameraKeyframe clipCameraToWalls(CameraKeyframe pose) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return pose;
        // The eye is tested 0.6 blocks above the pose position, not at the position itself.
        net.minecraft.class_243 eye = pose.position().method_1031(0, 0.6, 0);
        net.minecraft.class_243 toTarget = pose.target().method_1020(eye);
        double len = toTarget.method_1033();
        if (len < 0.001) return pose;
        net.minecraft.class_243 dir = toTarget.method_1021(1 / len);
        // March out of any enclosing block first
        double stepped = 0;
        while (isBlocked(mc.field_1687, eye)) {
            // Steps a whole block at a time toward the target. If it covers the full distance
            // while still blocked, the pose is kept as is.
            if (stepped >= len) return pose; // camera fully enclosed
            eye = eye.method_1019(dir);
            stepped += 1;
        }
        // Then stop at the first wall between the eye and the target
        net.minecraft.class_1297 viewer = mc.method_1560() != null ? mc.method_1560() : mc.field_1724;
        if (viewer == null) return pose;
        net.minecraft.class_3965 hit = mc.field_1687.method_17742(new net.minecraft.class_3959(
                eye, pose.target(), net.minecraft.class_3959.class_3960.field_23142,
                net.minecraft.class_3959.class_242.field_1348, viewer));
        if (hit.method_17783() != net.minecraft.class_239.class_240.field_1332) return pose;
        // The new target sits 0.45 blocks before the hit point, on the eye's side. The camera
        // position is the stepped eye.
        net.minecraft.class_243 pushBack = pose.target().method_1020(eye).method_1029();
        return new CameraKeyframe(eye, hit.method_17784().method_1020(pushBack.method_1021(0.45)),
                pose.zoom(), pose.shake());
    }

    /** True below the world or inside a block with a collision shape */
    private static boolean isBlocked(net.minecraft.class_1937 world, net.minecraft.class_243 point) {
        // Below the world's minimum height counts as blocked, as does any block whose collision
        // shape isn't empty.
        net.minecraft.class_2338 pos = net.minecraft.class_2338.method_49638(point);
        return pos.method_10264() < world.method_31607()
                || !world.method_8320(pos).method_26202(world, pos, net.minecraft.class_3726.method_16194())
                        .method_1110();
    }

    // ======================== rendering ========================

    /** Renders the cinematic bars, the spell title and the skip prompt */
    public static void renderOverlay(net.minecraft.class_332 context, float tickDelta) {
        if (activeTrack == null || progress <= 0.001f) return;
        cyou.rimuru.shootingstardemo.client.fx.ScreenScale.begin(context);
        renderCinematicBars(context, tickDelta);
        cyou.rimuru.shootingstardemo.client.fx.ScreenScale.end(context);
    }

    private static void renderCinematicBars(net.minecraft.class_332 context, float tickDelta) {
        net.minecraft.class_327 font = net.minecraft.class_310.method_1551().field_1772;
        int w = cyou.rimuru.shootingstardemo.client.fx.ScreenScale.scaledWidth(context);
        int h = cyou.rimuru.shootingstardemo.client.fx.ScreenScale.scaledHeight(context);

        if (activeTrack.skippable) {
            // Skippable tracks draw no bars, only the skip prompt
            float text = class_3532.method_15363((activeTrack.elapsedAt(tickDelta) - 4f) / 8f, 0f, 1f)
                    * class_3532.method_15363(progress * 2f - 1f, 0f, 1f);
            // The prompt peaks at alpha 110 of 255, and very faint values aren't drawn.
            int alpha = (int) (text * 110);
            if (alpha > 4) {
                String cutscenesKey = cyou.rimuru.shootingstardemo.client.magic.SkillKeyBindings
                        .abbreviateKeyName(cyou.rimuru.shootingstardemo.client.magic.SkillKeyBindings.cutscenesKey);
                String prompt = "[" + cutscenesKey + "] skip";
                context.method_51433(font, prompt,
                        w - 18 - font.method_1727(prompt), h - 38, (alpha << 24) | 0xFFFFFF, false);
            }
            return;
        }

        // Bars scale with the fade envelope
        int barSize = (int) (h * 0.12f * CameraTrack.smoothstep(progress));
        context.method_25294(0, 0, w, barSize, 0xFF000000);
        context.method_25294(0, h - barSize, w, h, 0xFF000000);

        // Spell title/subtitle fade in once the bars are well open
        float textFade = class_3532.method_15363((activeTrack.elapsedAt(tickDelta) - 4f) / 8f, 0f, 1f)
                * class_3532.method_15363(progress * 2f - 1f, 0f, 1f);
        // Text waits until the bars exceed 18 pixels, so the title fits inside the bottom bar.
        if (textFade > 0.02f && barSize > 18) {
            int alpha = (int) (textFade * 255);
            String title = activeTrack.title.toUpperCase();
            // Vertically centers the title in the bottom bar, with at least a 3-pixel margin. For
            // example, h = 240 and barSize = 28 give 215.
            int titleY = h - barSize + Math.max(3, (barSize - 24) / 2);
            context.method_51433(font, title, 18, titleY, (alpha << 24) | 0xE8C66A, false);

            net.minecraft.class_4587 matrices = context.method_51448();
            matrices.method_22903();
            matrices.method_46416(18, titleY + 11, 0);
            matrices.method_22905(1.6f, 1.6f, 1f);
            // The subtitle is drawn 1.6 times larger and shadowed, below the title in the track
            // color, with the alpha replaced.
            context.method_51433(font, activeTrack.subtitle, 0, 0, (alpha << 24) | (activeTrack.color & 0xFFFFFF), true);
            matrices.method_22909();

            String cutscenesKey = cyou.rimuru.shootingstardemo.client.magic.SkillKeyBindings
                    .abbreviateKeyName(cyou.rimuru.shootingstardemo.client.magic.SkillKeyBindings.cutscenesKey);
            String shortcut = "[" + cutscenesKey + "] skip";
            // The skip hint uses 45% of the title alpha.
            context.method_51433(font, shortcut,
                    w - 18 - font.method_1727(shortcut), h - barSize / 2 - 4,
                    ((int) (alpha * 0.45f)) << 24 | 0xFFFFFF, false);
        }
    }
}
