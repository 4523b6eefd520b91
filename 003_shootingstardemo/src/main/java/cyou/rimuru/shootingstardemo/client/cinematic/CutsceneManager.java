/*
 * Static controller for spell cutscenes, holding at most one active and one pending cutscene.
 * update() advances both each tick and promotes or replaces them. computeCamera() runs each frame:
 * it samples the active cutscene's alpha and pose and caches blend, roll and FOV for getRoll,
 * applyFov and render. It returns a pose blended from the player's own view direction. The
 * player's on/off choice is stored as one boolean in a properties file in the Fabric config
 * directory; allowed and forced live only in memory.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.fx.GuiScale;
import cyou.rimuru.shootingstardemo.client.magic.SkillKeyBindings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix3x2fStack;

public final class CutsceneManager {

    public static final Path CONFIG_PATH =
            FabricLoader.getInstance().getConfigDir().resolve("shooting_star_demo.properties");

    /**
     * The cutscene driving the camera and overlay, or null.
     */
    private static Cutscene active;
    /**
     * A single waiting slot: a newer pending cutscene either replaces it or is dropped, depending
     * on priority.
     */
    private static Cutscene pending;
    private static boolean cutscenesEnabled = true;
    /**
     * Read only by isPlayable, alongside the player's setting.
     */
    private static boolean allowed = true;
    private static boolean forced;

    /**
     * Alpha computed by the last computeCamera call; rendering, FOV and roll all scale by it.
     */
    private static float blend;
    /**
     * Roll and FOV of the last resolved pose, applied only in proportion to blend.
     */
    private static float roll;
    private static float fov;

    private CutsceneManager() {
    }

    /**
     * A missing file keeps the default of true. Boolean.parseBoolean turns any value other than
     * "true" (ignoring case) into false, and a read error keeps the previous value.
     */
    public static void load() {
        if (!Files.exists(CONFIG_PATH)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
            properties.load(in);
            cutscenesEnabled = Boolean.parseBoolean(properties.getProperty("cutscenes", "true"));
        } catch (IOException ex) {
            ShootingStarDemo.LOGGER.error("Could not read {}", CONFIG_PATH, ex);
        }
    }

    /**
     * Rewrites the whole file with the single key. A write failure is only logged, and the
     * in-memory value stays changed.
     */
    private static void save() {
        Properties properties = new Properties();
        properties.setProperty("cutscenes", Boolean.toString(cutscenesEnabled));
        try (OutputStream out = Files.newOutputStream(CONFIG_PATH)) {
            properties.store(out, "The Shooting Star (Demo)");
        } catch (IOException ex) {
            ShootingStarDemo.LOGGER.error("Could not write {}", CONFIG_PATH, ex);
        }
    }

    public static boolean isCutscenesEnabled() {
        return cutscenesEnabled;
    }

    /**
     * Writes to disk only when the value actually changes.
     */
    public static void setCutscenesEnabled(boolean enabled) {
        if (cutscenesEnabled != enabled) {
            cutscenesEnabled = enabled;
            save();
        }
    }

    public static boolean isPlayable() {
        return cutscenesEnabled && allowed;
    }

    /**
     * Gates cutscenes from outside.
     */
    public static void setAllowed(boolean value) {
        allowed = value;
    }

    /**
     * Makes the screen count as dark although no cutscene is rendering.
     */
    public static void setForced(boolean value) {
        forced = value;
    }

    /**
     * The player's opt-out toggle. While a cutscene is playing the toggle skips it instead
     * and returns null; otherwise returns a status message.
     */
    public static String toggleCutscenes() {
        // A skip is requested only once the active cutscene has started and is not already being
        // skipped, so pressing again mid-skip flips the setting instead.
        if (active != null && active.hasStarted() && !active.skipRequested) {
            active.skipRequested = true;
            // Recording the tick starts both the 8-tick skip fade in getAlpha and the 15-tick
            // finish check.
            active.skipTick = active.ticks;
            return null;
        }
        cutscenesEnabled = !cutscenesEnabled;
        save();
        return cutscenesEnabled ? "Spell cutscenes: ON" : "Spell cutscenes: OFF";
    }

    /** Starts a cutscene, or queues it while another one is running. */
    public static void play(Cutscene cutscene) {
        // While disabled, the cutscene is dropped, not queued.
        if (!cutscenesEnabled) {
            return;
        }
        // An active cutscene that is finished but not yet cleared by update counts as idle.
        boolean busy = active != null && !active.isFinished();
        // A newcomer still inside its delay waits in pending and replaces the current pending one
        // only at equal or higher priority; otherwise it is discarded.
        if (busy && !cutscene.hasStarted()) {
            // A delayed intro waits as pending rather than preempting the cutscene playing now.
            if (pending == null || cutscene.priority >= pending.priority) {
                pending = cutscene;
            }
            return;
        }
        // A lower-priority newcomer is dropped if the active one is already on screen; otherwise
        // the active one moves to pending, overwriting whatever was there. An equal or
        // higher-priority newcomer simply replaces the active one.
        if (busy && active.priority > cutscene.priority) {
            if (active.hasStarted()) {
                return; // already on screen: let it finish
            }
            pending = active;
        }
        active = cutscene;
    }

    public static void reset() {
        // Roll and FOV are left as they are, which is harmless because they only take effect
        // through a non-zero blend.
        active = null;
        pending = null;
        blend = 0.0f;
    }

    public static void update() {
        // Pending cutscenes advance every tick while waiting, so their delay counts down even
        // behind a running one.
        if (pending != null) {
            pending.advance();
            // Promotion discards the current active cutscene, and the return skips advancing the
            // newly promoted one this tick.
            if (active == null || (pending.hasStarted() && pending.priority >= active.priority)) {
                active = pending;
                pending = null;
                return;
            }
        }
        if (active != null) {
            active.advance();
            if (active.isFinished()) {
                // A finished cutscene hands over to pending, which may be null.
                active = pending;
                pending = null;
            }
        }
    }

    public static boolean isRendering() {
        return active != null && blend > 0.001f;
    }

    /** True while a cutscene covers the screen, or while the screen is forced dark. */
    public static boolean isScreenDark() {
        // A higher threshold than isRendering, so the screen counts as dark only once the cutscene
        // is about a third faded in.
        return forced || (active != null && blend > 0.35f);
    }

    public static float getRoll() {
        return roll * blend;
    }

    /** True when the running cutscene is focused on the given view and is not being skipped. */
    private static boolean isPlayingFor(CinematicView view) {
        // Compares by identity, and a skipped cutscene immediately reports 0 blend and NaN
        // progress to callers.
        return active != null && active.subject == view && !active.skipRequested;
    }

    /** Blend factor (0..1) of the running cutscene for the given view, usable before rendering. */
    public static float blendFor(CinematicView view) {
        return isPlayingFor(view) ? blend : 0.0f;
    }

    /** Timeline position of the running cutscene for the given view, or NaN when not playing. */
    public static float progressFor(CinematicView view, float partialTicks) {
        return isPlayingFor(view) ? active.progressAt(partialTicks) : Float.NaN;
    }

    public static float applyFov(float baseFov) {
        if (active == null || blend <= 0.001f) {
            return baseFov;
        }
        // Example: blend 0.5, base 70 and cutscene FOV 60 give 65.
        return Mth.lerp(blend, baseFov, fov);
    }

    /**
     * Computes this frame's camera while a cutscene is active, or {@code null} to leave
     * the camera alone.
     */
    public static CameraPose computeCamera(Vec3 anchorPosition, float yaw, float pitch, float partialTicks) {
        if (active == null) {
            // Clearing blend here makes isRendering, applyFov and render stop as soon as no
            // cutscene is active.
            blend = 0.0f;
            return null;
        }
        float value = active.getAlpha(partialTicks);
        // Blend is stored even when no pose is returned, so the overlay and FOV follow the same
        // alpha.
        blend = value;
        if (value <= 0.001f) {
            return null;
        }

        CameraPose resolved = active.poseAt(partialTicks);

        // Dynamic modifier layered over the base pose, or a generic occlusion guard.
        if (active.modifier != null) {
            // A modifier fully replaces the block-avoidance step; the two are never applied
            // together.
            float progress = active.progressAt(partialTicks);
            resolved = active.modifier.apply(active, resolved, progress, partialTicks);
        } else {
            resolved = avoidBlocks(resolved);
        }

        roll = resolved.getRoll();
        fov = resolved.getFov();

        // Builds a look point one block ahead using the same yaw and pitch convention as
        // CameraPose: yaw 0 and pitch 0 look along +z, and pitch 90 looks straight down.
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        Vec3 vanilla = anchorPosition.add(
                -Math.sin(yawRad) * Math.cos(pitchRad),
                -Math.sin(pitchRad),
                Math.cos(yawRad) * Math.cos(pitchRad));

        // The player's pose takes the cutscene FOV and zero roll, so blending moves position and
        // aim while FOV is handled separately by applyFov.
        CameraPose vanillaPose = new CameraPose(anchorPosition, vanilla, resolved.getFov(), 0.0f);
        return vanillaPose.lerp(resolved, value);
    }

    /** Clamps the camera out of walls by pulling it toward the focus point. */
    private static CameraPose avoidBlocks(CameraPose pose) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return pose;
        }
        // The trace starts 0.6 blocks above the target point and runs toward the camera.
        Vec3 headPose = pose.getTarget().add(0.0, 0.6, 0.0);
        Vec3 toCamera = pose.getPosition().subtract(headPose);
        double distance = toCamera.length();
        if (distance < 0.001) {
            return pose;
        }
        Vec3 direction = toCamera.scale(1.0 / distance);

        // Never start the trace inside a block, or it finds a hit at distance zero.
        double startOffset = 0.0;
        // The start steps one block at a time toward the camera until it leaves solid shapes, and
        // the original pose is kept if the steps pass the camera's distance.
        while (isInsideBlock(minecraft.level, headPose)) {
            if (startOffset >= distance) {
                return pose;
            }
            headPose = headPose.add(direction);
            startOffset += 1.0;
        }

        // Only visual block shapes stop the trace; fluids are ignored.
        BlockHitResult hit = minecraft.level.clip(new ClipContext(
                headPose,
                pose.getPosition(),
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return pose;
        }
        // The camera is placed 0.45 blocks in front of the hit point, back toward the trace start.
        Vec3 pullBack = pose.getPosition().subtract(headPose).normalize();
        return new CameraPose(hit.getLocation().subtract(pullBack.scale(0.45)),
                pose.getTarget(), pose.getFov(), pose.getRoll());
    }

    private static boolean isInsideBlock(Level level, Vec3 point) {
        BlockPos pos = BlockPos.containing(point);
        // Points below the world's minimum height count as inside a block.
        return pos.getY() < level.getMinY()
                || !level.getBlockState(pos).getVisualShape(level, pos, CollisionContext.empty()).isEmpty();
    }

    public static void render(GuiGraphicsExtractor graphics, float partialTicks) {
        if (active == null || blend <= 0.001f) {
            return;
        }
        // The push and pop around the overlay must stay paired.
        GuiScale.pushScale(graphics);
        renderOverlay(graphics, partialTicks);
        GuiScale.popScale(graphics);
    }

    private static void renderOverlay(GuiGraphicsExtractor graphics, float partialTicks) {
        Font font = Minecraft.getInstance().font;
        int width = GuiScale.scaledWidth(graphics);
        int height = GuiScale.scaledHeight(graphics);

        if (active.skippable) {
            // No letterbox: just a small hint in the corner.
            int alpha = (int) (Mth.clamp((active.progressAt(partialTicks) - 4.0f) / 8.0f, 0.0f, 1.0f)
                    * Mth.clamp(blend * 2.0f - 1.0f, 0.0f, 1.0f)
                    * 110.0f);
            if (alpha > 4) {
                String hint = "[" + SkillKeyBindings.abbreviateKey(SkillKeyBindings.cutscenesKey) + "] skip";
                // The alpha sits in the top byte of an ARGB colour over white.
                graphics.text(font, hint, width - 18 - font.width(hint), height - 38,
                        (alpha << 24) | 0xFFFFFF, false);
            }
            return;
        }

        // Letterbox bars.
        int bar = (int) (height * 0.12f * Cutscene.smoothstep(blend));
        graphics.fill(0, 0, width, bar, 0xFF000000);
        graphics.fill(0, height - bar, width, height, 0xFF000000);

        float textAlpha = Mth.clamp((active.progressAt(partialTicks) - 4.0f) / 8.0f, 0.0f, 1.0f)
                * Mth.clamp(blend * 2.0f - 1.0f, 0.0f, 1.0f);
        // Text needs a bar taller than 18 pixels, so a screen 150 pixels high (bar 18) shows bars
        // only.
        if (textAlpha <= 0.02f || bar <= 18) {
            return;
        }
        int alpha = (int) (textAlpha * 255.0f);

        String title = active.title.toUpperCase();
        // Title placement inside the bottom bar: a bar of 28 gives max(3, 2) = 3 pixels below the
        // bar's top edge.
        int titleY = height - bar + Math.max(3, (bar - 24) / 2);
        graphics.text(font, title, 18, titleY, (alpha << 24) | 0xE8C66A, false);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The subtitle is drawn 11 pixels below the title at 1.6x scale with a shadow, using only
        // the cutscene colour's low 24 bits.
        pose.translate(18, titleY + 11);
        pose.scale(1.6f, 1.6f);
        graphics.text(font, active.subtitle, 0, 0, (alpha << 24) | (active.color & 0xFFFFFF), true);
        pose.popMatrix();

        String skipHint = "[" + SkillKeyBindings.abbreviateKey(SkillKeyBindings.cutscenesKey) + "] skip";
        // The skip hint uses 45 percent of the text alpha and sits roughly centred in the bottom
        // bar.
        graphics.text(font, skipHint, width - 18 - font.width(skipHint), height - bar / 2 - 4,
                ((int) (alpha * 0.45f) << 24) | 0xFFFFFF, false);
    }
}
