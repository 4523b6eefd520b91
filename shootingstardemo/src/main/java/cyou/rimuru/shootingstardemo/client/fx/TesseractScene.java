/*
 * Runs a client-side timed spell effect that splits the ground around a destination into an 8×8
 * grid of cells, lifts a terrain slice and platform cubes out of each cell at that cell's own
 * tick, and ends in a burst at the top center. onTick drives the timeline: it samples terrain
 * heights, plans every cell's segment once at tick 461, then carves each cell at its tick from
 * TesseractCarver.buildTurnMap while spawning particles, glows and sounds. collectRenderables,
 * applyRenderState and the overlay methods read the same tick and the shared cell arrays to build
 * shader passes and screen effects. Sounds are kept in ownedSounds and activeSounds so that onEnd
 * can stop them all.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import cyou.rimuru.shootingstardemo.client.cinematic.PoseSource;
import cyou.rimuru.shootingstardemo.client.cinematic.CameraHelper;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.cinematic.Cinematics;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.FlashState;
import cyou.rimuru.shootingstardemo.client.render.TextureLoader;
import cyou.rimuru.shootingstardemo.client.render.UniformSetter;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import cyou.rimuru.shootingstardemo.star.TesseractCarver;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_1113;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_638;

public final class TesseractScene extends TimedEffect {
    /**
     * Grows in computeCell by the number of platform boxes each carved cell produced, so it counts
     * boxes placed so far, not cells.
     */
    public int getPointCount() {
        return this.pointCount;
    }

    static final int TICK_STEP_A = 7;
    static final int TICK_STEP_B = 9;
    static final int TICK_SHEAR = 29;
    /**
     * Shear particles spawn from this tick until TICK_FALL_END, and the crack cue plays on it.
     */
    static final int TICK_SHEAR_END = 438;
    /**
     * Tick 462 is the severing moment; TICK_FALL_END - 1 is also the one tick when all cell
     * segments are planned, after a final height scan.
     */
    static final int TICK_FALL_END = 462;
    /**
     * Marks the final burst at the top center; many render curves below fade or start relative to
     * tick 562.
     */
    static final int TICK_FINAL_SHEAR = 562;
    static final int TICK_FOLD = 592;
    static final int TICK_SPREAD = 8;
    static final int TICK_ASCENT = 290;
    static final int TICK_BURST = 398;
    static final int TICK_RISE = 426;
    static final int CELL_SPAN_STEP = 8;
    /**
     * Index sequences handed to applyIndexedRing, one index per PULSE_SPACING step; A plays at the
     * ascent, B at the sever, C for the four lift pulses and D at the finale.
     */
    private static final int[] PULSE_INDICES_A = { 33, 35 };
    /**
     * One ring step lasts 1/12 of a second of effect time, so a sequence of n indices lasts n/12
     * seconds, for example 10 steps of D last about 0.83 s.
     */
    private static final float PULSE_SPACING = 0.083333336f;
    private static final int[] PULSE_INDICES_B = { 30, 35, 34, 30, 27, 32 };
    private static final int[] PULSE_INDICES_C = { 33, 27, 35, 31 };
    private static final int[] PULSE_INDICES_D = { 35, 33, 27, 34, 30, 29, 32, 31, 28, 35 };
    // Ticks at which the cinematic cue sounds start, paired with SOUND_EVENTS
    private static final int[] CHECKPOINT_TICKS = { 4, 52, 210, 285, 421, 554 };
    /**
     * Tick at which activeSounds fade out; also the cutoff for wrap sounds and the start tick
     * stamped on the top-center box in forEachBox (plus 15).
     */
    static final int FINAL_TICK = 547;
    private static final int CUBE_SOUND_LEAD = 5;
    private static final class_3414[] SOUND_EVENTS = { ModSounds.TESS_SCORE_1, ModSounds.TESS_SCORE_2,
            ModSounds.TESS_SCORE_3, ModSounds.TESS_SCORE_4, ModSounds.TESS_SCORE_5, ModSounds.TESS_SCORE_6 };
    private static final int SCENE = 3;
    private static final int SCENE_MIX = 4;
    /**
     * Seven color values indexed 0 to 6; callers compute indices with modulo 7 or clamp them into
     * that range.
     */
    static final int[] PALETTE = { 16720428, 16744464, 16769566, 2681940, 1869055, 5517567, 12205311 };
    /**
     * Effect strength derived from the packet scale after the power range clamp; it feeds size,
     * rise, shear reach and render scaling.
     */
    final double scale;
    /**
     * Side length of the square footprint in blocks; the footprint runs from originX/originZ to
     * origin plus size.
     */
    final int size;
    /**
     * Side of one grid cell, size / 8 with integer division, so when size is not a multiple of 8
     * the eight cells cover slightly less than size.
     */
    final int cellSize;
    final int heightOffset;
    private final PoseSource cinematic;
    public final boolean viewerIsOwner;
    private final List<class_1113> ownedSounds;
    private FadingSoundInstance currentSound;
    /**
     * Set by selectTopCells; only flagged cells play a cube sound 5 ticks before they carve.
     */
    private final boolean[] cellTriggered;
    /**
     * Starts at -100 so the first wrap sound is never throttled by the 4-tick gap check in
     * spawnCellTrails.
     */
    private int lastShakeTick;
    private final List<FadingSoundInstance> activeSounds;
    private BeamLoopSound sceneSound;
    private boolean finished;
    private final int originX;
    private final int originZ;
    private final int baseY;
    private final int floorY;
    private final int minY;
    /**
     * Per-cell bottom computed once in the constructor; cell particles and getEdgeDepth read it.
     */
    private final int[] cellFloor;
    /**
     * Per-cell carve tick; every per-cell schedule in onTick, forEachBox, the overlay counter and
     * the render uniforms keys off these values.
     */
    private final int[] cellTicks;
    /**
     * Highest sampled surface plus one per cell, floored at floorY; starts at baseY until
     * updateCellTops finds a surface.
     */
    private final int[] cellTop;
    /**
     * True once updateCellTops has found at least one valid sample for the cell; unready cells get
     * no segment.
     */
    private final boolean[] cellReady;
    /**
     * Filled by computeCell at a cell's tick as {bottom y, height, width}; null means the cell has
     * not carved or had no room.
     */
    private final float[][] cellSlices;
    /**
     * Planned segment per cell as {bottom y, height, width, height used for planning}, set at tick
     * 461 and read before a cell carves.
     */
    private final int[][] cellSegments;
    private boolean segmentsReady;
    private final CameraHelper cameraHelper;
    /**
     * Platform boxes per carved cell; stays null when planPlatforms returned an empty list.
     */
    private final List<int[]>[] cellBoxes;
    int pointCount;
    /**
     * Maps a packed block column to the lowest platform-box bottom placed over it, so later height
     * scans look under lifted boxes.
     */
    private final Long2IntOpenHashMap heightMap;
    /**
     * Highest y the effect reaches; the top center and the vertical clamp in clampToBounds both
     * use it.
     */
    private int skyTop;
    /**
     * Latches true the first tick the cinematic is revealed, so onTick can tell "ended" from
     * "never started".
     */
    private boolean cinematicSeen;

    /**
     * Builds every derived dimension from the packet; all arrays have 64 slots, one per cell,
     * indexed as z * 8 + x.
     */
    TesseractScene(final SpellEffectPacket packet) {
        super(packet);
        this.ownedSounds = new ArrayList<class_1113>();
        this.cellTriggered = new boolean[64];
        this.lastShakeTick = -100;
        this.activeSounds = new ArrayList<FadingSoundInstance>();
        this.cellFloor = new int[64];
        this.cellTicks = TesseractCarver.buildTurnMap();
        this.cellTop = new int[64];
        this.cellReady = new boolean[64];
        this.cellSlices = new float[64][];
        this.cellSegments = new int[64][];
        this.cellBoxes = (List<int[]>[]) new List[64];
        this.heightMap = new Long2IntOpenHashMap();
        final class_310 client = class_310.method_1551();
        // The packet scale is clamped to the tesseract power range before being turned into
        // strength, so out-of-range packets cannot size the grid outside that range.
        this.scale = TesseractCarver.strengthFromScale(ShootingStarModel.TESSERACT.getPowerRange().clamp(packet.getScale()));
        this.size = TesseractCarver.spanFor(this.scale);
        this.cellSize = this.size / 8;
        this.heightOffset = TesseractCarver.minRiseFor(this.scale);
        this.cinematic = super.getCamera();
        // The local player is the owner only when its id matches the packet's source id; with no
        // player it is never the owner.
        this.viewerIsOwner = (client.field_1724 != null && client.field_1724.method_5628() == packet.getSourceId());
        // Origins are derived per axis from the destination and the span, so the grid is placed
        // around the target on x and z.
        this.originX = TesseractCarver.originFor(this.worldDestination.field_1352, this.size);
        this.originZ = TesseractCarver.originFor(this.worldDestination.field_1350, this.size);
        this.baseY = class_3532.method_15357(this.worldDestination.field_1351);
        // Without a loaded world the vertical limits fall back to -64 and 319.
        this.minY = ((client.field_1687 != null) ? client.field_1687.method_31607() : -64);
        final int maxY = (client.field_1687 != null) ? (client.field_1687.method_31600() - 1) : 319;
        this.floorY = TesseractCarver.floorFor(this.baseY, this.scale, this.minY);
        // Keeps the top 150 blocks above the raised floor but 30 below the world top; for example
        // floorY 40 and heightOffset 20 give 210, well under a cap of 289.
        this.skyTop = Math.min(this.floorY + this.heightOffset + 150, maxY - 30);
        // Cell tops start at the destination height so getCellCenter has a value before the first
        // terrain scan.
        Arrays.fill(this.cellTop, this.baseY);
        // Columns never covered by a box return Integer.MAX_VALUE, which no sampled surface
        // reaches, so updateCellTops uses the plain surface there.
        this.heightMap.defaultReturnValue(Integer.MAX_VALUE);
        // Cell index maps to column index % 8 and row index / 8, for example cell 19 is column 3,
        // row 2.
        for (int index = 0; index < this.cellFloor.length; ++index) {
            this.cellFloor[index] = TesseractCarver.cellFloorFor(this.floorY, index % 8, index / 8, this.scale, this.minY);
        }
        this.cameraHelper = new CameraHelper(this);
    }

    /**
     * Creates and registers the effect, then chooses the presentation: an owner with cinematics
     * enabled gets a camera track, any other viewer gets the HUD marker, and an owner with
     * cinematics off gets neither.
     */
    public static void start(final ShootingStarModel weapon, final SpellEffectPacket packet) {
        final TesseractScene effect = new TesseractScene(packet);
        // Sounds with the tess_ prefix are stretched to the effect's playback speed before any of
        // them are started.
        SoundStretcher.stretchSounds("tess_", effect.speed);
        EffectManager.addEffect(effect);
        if (effect.viewerIsOwner && CinematicController.shouldPlay()) {
            CinematicController.startTrack(Cinematics.buildCinematic(effect.getCamera(), effect).setSpeed(effect.speed));
        } else if (!effect.viewerIsOwner) {
            ShootingStarHud.spawn(weapon, false, effect.getTarget());
        }
    }

    @Override
    protected int getLifetime() {
        // The effect lasts 1262 ticks, matching the upper bound checked in addWorldRenderer.
        return 1262;
    }

    @Override
    public double getMaxDistance() {
        // Large footprints extend the range: a size of 2500 gives 3500, while anything up to 2000
        // stays at 3000.
        return Math.max(3000.0, this.size + 1000.0);
    }

    public double getScale() {
        return this.scale;
    }

    @Override
    public PoseSource getCamera() {
        return this.cinematic;
    }

    boolean isRevealed() {
        // Counts as revealed only once the caster fade passes the halfway point, so brief fades in
        // or out are treated as hidden.
        return CinematicController.getCasterFade(this.cinematic) > 0.5f;
    }

    float cinematicProgress(final float tickDelta) {
        return CinematicController.getCasterProgress(this.cinematic, tickDelta);
    }

    public class_243 getCenter() {
        // Ground-level center of the whole footprint at the destination height, used as the anchor
        // for glows, rings and the sky pass.
        return new class_243(this.originX + this.size * 0.5, this.baseY, this.originZ + this.size * 0.5);
    }

    public class_243 getTopCenter() {
        // The extra 0.5 on every axis centers the point inside a block.
        return new class_243(this.originX + this.size * 0.5 + 0.5, this.skyTop + 0.5, this.originZ + this.size * 0.5 + 0.5);
    }

    /**
     * Horizontal center is the middle of the cell's square; for cellSize 16 and cell 9 that is
     * originX + 24 and originZ + 24.
     */
    public class_243 getCellCenter(final int cell) {
        final double cx = this.originX + cell % 8 * this.cellSize + this.cellSize * 0.5;
        final double cz = this.originZ + cell / 8 * this.cellSize + this.cellSize * 0.5;
        final float[] slice = this.cellSlices[cell];
        // Once the cell has carved the height is the slice midpoint, bottom plus half its height;
        // before that it is the sampled top.
        return (slice == null) ? new class_243(cx, this.cellTop[cell], cz) : new class_243(cx, slice[0] + slice[1] * 0.5, cz);
    }

    public int getFloorY() {
        return this.floorY;
    }

    public int getCellFloor(final int cell) {
        return this.cellFloor[cell];
    }

    public int getCellFloorAt(final double x, final double z) {
        final int cellX = class_3532.method_15357((x - this.originX) / this.cellSize);
        final int cellZ = class_3532.method_15357((z - this.originZ) / this.cellSize);
        // Coordinates outside the 8×8 grid fall back to the shared floorY instead of failing.
        return (cellX >= 0 && cellZ >= 0 && cellX < 8 && cellZ < 8) ? this.cellFloor[cellIndex(cellX, cellZ)] : this.floorY;
    }

    /**
     * Depth from the destination height down to a floor in row 3, read from column 3 - cell; cell
     * 0 reads index 27 and cell 3 reads index 24.
     */
    public int getEdgeDepth(final int cell) {
        return this.baseY - this.cellFloor[cellIndex(3 - cell, 3)];
    }

    /**
     * Row-major index, z * 8 + x, the inverse of the % 8 and / 8 splits used throughout.
     */
    public static int cellIndex(final int cellX, final int cellZ) {
        return cellZ * 8 + cellX;
    }

    /**
     * A global sound plays at the origin with the trailing flag set and volume capped at 1, and is
     * tracked in ownedSounds so stopSounds can cut it; a positioned sound plays at the given point
     * with volume multiplied by 16 and is not tracked.
     */
    private class_1113 playSound(final class_3414 sound, final class_243 position, final float volume, final float pitch, final boolean global) {
        BeamSound instance;
        if (global) {
            instance = new BeamSound(this.speed, sound.comp_3319(), class_3419.field_15248, Math.min(1.0f, volume), pitch, class_1113.method_43221(), false, 0, class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
            this.ownedSounds.add(instance);
        } else {
            instance = new BeamSound(this.speed, sound.comp_3319(), class_3419.field_15248, volume * 16.0f, pitch, class_1113.method_43221(), false, 0, class_1113.class_1114.field_5476, position.field_1352, position.field_1351, position.field_1350, false);
        }
        class_310.method_1551().method_1483().method_4873(instance);
        return instance;
    }

    private void playLoopSound(final class_3414 sound) {
        // hadCurrent is true only when a previous loop exists and passes both checks on it; then
        // the new loop gets 3 as its fade argument, otherwise it starts with 0.
        final boolean hadCurrent = this.currentSound != null && !this.currentSound.method_4793() && class_310.method_1551().method_1483().method_4877(this.currentSound);
        final FadingSoundInstance loop = new FadingSoundInstance(this.speed, sound.comp_3319(), 1.0f, hadCurrent ? 3 : 0, class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
        // The old loop fades over 3 ticks while the new one starts, so consecutive score cues
        // overlap rather than cut.
        if (this.currentSound != null) {
            this.currentSound.fadeOut(3);
        }
        // The loop is kept in ownedSounds so stopSounds and onEnd can still reach it after
        // currentSound moves on.
        this.ownedSounds.add(loop);
        class_310.method_1551().method_1483().method_4873(loop);
        this.currentSound = loop;
    }

    /**
     * Every tracked sound goes into activeSounds so it fades at FINAL_TICK; only the global
     * variant also joins ownedSounds and is cut when the cinematic ends.
     */
    private void playTrackedSound(final class_3414 sound, final class_243 position, final float volume, final float pitch, final boolean global) {
        final FadingSoundInstance instance = global
                ? new FadingSoundInstance(this.speed, sound.comp_3319(), Math.min(1.0f, volume), pitch, 0, class_1113.class_1114.field_5478, position.field_1352, position.field_1351, position.field_1350, false)
                : new FadingSoundInstance(this.speed, sound.comp_3319(), volume * 16.0f, pitch, 0, class_1113.class_1114.field_5476, position.field_1352, position.field_1351, position.field_1350, false);
        if (global) {
            this.ownedSounds.add(instance);
        }
        this.activeSounds.add(instance);
        class_310.method_1551().method_1483().method_4873(instance);
    }

    /**
     * Plays the lurch cue either globally at the origin or at the position with the same volume
     * rules as playSound; it joins activeSounds only, so stopSounds does not cut it.
     */
    private void playEffectSound(final class_243 position, final float volume, final float pitch, final boolean global) {
        final FadingSoundInstance instance = global
                ? new FadingSoundInstance(this.speed, ModSounds.TESS_LURCH.comp_3319(), Math.min(1.0f, volume), pitch, 0, class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true)
                : new FadingSoundInstance(this.speed, ModSounds.TESS_LURCH.comp_3319(), volume * 16.0f, pitch, 0, class_1113.class_1114.field_5476, position.field_1352, position.field_1351, position.field_1350, false);
        this.activeSounds.add(instance);
        class_310.method_1551().method_1483().method_4873(instance);
    }

    /**
     * Lets the current loop fade over 6 ticks instead of cutting it, then hard-stops every other
     * owned sound; activeSounds are left alone.
     */
    private void stopSounds() {
        if (this.currentSound != null) {
            this.currentSound.fadeOut(6);
            // Removed before the loop below so the fading loop is not also stopped abruptly.
            this.ownedSounds.remove(this.currentSound);
            this.currentSound = null;
        }
        for (final class_1113 sound : this.ownedSounds) {
            class_310.method_1551().method_1483().method_4870(sound);
        }
        this.ownedSounds.clear();
    }

    @Override
    protected void onEnd() {
        // On end the current loop is stopped outright and cleared, so stopSounds skips its fade
        // branch.
        if (this.currentSound != null) {
            class_310.method_1551().method_1483().method_4870(this.currentSound);
            this.currentSound = null;
        }
        this.stopSounds();
        for (final FadingSoundInstance active : this.activeSounds) {
            class_310.method_1551().method_1483().method_4870(active);
        }
        this.activeSounds.clear();
        // The scene loop is asked to stop itself instead of being stopped through method_4870.
        if (this.sceneSound != null) {
            this.sceneSound.requestStop();
            this.sceneSound = null;
        }
    }

    /**
     * Distance from a point to its clamped copy is the distance to the footprint box, and zero
     * inside it; onTick, applyRenderState, containsPoint and the overlay all measure nearness this
     * way.
     */
    class_243 clampToBounds(final class_243 point) {
        final double x = class_3532.method_15350(point.field_1352, this.originX, this.originX + this.size);
        final double z = class_3532.method_15350(point.field_1350, this.originZ, this.originZ + this.size);
        return new class_243(x, class_3532.method_15350(point.field_1351, this.baseY, this.skyTop), z);
    }

    /**
     * Refreshes each cell's top from terrain samples until 30 ticks before that cell carves, so
     * heights freeze just before the cell lifts.
     */
    private void updateCellTops(final class_638 world, final int tickCount) {
        for (int cell = 0; cell < this.cellTop.length; ++cell) {
            if (tickCount < this.cellTicks[cell] - 30) {
                final int startX = this.originX + cell % 8 * this.cellSize;
                final int startZ = this.originZ + cell / 8 * this.cellSize;
                int highest = Integer.MIN_VALUE;
                // Sampling step grows with the cell but never drops below 4 blocks; cellSize 64
                // gives step 4, cellSize 128 gives 8, so each cell takes 16 samples per axis at
                // those sizes.
                final int step = Math.max(4, this.cellSize / 16);
                for (int sx = startX; sx < startX + this.cellSize; sx += step) {
                    for (int sz = startZ; sz < startZ + this.cellSize; sz += step) {
                        int surfaceY = world.method_8624(class_2902.class_2903.field_13197, sx, sz);
                        final int stored = this.heightMap.get(packCell(sx, sz));
                        // Columns already covered by a lifted box are scanned below the box
                        if (surfaceY >= stored) {
                            surfaceY = this.findSurfaceBelow(world, sx, sz, stored);
                        }
                        // Surfaces at or within one block of the world bottom are ignored, so void
                        // columns do not count as terrain.
                        if (surfaceY > world.method_31607() + 1) {
                            highest = Math.max(highest, surfaceY + 1);
                        }
                    }
                }
                // A cell with no valid sample keeps its old top and stays unready.
                if (highest != Integer.MIN_VALUE) {
                    this.cellTop[cell] = Math.max(highest, this.floorY);
                    this.cellReady[cell] = true;
                }
            }
        }
    }

    /**
     * Plans the lifted segment of a cell from its room above floorY; returns null when the cell
     * has no scan yet or one block of room or less.
     */
    private int[] computeCellSegments(final int cell, final int maxY) {
        final int cellX = cell % 8;
        final int cellZ = cell / 8;
        // Room is capped by the world top so the planned segment never extends past maxY.
        final int room = Math.min(this.cellTop[cell] - this.floorY, maxY - this.floorY);
        if (room > 1 && this.cellReady[cell]) {
            int kind = TesseractCarver.pickKind(this.seed, cellX, cellZ);
            // Kind 3 keeps a cube of cellSize height; when the room exceeds cellSize plus 16·scale
            // it becomes kind 2 and uses all the room, for example cellSize 32 and scale 1 switch
            // above 48.
            if (kind == 3 && room > this.cellSize + (int) Math.round(16.0 * this.scale)) {
                kind = 2;
            }
            final int height = (kind == 3) ? this.cellSize : room;
            final int[] seg = TesseractCarver.planSlice(this.seed, cellX, cellZ, this.scale, this.floorY, height, maxY);
            // The third entry is the slice width: at most the room for kind 3, otherwise cellSize;
            // the fourth keeps the height passed to planSlice.
            return new int[] { seg[0], seg[1], (kind == 3) ? Math.min(room, this.cellSize) : this.cellSize, height };
        } else {
            return null;
        }
    }

    /**
     * Platform plans depend only on seed, cell coordinates and segment, so forEachBox can
     * recompute them before the cell carves and get the same boxes.
     */
    private List<int[]> computeCellBoxes(final int cell, final int[] segment, final int maxY) {
        final int cellX = cell % 8;
        final int cellZ = cell / 8;
        return TesseractCarver.planPlatforms(this.seed, cellX, cellZ, this.cellSize, segment[3], segment[1], this.originX + cellX * this.cellSize, this.originZ + cellZ * this.cellSize, this.floorY + this.heightOffset, maxY);
    }

    /**
     * Emits every box as {minX, minY, minZ, maxX, maxY, maxZ, start tick}, plus one cube around
     * the top center; nothing is emitted until the segments are planned at tick 461.
     */
    public void forEachBox(final Consumer<double[]> consumer) {
        final class_638 world = class_310.method_1551().field_1687;
        if (world == null || !this.segmentsReady) {
            return;
        }
        final int maxY = world.method_31600() - 1;
        for (int cell = 0; cell < 64; ++cell) {
            final double x0 = this.originX + cell % 8 * this.cellSize;
            final double z0 = this.originZ + cell / 8 * this.cellSize;
            final float[] slice = this.cellSlices[cell];
            // A carved cell reports its recorded slice and stored platforms.
            if (slice != null) {
                consumer.accept(new double[] { x0, slice[0], z0, x0 + this.cellSize, slice[0] + slice[1], z0 + this.cellSize, this.cellTicks[cell] });
                if (this.cellBoxes[cell] != null) {
                    for (final int[] box : this.cellBoxes[cell]) {
                        consumer.accept(toBoxArray(box, this.cellTicks[cell]));
                    }
                }
            } else if (this.cellTicks[cell] >= this.tick) {
                final int[] segment = this.cellSegments[cell];
                if (segment != null) {
                    consumer.accept(new double[] { x0, segment[0], z0, x0 + this.cellSize, segment[0] + segment[1], z0 + this.cellSize, this.cellTicks[cell] });
                    for (final int[] box : this.computeCellBoxes(cell, segment, maxY)) {
                        consumer.accept(toBoxArray(box, this.cellTicks[cell]));
                    }
                }
            }
        }
        final class_243 top = this.getTopCenter();
        // Half-size of the top cube; clamped strength 1 gives round(13) + 1 = 14, a 28-block cube
        // starting at tick 562.
        final double pad = Math.round(13.0 * TesseractCarver.clampStrength(this.scale)) + 1.0;
        consumer.accept(new double[] { top.field_1352 - pad, top.field_1351 - pad, top.field_1350 - pad, top.field_1352 + pad, top.field_1351 + pad, top.field_1350 + pad, TesseractScene.FINAL_TICK + 15.0 });
    }

    /**
     * Platform entries store their minimum corner at indices 3 to 5; the box extends PLATFORM_SIZE
     * along each axis.
     */
    private static double[] toBoxArray(final int[] box, final int startTick) {
        final int size = TesseractCarver.PLATFORM_SIZE;
        return new double[] { box[3], box[4], box[5], box[3] + size, box[4] + size, box[5] + size, startTick };
    }

    /**
     * Runs once at TICK_FALL_END - 1, right after that tick's final height scan, and sets the flag
     * that unlocks forEachBox and getMinSegmentY.
     */
    private void computeAllSegments(final class_638 world) {
        for (int cell = 0; cell < this.cellSegments.length; ++cell) {
            this.cellSegments[cell] = this.computeCellSegments(cell, world.method_31600() - 1);
        }
        this.segmentsReady = true;
    }

    public boolean isSegmentsReady() {
        return this.segmentsReady;
    }

    /**
     * Lowest bottom over all cells, preferring a carved slice over the planned segment; NaN before
     * planning or when no cell has either.
     */
    public double getMinSegmentY() {
        if (!this.segmentsReady) {
            return Double.NaN;
        }
        double min = Double.POSITIVE_INFINITY;
        for (int cell = 0; cell < this.cellSegments.length; ++cell) {
            final float[] slice = this.cellSlices[cell];
            final double y = (slice != null) ? slice[0] : ((this.cellSegments[cell] != null) ? this.cellSegments[cell][0] : Double.POSITIVE_INFINITY);
            min = Math.min(min, y);
        }
        return Double.isInfinite(min) ? Double.NaN : min;
    }

    public boolean hasSlice(final int cell) {
        return this.cellSlices[cell] != null;
    }

    public int getCellSize() {
        return this.cellSize;
    }

    public int getCellTicks(final int cell) {
        return this.cellTicks[cell];
    }

    /**
     * Same cell mapping as getCellFloorAt, but returns -1 outside the grid so callers can tell.
     */
    public int getCellIndexAt(final double x, final double z) {
        final int cellX = class_3532.method_15357((x - this.originX) / this.cellSize);
        final int cellZ = class_3532.method_15357((z - this.originZ) / this.cellSize);
        return (cellX >= 0 && cellZ >= 0 && cellX < 8 && cellZ < 8) ? cellIndex(cellX, cellZ) : -1;
    }

    public CameraHelper getRenderer() {
        return this.cameraHelper;
    }

    /**
     * Carves a cell at its tick: plans the segment again against the current terrain, records the
     * slice, stores the platforms and stamps their footprints into heightMap.
     */
    private void computeCell(final class_638 world, final int cell) {
        final int[] boxes = this.computeCellSegments(cell, world.method_31600() - 1);
        if (boxes == null) {
            return;
        }
        // Only the first three entries are kept: bottom, height and width.
        this.cellSlices[cell] = new float[] { boxes[0], boxes[1], boxes[2] };
        final List<int[]> list = this.computeCellBoxes(cell, boxes, world.method_31600() - 1);
        // An empty platform list leaves cellBoxes null, which skips trails and sparkles for this
        // cell.
        if (!list.isEmpty()) {
            this.cellBoxes[cell] = list;
            this.pointCount += list.size();
            for (final int[] box : list) {
                // Each box marks a 16×16 column footprint from its corner; overlapping boxes keep
                // the lowest bottom through the min.
                for (int bx = box[3]; bx < box[3] + 16; ++bx) {
                    for (int bz = box[5]; bz < box[5] + 16; ++bz) {
                        final long key = packCell(bx, bz);
                        this.heightMap.put(key, Math.min(this.heightMap.get(key), box[4]));
                    }
                }
            }
        }
    }

    /**
     * Scans downward from just below startY to just above floorY and returns the first y whose
     * block state fails method_26215.
     */
    private int findSurfaceBelow(final class_638 world, final int x, final int z, final int startY) {
        final class_2338.class_2339 pos = new class_2338.class_2339();
        for (int y = startY - 1; y > this.floorY; --y) {
            if (!world.method_8320(pos.method_10103(x, y, z)).method_26215()) {
                return y;
            }
        }
        // When nothing is found the result sits below floorY, so updateCellTops then relies on its
        // floorY floor for the top.
        return this.floorY - 1;
    }

    // Packs a block column's x and z into one map key
    private static long packCell(final int x, final int z) {
        // The mask stops a negative z from sign-extending into the x half; x 1 and z -1 pack to
        // 0x00000001FFFFFFFF.
        return (long) x << 32 | ((long) z & 0xFFFFFFFFL);
    }

    /**
     * Advances the timeline one tick; every event is keyed to an exact tick, so skipping a tick
     * skips its event.
     */
    @Override
    protected void onTick(final class_310 client, final class_638 world, final int tickCount) {
        final boolean cinematicActive = this.isRevealed();
        this.cinematicSeen |= cinematicActive;
        // The first tick after a shown cinematic stops being revealed ends the score once; before
        // tick 672 the owned sounds are also stopped.
        if (this.cinematicSeen && !cinematicActive && !this.finished) {
            this.finished = true;
            if (tickCount < 672) {
                this.stopSounds();
            }
        }
        // Heights are rescanned every 10 ticks and once more at 461 so planning at 461 sees fresh
        // terrain.
        if (tickCount % 10 == 0 || tickCount == TesseractScene.TICK_FALL_END - 1) {
            this.updateCellTops(world, tickCount);
        }
        if (tickCount == TesseractScene.TICK_FALL_END - 1) {
            this.computeAllSegments(world);
        }
        final class_243 anchor = this.anchorPos(world);
        // The camera is clamped into the footprint, so positioned cues play at the nearest point
        // of the effect to the viewer.
        final class_243 cameraPos = this.clampToBounds(EffectManager.getCameraPos());
        // Viewers within 1400 blocks of the footprint hear the later cues globally; farther
        // viewers hear them positioned.
        final boolean nearCamera = EffectManager.getCameraPos().method_1022(cameraPos) < 1400.0;
        if (tickCount == 0) {
            if (this.viewerIsOwner) {
                SkyMath.LAYER_TEXTURES.values().forEach(TextureLoader::preload);
            }
            this.playSound(ModSounds.STAR_ARM, anchor, 0.8f, 1.0f, cinematicActive);
        }
        if (tickCount == 7) {
            this.playSound(ModSounds.STAR_PRESS, anchor, 0.9f, 1.0f, cinematicActive);
        }
        // Score loops only play while the cinematic is revealed, each starting at its checkpoint
        // tick.
        if (cinematicActive) {
            for (int i = 0; i < TesseractScene.CHECKPOINT_TICKS.length; ++i) {
                if (tickCount == TesseractScene.CHECKPOINT_TICKS[i]) {
                    this.playLoopSound(TesseractScene.SOUND_EVENTS[i]);
                }
            }
        }
        if (tickCount == 9) {
            if (!cinematicActive) {
                this.playSound(ModSounds.TESS_MARK, cameraPos, 1.0f, 1.0f, false);
            }
            // At tick 9, 280 marker particles trace the four footprint edges, one edge per i % 4
            // with a random offset along it.
            for (int i = 0; i < 280; ++i) {
                final double offset = this.random.method_43058() * this.size;
                final int side = i % 4;
                final double x = (side == 0) ? (this.originX + offset) : ((side == 1) ? (this.originX + this.size) : ((side == 2) ? (this.originX + offset) : this.originX));
                final double z = (side == 0) ? this.originZ : ((side == 1) ? (this.originZ + offset) : ((side == 2) ? (this.originZ + this.size) : (this.originZ + offset)));
                // Color index is (dx + dz)·7/(2·size + 1), so it grows diagonally across the
                // square and stays within 0 to 6; for size 128 the far corner gives 256·7/257 ≈
                // 6.97, index 6.
                final int shade = (int)((x - this.originX + (z - this.originZ)) * 7.0 / (2 * this.size + 1));
                addParticle(world, newParticleSpec(TesseractScene.PALETTE[shade], 1.4f), surfaceAt(world, x, z).method_1031(0.0, 0.5, 0.0), 0.0, 0.2 + this.random.method_43058() * 0.6, 0.0);
            }
        }
        if (tickCount == TesseractScene.TICK_SHEAR && !cinematicActive) {
            this.playSound(ModSounds.TESS_COUNTDOWN, cameraPos, 1.0f, 1.0f, false);
        }
        // Sky cues are placed at least 40 blocks above the real camera.
        final class_243 risePos = new class_243(cameraPos.field_1352, Math.max(cameraPos.field_1351, EffectManager.getCameraPos().field_1351 + 40.0), cameraPos.field_1350);
        if (tickCount == 278 && !cinematicActive) {
            this.playSound(ModSounds.TESS_EMERGE, risePos, 1.0f, 1.0f, nearCamera);
        }
        if (tickCount == 336 && !cinematicActive) {
            this.playSound(ModSounds.TESS_SKY, risePos, 1.0f, 1.0f, nearCamera);
        }
        if (tickCount == 392 && !cinematicActive) {
            this.playSound(ModSounds.TESS_DROP, risePos, 1.0f, 1.0f, nearCamera);
        }
        if (tickCount == TesseractScene.TICK_RISE) {
            if (!cinematicActive) {
                this.playSound(ModSounds.TESS_LAND, cameraPos, 1.0f, 1.0f, nearCamera);
            }
            // At the rise a glow covers the footprint and 500 particles burst outward from random
            // points within half a footprint of the center; every fifth uses the fixed color
            // 16777215.
            EffectManager.addGlow(this.getCenter(), 1.6f, 1600.0);
            final class_243 bottom = this.getCenter();
            for (int i = 0; i < 500; ++i) {
                final double angle = this.random.method_43058() * 3.141592653589793 * 2.0;
                final double speedOut = 2.0 + this.random.method_43058() * 5.0;
                final double radius = this.size * 0.5 * this.random.method_43058();
                final class_243 point = surfaceAt(world, bottom.field_1352 + Math.cos(angle) * radius, bottom.field_1350 + Math.sin(angle) * radius);
                addParticle(world, newParticleSpec((i % 5 == 0) ? 16777215 : TesseractScene.PALETTE[i % 7], 1.6f + this.random.method_43057() * 2.0f), point.method_1031(0.0, 0.5, 0.0), Math.cos(angle) * speedOut, 0.2 + this.random.method_43058() * 0.8, Math.sin(angle) * speedOut);
            }
        }
        if (tickCount == TesseractScene.TICK_SHEAR_END && !cinematicActive) {
            this.playSound(ModSounds.TESS_CRACK, cameraPos, 1.0f, 1.0f, nearCamera);
        }
        // Shear lines spread for the 24 ticks from 438 to 461.
        if (tickCount >= TesseractScene.TICK_SHEAR_END && tickCount < TesseractScene.TICK_FALL_END) {
            this.spawnShear(world, tickCount);
        }
        if (tickCount == TesseractScene.TICK_FALL_END) {
            if (!cinematicActive) {
                this.playSound(ModSounds.TESS_SEVER, cameraPos, 1.0f, 1.0f, nearCamera);
            }
            EffectManager.addGlow(this.getCenter(), 1.4f, 1200.0);
        }
        // Four lift stages at ticks 474, 494, 514 and 534; six ticks before each, the lurch sound
        // plays and up to four cells are flagged for cube sounds.
        for (int i = 0; i < 4; ++i) {
            final int stepTick = TesseractScene.TICK_FALL_END + 12 + i * 20;
            // The fraction i / 3 runs 0, 1/3, 2/3, 1, moving volume from 0.8 toward 1.0 and pitch
            // from 1.1 toward 0.9.
            if (tickCount == stepTick - 6) {
                final float fraction = i / 3.0f;
                if (!cinematicActive) {
                    this.playEffectSound(cameraPos, class_3532.method_16439(fraction, 0.8f, 1.0f), class_3532.method_16439(fraction, 1.1f, 0.9f), nearCamera);
                }
                this.selectTopCells(i);
            }
            if (tickCount == stepTick) {
                EffectManager.addGlow(this.getCenter(), 1.0f + 0.25f * i, 1200.0);
            }
        }
        // At FINAL_TICK all tracked sounds fade over 2 ticks and the list is emptied, so later
        // additions start a new set.
        if (tickCount == TesseractScene.FINAL_TICK) {
            for (final FadingSoundInstance active : this.activeSounds) {
                active.fadeOut(2);
            }
            this.activeSounds.clear();
        }
        for (int cell = 0; cell < this.cellTicks.length; ++cell) {
            // The cube sound is scheduled 5 ticks before carving, only for flagged cells with a
            // planned segment, and never from tick 542 on.
            if (this.cellTriggered[cell] && tickCount == this.cellTicks[cell] - 5 && tickCount < 542 && this.cellSegments[cell] != null) {
                final int[] segment = this.cellSegments[cell];
                final class_243 cellCenter = new class_243(this.originX + cell % 8 * this.cellSize + this.cellSize * 0.5, segment[0] + segment[1] * 0.5, this.originZ + cell / 8 * this.cellSize + this.cellSize * 0.5);
                this.playTrackedSound(ModSounds.TESS_CUBE, cellCenter, 1.0f, 0.9f + this.random.method_43057() * 0.2f, cinematicActive);
            }
            // Carving happens once per cell on its exact tick; particles and trails only follow
            // when the carve produced a slice or boxes.
            if (tickCount == this.cellTicks[cell]) {
                this.computeCell(world, cell);
                if (this.cellSlices[cell] != null) {
                    this.spawnCellParticles(world, cell);
                }
                if (this.cellBoxes[cell] != null) {
                    this.spawnCellTrails(world, cell, cinematicActive, cameraPos);
                }
            }
            // Sparkles for 39 ticks after carving, on every third tick.
            if (this.cellBoxes[cell] != null && tickCount > this.cellTicks[cell] && tickCount < this.cellTicks[cell] + 40 && tickCount % 3 == 0) {
                this.spawnCellSparkles(world, cell);
            }
            // Drips for 119 ticks after carving, on every second tick, with the elapsed ticks
            // thinning them.
            if (this.cellSlices[cell] != null && tickCount > this.cellTicks[cell] && tickCount < this.cellTicks[cell] + 120 && tickCount % 2 == 0) {
                this.spawnCellDrip(world, cell, tickCount - this.cellTicks[cell]);
            }
        }
        // Dust rises for 160 ticks starting at the sever.
        if (tickCount >= TesseractScene.TICK_FALL_END && tickCount < TesseractScene.TICK_FALL_END + 160) {
            this.spawnDust(world, tickCount);
        }
        if (tickCount == 554) {
            if (!cinematicActive) {
                this.playSound(ModSounds.TESS_FOLD, cameraPos, 1.0f, 1.0f, nearCamera);
            }
            // The scene loop is created once; the null check keeps a repeated tick from stacking
            // loops.
            if (this.sceneSound == null) {
                this.sceneSound = new BeamLoopSound(this, this.getTopCenter());
                class_310.method_1551().method_1483().method_4873(this.sceneSound);
            }
        }
        if (tickCount == TesseractScene.TICK_FINAL_SHEAR) {
            EffectManager.addGlow(this.getTopCenter(), 1.9f, 1600.0);
            final class_243 top = this.getTopCenter();
            // 700 particles start within 6 blocks of the top center along random unit directions
            // and fly outward at 1.5 to 5.5 along those directions.
            for (int i = 0; i < 700; ++i) {
                final class_243 dir = new class_243(this.scaledRandom(1.0), this.scaledRandom(1.0), this.scaledRandom(1.0)).method_1029();
                final double radius2 = 1.5 + this.random.method_43058() * 4.0;
                addParticle(world, newParticleSpec((i % 5 == 0) ? 16777215 : TesseractScene.PALETTE[i % 7], 2.0f + this.random.method_43057() * 2.5f), top.method_1019(dir.method_1021(this.random.method_43058() * 6.0)), dir.field_1352 * radius2, dir.field_1351 * radius2, dir.field_1350 * radius2);
            }
        }
        if (tickCount == 592 && !cinematicActive) {
            this.playSound(ModSounds.TESS_AFTER, cameraPos, 1.0f, 1.0f, false);
        }
        // After the burst, faint particles drift around the top center every third tick for 599
        // ticks.
        if (tickCount > TesseractScene.TICK_FINAL_SHEAR && tickCount < TesseractScene.TICK_FINAL_SHEAR + 600 && tickCount % 3 == 0) {
            final class_243 top = this.getTopCenter();
            addParticle(world, newParticleSpec(TesseractScene.PALETTE[this.random.method_43048(7)], 0.8f), top.method_1031(this.scaledRandom(9.0), this.scaledRandom(9.0), this.scaledRandom(9.0)), this.scaledRandom(0.02), this.scaledRandom(0.02), this.scaledRandom(0.02));
        }
    }

    // Marks up to four cells of this stage, nearest to the camera first, for cube sounds
    private void selectTopCells(final int stage) {
        // Stage s covers cells whose tick falls in [474 + 20s, 494 + 20s).
        final class_243 camera = EffectManager.getCameraPos();
        final List<Integer> list = new ArrayList<Integer>();
        for (int cell = 0; cell < this.cellTicks.length; ++cell) {
            if (this.cellTicks[cell] >= TesseractScene.TICK_FALL_END + 12 + stage * 20 && this.cellTicks[cell] < TesseractScene.TICK_FALL_END + 12 + (stage + 1) * 20) {
                list.add(cell);
            }
        }
        // Cells are ranked by method_1025 between their current center and the camera, so nearer
        // cells win the four slots.
        list.sort(Comparator.comparingDouble(cell -> this.getCellCenter(cell).method_1025(camera)));
        for (int i = 0; i < Math.min(4, list.size()); ++i) {
            this.cellTriggered[list.get(i)] = true;
        }
    }

    /**
     * Uses the field_13203 height at the floored column; a result at or below the world bottom
     * falls back to the destination height.
     */
    private class_243 surfaceAt(final class_638 world, final double x, final double z) {
        final int surfaceY = world.method_8624(class_2902.class_2903.field_13203, class_3532.method_15357(x), class_3532.method_15357(z));
        return new class_243(x, (surfaceY <= world.method_31607()) ? this.baseY : surfaceY, z);
    }

    /**
     * Spreads particles along the nine grid lines of one axis; each line only starts sliding once
     * the reach passes its distance from the center.
     */
    private void spawnShear(final class_638 world, final int tickCount) {
        // Reach grows 215·scale blocks per second of shear; at tick 448 with scale 1 it is
        // 10/20·215 = 107.5.
        final double reach = (tickCount - TesseractScene.TICK_SHEAR_END) / 20.0 * 215.0 * this.scale;
        for (int i = 0; i < 40; ++i) {
            final boolean axisX = this.random.method_43056();
            final int pick = this.random.method_43048(9);
            final double signed = reach * (this.random.method_43056() ? 1.0 : -1.0);
            // pick 0 to 8 selects a grid line from -size/2 to +size/2 around the center; size 256,
            // cellSize 32 and pick 3 give -32.
            final double edge = pick * this.cellSize - this.size * 0.5;
            // Slide is the reach left after covering the line's distance, keeping its sign; reach
            // 107.5 on edge -32 gives ±75.5.
            final double slide = Math.signum(signed) * Math.max(Math.abs(signed) - Math.abs(edge), 0.0);
            final double x = this.originX + this.size * 0.5 + (axisX ? slide : edge);
            final double z = this.originZ + this.size * 0.5 + (axisX ? edge : slide);
            // Points outside the footprint, or lines that have barely started sliding, are
            // skipped.
            if (x < this.originX || z < this.originZ || x > this.originX + this.size || z > this.originZ + this.size || Math.abs(slide) < 1.0) {
                continue;
            }
            final class_243 ground = this.surfaceAt(world, x, z);
            final int shade = (int)((x - this.originX + (z - this.originZ)) * 7.0 / (2 * this.size + 1));
            addParticle(world, newParticleSpec((i % 3 == 0) ? 16777215 : TesseractScene.PALETTE[class_3532.method_15340(shade, 0, 6)], 1.2f + this.random.method_43057()), ground.method_1031(this.scaledRandom(0.6), 0.3, this.scaledRandom(0.6)), this.scaledRandom(0.3), 0.3 + this.random.method_43058() * 0.9, this.scaledRandom(0.3));
        }
    }

    private void spawnDust(final class_638 world, final int tickCount) {
        // Dust doubles from 30 to 60 particles per tick once the first lift stage begins at 474.
        final int count = (tickCount < TesseractScene.TICK_FALL_END + 12) ? 30 : 60;
        for (int i = 0; i < count; ++i) {
            final double x = this.originX + this.random.method_43058() * this.size;
            final double z = this.originZ + this.random.method_43058() * this.size;
            final double y = this.floorY + this.random.method_43058() * 60.0;
            final int index = class_3532.method_15340((int)((x - this.originX + (z - this.originZ)) * 7.0 / (2 * this.size + 1)), 0, 6);
            addParticle(world, newParticleSpec((i % 6 == 0) ? 16777215 : TesseractScene.PALETTE[index], 0.9f + this.random.method_43057() * 1.2f), new class_243(x, y, z), this.scaledRandom(0.02), 0.4 + this.random.method_43058() * 1.2, this.scaledRandom(0.02));
        }
    }

    private void spawnCellParticles(final class_638 world, final int cell) {
        final float[] slice = this.cellSlices[cell];
        final double x0 = this.originX + cell % 8 * this.cellSize;
        final double z0 = this.originZ + cell / 8 * this.cellSize;
        // Diagonal color index for the cell: (column + row)·7/15, so cell 63 gives 98/15 = 6.
        final int index = class_3532.method_15340((cell % 8 + cell / 8) * 7 / (2 * 8 - 1), 0, 6);
        for (int i = 0; i < 90; ++i) {
            final double x = x0 + this.random.method_43058() * this.cellSize;
            final double z = z0 + this.random.method_43058() * this.cellSize;
            addParticle(world, newParticleSpec((i % 4 == 0) ? 16777215 : TesseractScene.PALETTE[index], 1.6f + this.random.method_43057() * 1.6f), new class_243(x, this.cellFloor[cell] + 1.0 + this.random.method_43058() * 4.0, z), this.scaledRandom(0.2), 1.0 + this.random.method_43058() * 3.0, this.scaledRandom(0.2));
        }
        // Block particles fill the band from the cell floor up to floorY + heightOffset and fall;
        // their block state depends on height.
        for (int i = 0; i < 120; ++i) {
            final double x = x0 + this.random.method_43058() * this.cellSize;
            final double z = z0 + this.random.method_43058() * this.cellSize;
            final double y = this.cellFloor[cell] + this.random.method_43058() * Math.max(this.floorY - this.cellFloor[cell] + this.heightOffset, 1);
            addParticle(world, new class_2388(class_2398.field_11217, this.randomBlockState(y)), new class_243(x, y, z), this.scaledRandom(0.4), -0.4 - this.random.method_43058() * 1.2, this.scaledRandom(0.4));
        }
        // Falling pieces are taken from the real block found at the slice bottom; air samples
        // spawn nothing.
        for (int i = 0; i < 60; ++i) {
            final double x = x0 + this.random.method_43058() * this.cellSize;
            final double z = z0 + this.random.method_43058() * this.cellSize;
            final class_2680 state = world.method_8320(class_2338.method_49637(x, slice[0] + 0.5, z));
            if (!state.method_26215()) {
                addParticle(world, new class_2388(class_2398.field_11217, state), new class_243(x, slice[0] - 0.2, z), this.scaledRandom(0.1), -0.2, this.scaledRandom(0.1));
            }
        }
    }

    /**
     * Needs a carved slice and boxes; callers only invoke it when cellBoxes is set, which also
     * means cellSlices is set.
     */
    private void spawnCellTrails(final class_638 world, final int cell, final boolean cinematicActive, final class_243 anchor) {
        final int size = TesseractCarver.PLATFORM_SIZE;
        // getCellCenter already sits at the slice midpoint, so adding half the height lands on the
        // slice top: slice {40, 20} gives 50 + 10 = 60.
        final class_243 center = this.getCellCenter(cell).method_1031(0.0, this.cellSlices[cell][1] * 0.5, 0.0);
        // Wrap sounds are throttled to one per 4 ticks across all cells and stop at FINAL_TICK.
        if (this.tick - this.lastShakeTick >= 4 && this.tick < TesseractScene.FINAL_TICK) {
            this.lastShakeTick = this.tick;
            final class_243 camera = EffectManager.getCameraPos();
            class_243 nearest = center;
            // The sound plays at whichever platform center, or the slice top, is nearest the
            // camera.
            for (final int[] box : this.cellBoxes[cell]) {
                final class_243 corner = new class_243(box[3] + size * 0.5, box[4] + size * 0.5, box[5] + size * 0.5);
                nearest = ((corner.method_1025(camera) < nearest.method_1025(camera)) ? corner : nearest);
            }
            this.playTrackedSound(ModSounds.TESS_WRAP, nearest, 1.0f, 0.9f + this.random.method_43057() * 0.2f, cinematicActive);
        }
        EffectManager.addGlow(center, 0.6f, 900.0);
        for (final int[] box : this.cellBoxes[cell]) {
            // Tint mixes the box's index-7 value with the cell's column and row, wrapped into 0 to
            // 6 with floorMod so negative sums stay valid.
            final int tint = Math.floorMod(box[7] + cell % 8 + cell / 8, 7);
            for (int i = 0; i < 18; ++i) {
                final double along = this.random.method_43058() * size;
                // face 0 to 11 selects an edge: face / 4 picks the axis the point runs along, and
                // bits 0 and 1 put the other two coordinates at 0 or size; face 6 runs along y
                // with x at 0 and z at size.
                final int face = this.random.method_43048(12);
                final double offsetA = ((face & 0x1) == 0x0) ? 0.0 : size;
                final double offsetB = ((face & 0x2) == 0x0) ? 0.0 : size;
                // Picks one of the cube's 12 edges
                class_243 point;
                switch (face / 4) {
                    case 0 -> point = new class_243(box[3] + along, box[4] + offsetA, box[5] + offsetB);
                    case 1 -> point = new class_243(box[3] + offsetA, box[4] + along, box[5] + offsetB);
                    default -> point = new class_243(box[3] + offsetA, box[4] + offsetB, box[5] + along);
                }
                addParticle(world, newParticleSpec((i % 3 == 0) ? 16777215 : TesseractScene.PALETTE[tint], 1.4f + this.random.method_43057() * 1.6f), point, this.scaledRandom(0.15), this.scaledRandom(0.15), this.scaledRandom(0.15));
            }
            for (int i = 0; i < 10; ++i) {
                final class_243 drip = new class_243(box[3] + this.random.method_43058() * size, box[4] - 0.2, box[5] + this.random.method_43058() * size);
                // Drips under each box use the block mix for 40 blocks below the box bottom.
                addParticle(world, new class_2388(class_2398.field_11217, this.randomBlockState(box[4] - 40.0)), drip, this.scaledRandom(0.05), -0.3, this.scaledRandom(0.05));
            }
        }
    }

    private void spawnCellSparkles(final class_638 world, final int cell) {
        final int size = TesseractCarver.PLATFORM_SIZE;
        for (final int[] box : this.cellBoxes[cell]) {
            // Each box sparkles on roughly one call in three.
            if (this.random.method_43048(3) != 0) {
                continue;
            }
            final int colorIndex = this.random.method_43048(7);
            for (int i = 0; i < 4; ++i) {
                // Points land on the four vertical edges of the box, with random height.
                final class_243 point = new class_243(box[3] + (this.random.method_43056() ? 0.0 : size), box[4] + this.random.method_43058() * size, box[5] + (this.random.method_43056() ? 0.0 : size));
                addParticle(world, newParticleSpec(TesseractScene.PALETTE[colorIndex], 2.2f), point, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Picks a block by height: above baseY - 5 one state; above 0 a 1-in-5 mix of two states; at 0
     * or below a 1-in-6 mix of two others.
     */
    private class_2680 randomBlockState(final double y) {
        return ((y > this.baseY - 5) ? class_2246.field_10566 : ((y > 0.0) ? ((this.random.method_43048(5) == 0) ? class_2246.field_10115 : class_2246.field_10340) : ((this.random.method_43048(6) == 0) ? class_2246.field_27165 : class_2246.field_28888))).method_9564();
    }

    private void spawnCellDrip(final class_638 world, final int cell, final int elapsed) {
        final float[] slice = this.cellSlices[cell];
        final double x0 = this.originX + cell % 8 * this.cellSize;
        final double z0 = this.originZ + cell / 8 * this.cellSize;
        // Drip count falls from 8 by one every 16 ticks and never drops below 1: elapsed 2 gives
        // 8, 64 gives 4, 112 and later give 1.
        final int count = Math.max(1, 8 - elapsed / 16);
        for (int i = 0; i < count; ++i) {
            final double x = x0 + this.random.method_43058() * this.cellSize;
            final double z = z0 + this.random.method_43058() * this.cellSize;
            final class_2680 state = world.method_8320(class_2338.method_49637(x, slice[0] + 0.5, z));
            if (!state.method_26215()) {
                addParticle(world, new class_2388(class_2398.field_11206, state), new class_243(x, slice[0] - 0.1, z), 0.0, -0.05, 0.0);
            }
        }
    }

    /**
     * Chooses passes from the cinematic blend s: world and sky passes while s is below 0.999, the
     * space pass while it is above 0.001, both during the crossfade.
     */
    @Override
    public void collectRenderables(final RenderContext access, final List<EffectPass> passes) {
        final float t = this.timeOf(access);
        final float p = this.cinematicProgress(access.tickDelta());
        final float pb = CinematicController.getCasterFade(this.cinematic);
        // s is zero when the cinematic progress is NaN or the caster fade is nearly zero, which
        // leaves only the world passes.
        final float s = (!Float.isNaN(p) && pb > 0.001f) ? SkyCameraMath.approachFade(p) * pb : 0.0f;
        if (s < 0.999f) {
            this.addWorldRenderer(access, passes, t);
            this.addSkyRenderer(access, passes, t);
        }
        if (s > 0.001f) {
            passes.add(new EffectPass("tess_space", out -> {
                SkyMath.LAYER_TEXTURES.forEach(out::setUniformString);
                SkyCameraMath.emitFrame(p, s, this.unitFraction, uniformSetter(out));
            }));
        }
    }

    /**
     * Dispatches each named uniform by array length: 1 to 4 values use the scalar or vector
     * setters, other lengths are sent as arrays.
     */
    private static BiConsumer<String, float[]> uniformSetter(final UniformSetter out) {
        return (name, values) -> {
            switch (values.length) {
                case 1: {
                    out.setUniform1f(name, values[0]);
                    break;
                }
                case 2: {
                    out.setUniform2f(name, values[0], values[1]);
                    break;
                }
                case 3: {
                    out.setUniform3f(name, values[0], values[1], values[2]);
                    break;
                }
                case 4: {
                    out.setUniform4f(name, values[0], values[1], values[2], values[3]);
                    break;
                }
                default: {
                    out.setUniformArray(name, values);
                    break;
                }
            }
        };
    }

    /**
     * Clamps to [0, 1] and applies 3t² - 2t³; 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    static float smoothstep(final float edge) {
        final float t = class_3532.method_15363(edge, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Four channels grow with elapsed seconds, t / 20, and fade to zero between ticks 562 and 582.
     */
    static double[] getGlowColors(final float t) {
        final double base = t / 20.0;
        final double fade = 1.0 - smoothstep((t - 562.0f) / 20.0f);
        return new double[] { base * 0.9 * fade, base * 0.55 * fade, base * 0.3 * fade, base * 0.18 * fade };
    }

    /**
     * The fold factor over ticks 562 to 586 is given to method_16436 with endpoints 30 and 65/8 =
     * 8.125, then multiplied by the clamped strength.
     */
    double scaleAt(final float t) {
        return class_3532.method_16436(smoothstep((t - 562.0f) / 24.0f), 30.0, 65.0 / (4 * 2)) * TesseractCarver.clampStrength(this.scale);
    }

    /**
     * Active only between ticks 280 and 466; engine metrics come from SkyCameraMath as {height,
     * size, alpha, mouth height, milky alpha}.
     */
    private void addSkyRenderer(final RenderContext access, final List<EffectPass> passes, final float t) {
        if (t < 280.0f || t > 466.0f) {
            return;
        }
        final double[] ev = SkyCameraMath.scaledEngineMetrics(t, this.scale);
        final class_243 c = this.getCenter();
        final class_243 engC = access.toCameraRelative(new class_243(c.field_1352, this.baseY + ev[0], c.field_1350));
        final class_243 mouthC = access.toCameraRelative(new class_243(c.field_1352, this.baseY + ev[3], c.field_1350));
        final float engSize = (float)ev[1];
        final float engAlpha = (float)ev[2];
        final float milkyAlpha = (float)ev[4];
        // Band edges are shifted 144 ticks earlier: emerge uses 284, 312, 436 and 466, milky uses
        // 280, 284, 286 and 298.
        final float emerge = smoothstepBand(t, 428.0f - 144.0f, 456.0f - 144.0f, 580.0f - 144.0f, 610.0f - 144.0f);
        final float milky = smoothstepBand(t, 424.0f - 144.0f, 428.0f - 144.0f, 430.0f - 144.0f, 442.0f - 144.0f);
        final float time = t / 20.0f;
        final float[] eng = new float[192];
        ShearLines.fillSegments(t, eng);
        passes.add(new EffectPass("tess_sky", out -> {
            out.setUniformString("MilkyTop", SkyMath.LAYER_TEXTURES.get("MilkyTop"));
            out.setUniform4f("S0", time, emerge, engAlpha, milky);
            out.setUniform4f("MouthC", (float)mouthC.field_1352, (float)mouthC.field_1351, (float)mouthC.field_1350, milkyAlpha);
            out.setUniform4f("EngC", (float)engC.field_1352, (float)engC.field_1351, (float)engC.field_1350, engSize);
            out.setUniform3f("EngX", 1.0f, 0.0f, 0.0f);
            out.setUniform3f("EngY", 0.0f, 1.0f, 0.0f);
            out.setUniform3f("EngZ", 0.0f, 0.0f, 1.0f);
            out.setUniform3f("KeyDir", -0.42f, 0.82f, 0.39f);
            out.setUniform3f("KeyCol", 2.2f, 2.09f, 1.94f);
            out.setUniformArray("Eng", eng);
        }));
    }

    /**
     * Active from tick 8 to 1262; packs corner points and per-cell state into arrays for the world
     * shader.
     */
    private void addWorldRenderer(final RenderContext access, final List<EffectPass> passes, final float t) {
        if (t < 8.0f || t > 1262.0f) {
            return;
        }
        final class_243 top = this.getTopCenter();
        final double[] glow = getGlowColors(t);
        final double scale = this.scaleAt(t);
        // merge ramps over ticks 426 to 432, so the corner points stay at the top center until the
        // rise.
        final float merge = smoothstep((t - 426.0f) / 6.0f);
        final float[] posScale = new float[64];
        // 16 corners × 4 floats fill the 64-entry array: camera-relative position, then the fourth
        // projected value unchanged.
        for (int i = 0; i < 16; ++i) {
            final double[] vals = SkyCameraMath.projectCorners(i, glow);
            final class_243 mapped = access.toCameraRelative(top.method_1031(vals[0] * scale * merge, vals[1] * scale * merge, vals[2] * scale * merge));
            posScale[i * 4] = (float)mapped.field_1352;
            posScale[i * 4 + 1] = (float)mapped.field_1351;
            posScale[i * 4 + 2] = (float)mapped.field_1350;
            posScale[i * 4 + 3] = (float)vals[3];
        }
        // Each of the 64 cells writes {seconds since carve or -1, bottom relative to camera y,
        // height, width}; inactive cells report cellSize as width.
        final float[] cells = new float[256];
        final class_243 camera = access.camera();
        for (int i = 0; i < 64; ++i) {
            final float[] slice = this.cellSlices[i];
            final boolean active = slice != null && t >= this.cellTicks[i];
            cells[i * 4] = (active ? ((t - this.cellTicks[i]) / 20.0f) : -1.0f);
            cells[i * 4 + 1] = (float)(active ? (slice[0] - camera.field_1351) : 0.0);
            cells[i * 4 + 2] = (active ? slice[1] : 0.0f);
            cells[i * 4 + 3] = (active ? slice[2] : this.cellSize);
        }
        final class_243 grid = access.toCameraRelative(new class_243(this.originX, this.baseY, this.originZ));
        final float gridAlpha = smoothstepBand(t, 9.0f, 10.5f, 962.0f, 1162.0f);
        final float ascent = smoothstep((t - 426.0f) / 8.0f);
        final float impact = smoothstep((t - 426.0f + 1.0f) / 2.0f);
        // Each ring radius is -1 before its start tick, then seconds since 426, 438, 462 or 562.
        final float ringR = (t >= 426.0f) ? ((t - 426.0f) / 20.0f) : -1.0f;
        final float ringR2 = (t >= 438.0f) ? ((t - 438.0f) / 20.0f) : -1.0f;
        final float ringR3 = (t >= 462.0f) ? ((t - 462.0f) / 20.0f) : -1.0f;
        final float ringR4 = (t >= 562.0f) ? ((t - 562.0f) / 20.0f) : -1.0f;
        final float lift = smoothstepBand(t, 428.0f, 448.0f, 562.0f, 582.0f);
        final float fold = smoothstep((t - 562.0f) / 24.0f);
        // Stays 1 before 562, then method_16439 runs toward 0.4 over 100 ticks, and the result
        // fades out between 862 and 1162.
        final float broken = (t < 562.0f) ? 1.0f : (class_3532.method_16439(smoothstep((t - 562.0f) / 100.0f), 1.0f, 0.4f) * (1.0f - smoothstep((t - 562.0f - 300.0f) / 300.0f)));
        final float floorRel = (float)(this.floorY - camera.field_1351);
        final float topRel = (float)(top.field_1351 - camera.field_1351);
        final float time = t / 20.0f;
        final float sliceOffset = (float)shearOffset(t);
        final float impactR = smoothstepBand(t, 422.0f, 422.0f + 30.0f, 562.0f + 160.0f, 562.0f + 320.0f);
        final float cellFactor = (float)this.scale;
        final float scaleStep = Math.round(20.0 * this.scale);
        // Passes a height 4 blocks above the world bottom, relative to the camera.
        final float tickTime = (float)(this.minY + 4 - camera.field_1351);
        passes.add(new EffectPass("tess_world", out -> {
            out.setUniformArray("Pts", posScale);
            out.setUniformArray("Cubes", cells);
            out.setUniform3f("Grid", (float)grid.field_1352, (float)grid.field_1351, (float)grid.field_1350);
            out.setUniform4f("P0", time, this.unitFraction, gridAlpha, ascent);
            out.setUniform4f("P1", ringR2, ringR3, ringR4, sliceOffset);
            out.setUniform4f("P2", floorRel, lift, fold, broken);
            out.setUniform4f("P3", topRel, this.size, impactR, cellFactor);
            out.setUniform4f("P4", impact, ringR, scaleStep, tickTime);
        }));
    }

    /**
     * Shear slide distance by tick: zero before 29, then a linear part plus a cubic ease over 261
     * ticks, after which it stays constant.
     */
    static double shearOffset(final double tick) {
        if (tick < 29.0) {
            return 0.0;
        }
        final double shearRange = 13.05;
        // Elapsed seconds are capped at 261 / 20 = 13.05, equal to shearRange, so ratio stays
        // within [0, 1].
        final double steps = Math.min(tick - 29.0, 261.0) / 20.0;
        final double ratio = steps / shearRange;
        // Halfway, steps 6.525 and ratio 0.5, gives 3.915 + 14.79·0.125 ≈ 5.76; at the cap it
        // reaches 7.83 + 14.79 = 22.62.
        return 0.6 * steps + 3.4 * shearRange * ratio * ratio * ratio / 3.0;
    }

    /**
     * Builds screen effects by raising FlashState fields with max, so overlapping phases never
     * lower each other.
     */
    @Override
    public void applyRenderState(final RenderContext access, final FlashState p) {
        final float t = this.timeOf(access);
        final float prog = this.cinematicProgress(access.tickDelta());
        final float pb = CinematicController.getCasterFade(this.cinematic);
        final boolean prologueActive = !Float.isNaN(prog) && pb > 0.001f;
        if (prologueActive) {
            this.applyDawnFlash(p, prog, pb);
        }
        // Once the space view dominates, world flashes are skipped and only the dawn flash
        // remains.
        if (prologueActive && SkyCameraMath.approachFade(prog) > 0.5f) {
            return;
        }
        final class_243 camera = access.camera();
        // veil is 1 during the prologue; otherwise it falls with distance to the footprint, 600
        // blocks giving 0.5 and 960 or more giving 0.2.
        final float veil = prologueActive ? 1.0f : ((float)class_3532.method_15350(1.0 - camera.method_1022(this.clampToBounds(camera)) / 1200.0, 0.2, 1.0));
        // Anticipation is seconds since tick 9, so the first tint decays over ticks 9 to 29.
        final float anticipation = (t - 9.0f) / 20.0f;
        if (anticipation >= 0.0f && anticipation < 1.0f) {
            p.applyTint(15268095, (float)Math.exp(-anticipation * 6.0) * 0.2f * veil);
            p.bloom = Math.max(p.bloom, (float)Math.exp(-anticipation * 4.0) * 0.35f * veil);
        }
        final float marked = smoothstepBand(t, 280.0f, 286.0f, 292.0f, 312.0f);
        p.bloom = Math.max(p.bloom, marked * 0.7f * veil);
        p.gradeX = Math.max(p.gradeX, marked * 0.25f * veil);
        final float minute = smoothstepBand(t, 288.0f, 308.0f, 394.0f, 398.0f);
        p.gradeX = Math.max(p.gradeX, minute * 0.12f * veil);
        final float burst = class_3532.method_15363((t - 398.0f) / 28.0f, 0.0f, 1.0f);
        // burst ramps over 398 to 426, deepening vignette and grade quadratically just before the
        // rise.
        if (t >= 398.0f && t < 426.0f) {
            p.vignetteLevel = Math.max(p.vignetteLevel, burst * burst * 0.8f * veil);
            p.bloom = Math.max(p.bloom, burst * 1.2f * veil);
            p.gradeX = Math.max(p.gradeX, (0.2f + burst * burst * 0.9f) * veil);
        }
        applyFlashLevels(p, smoothstepBand(t, 423.0f, 424.0f, 425.0f, 426.0f) * 0.6f, 0.0f);
        final float ascent = (t - 426.0f) / 20.0f;
        // Ascent covers 2.5 seconds from tick 426: the first 0.05 s is a full flash, then the ring
        // sequence runs for 2/12 s with the frame rate capped at 12.
        if (ascent >= 0.0f && ascent < 2.5f) {
            if (ascent < 0.05f) {
                p.applyTint(16777215, 5.0f * veil);
            } else if (ascent - 0.05f < TesseractScene.PULSE_INDICES_A.length * TesseractScene.PULSE_SPACING) {
                applyIndexedRing(p, ascent - 0.05f, this.getCenter().method_1031(0.0, 40.0, 0.0), veil, TesseractScene.PULSE_SPACING, TesseractScene.PULSE_INDICES_A);
                p.fpsCap = ((p.fpsCap > 0.0f) ? Math.min(p.fpsCap, 12.0f) : 12.0f);
            }
            p.applyTint(TesseractScene.PALETTE[(int)(ascent * 9.0f) % 7], (float)Math.exp(-ascent * 5.0) * 0.7f * veil);
            p.gradeX = Math.max(p.gradeX, smoothstepBand(ascent, 0.0f, 0.02f, 0.6f, 2.0f) * 1.5f * veil);
            p.aberration = Math.max(p.aberration, 0.8f * smoothstepBand(ascent, 0.0f, 0.1f, 0.8f, 2.5f));
        }
        // descent covers 438 to 462; the grade also grows linearly across those 24 ticks.
        final float descent = smoothstepBand(t, 438.0f, 442.0f, 460.0f, 462.0f);
        p.gradeX = Math.max(p.gradeX, descent * (0.2f + 0.4f * (t - 438.0f) / 24.0f) * veil);
        p.bloom = Math.max(p.bloom, descent * 0.5f * veil);
        p.vignetteLevel = Math.max(p.vignetteLevel, descent * descent * 0.25f * veil);
        applyFlashLevels(p, smoothstepBand(t, 457.0f, 459.0f, 461.0f, 462.0f) * 0.6f, 0.0f);
        drawSparkPulse(p, (t - 462.0f) / 20.0f, TesseractScene.PULSE_INDICES_B, 0, this.getCenter().method_1031(0.0, 10.0, 0.0), veil, 1.0f);
        // Four lift pulses 20 ticks apart from 474, each rotating the C sequence by i and scaled
        // 0.63, 0.70, 0.77, 0.84.
        for (int i = 0; i < 4; ++i) {
            drawSparkPulse(p, (t - 474.0f - i * 20) / 20.0f, TesseractScene.PULSE_INDICES_C, i, this.getCenter().method_1031(0.0, 60.0, 0.0), veil, 0.7f * (0.9f + 0.1f * i));
        }
        final float lifted = smoothstepBand(t, 474.0f, 480.0f, 552.0f, 562.0f);
        p.gradeX = Math.max(p.gradeX, lifted * 0.2f * veil);
        p.aberration = Math.max(p.aberration, lifted * 0.35f);
        applyFlashLevels(p, smoothstepBand(t, 554.0f, 557.0f, 561.0f, 562.0f) * 0.7f, 0.0f);
        // Finale covers 8 seconds from 562; it ignores veil, so every viewer gets it at full
        // strength.
        final float finale = (t - 562.0f) / 20.0f;
        if (finale >= 0.0f && finale < 8.0f) {
            if (finale < 0.06f) {
                p.applyTint(16777215, 6.5f);
            } else if (finale - 0.06f < TesseractScene.PULSE_INDICES_D.length * TesseractScene.PULSE_SPACING) {
                applyIndexedRing(p, finale - 0.06f, this.getTopCenter(), 1.0f, TesseractScene.PULSE_SPACING, TesseractScene.PULSE_INDICES_D);
                // step counts ring intervals; even steps raise vignette to 1.0 and odd steps raise
                // bloom to 1.8, alternating each 1/12 s.
                final int step = (int)((finale - 0.06f) / TesseractScene.PULSE_SPACING);
                p.fpsCap = ((p.fpsCap > 0.0f) ? Math.min(p.fpsCap, 12.0f) : 12.0f);
                p.vignetteLevel = Math.max(p.vignetteLevel, (step % 2 == 0) ? 1.0f : 0.3f);
                p.bloom = Math.max(p.bloom, (step % 2 == 0) ? 0.5f : 1.8f);
            }
            p.applyTint(TesseractScene.PALETTE[(int)(finale * 5.0f) % 7], (float)Math.exp(-finale * 2.5) * 0.9f);
            p.gradeX = Math.max(p.gradeX, smoothstepBand(finale, 0.0f, 0.02f, 1.0f, 1.8f) * 1.9f);
            p.aberration = Math.max(p.aberration, 1.1f * smoothstepBand(finale, 0.0f, 0.1f, 3.0f, 8.0f));
            p.zoom = Math.max(p.zoom, 1.0f + 1.2f * smoothstepBand(finale, 0.0f, 0.1f, 2.0f, 6.0f));
            p.distortion = Math.max(p.distortion, 0.2f * smoothstepBand(finale, 0.5f, 1.0f, 3.0f, 6.0f));
        }
    }

    /**
     * t is seconds since the pulse start; nothing happens outside [0, 2.5).
     */
    private static void drawSparkPulse(final FlashState p, final float t, final int[] seq, final int rot, final class_243 center, final float veil, final float scale) {
        if (t < 0.0f || t >= 2.5f) {
            return;
        }
        if (t < 0.05f) {
            p.applyTint(16777215, 4.5f * veil * scale);
        } else if (t - 0.05f < seq.length * TesseractScene.PULSE_SPACING) {
            // Rotation shifts the sequence start: rot 1 turns {33, 27, 35, 31} into {27, 35, 31,
            // 33}.
            final int[] rotated = new int[seq.length];
            for (int j = 0; j < rotated.length; ++j) {
                rotated[j] = seq[(j + rot) % seq.length];
            }
            applyIndexedRing(p, t - 0.05f, center, veil, TesseractScene.PULSE_SPACING, rotated);
            final int step = (int)((t - 0.05f) / TesseractScene.PULSE_SPACING);
            p.fpsCap = ((p.fpsCap > 0.0f) ? Math.min(p.fpsCap, 12.0f) : 12.0f);
            p.vignetteLevel = Math.max(p.vignetteLevel, (step % 2 == 0) ? (0.9f * veil) : (0.25f * veil));
        }
        // The tint cycles the palette over time, offset by 2 per rotation so consecutive pulses
        // start on different colors.
        p.applyTint(TesseractScene.PALETTE[(int)(t * 9.0f + rot * 2) % 7], (float)Math.exp(-t * 5.0) * 0.8f * veil);
        p.gradeX = Math.max(p.gradeX, smoothstepBand(t, 0.0f, 0.02f, 0.5f, 2.0f) * 1.2f * veil * scale);
        p.bloom = Math.max(p.bloom, smoothstepBand(t, 0.0f, 0.02f, 0.4f, 1.5f) * 1.2f * veil);
        p.aberration = Math.max(p.aberration, 0.75f * smoothstepBand(t, 0.0f, 0.1f, 1.0f, 2.5f));
    }

    /**
     * Receives cinematic progress as t and the caster fade as progress; every band below is keyed
     * to progress values.
     */
    private void applyDawnFlash(final FlashState p, final float t, final float progress) {
        final float trim = SkyCameraMath.approachFade(t) * progress;
        // trim is the same blend as s in collectRenderables; any non-negligible trim also forces
        // aberration to at least 0.6.
        p.synthetic = Math.max(p.synthetic, trim);
        if (trim > 0.001f) {
            p.aberration = Math.max(p.aberration, 0.6f);
        }
        final float gather = smoothstepBand(t, 62.0f, 72.0f, 108.0f, 118.0f);
        p.vignetteLevel = Math.max(p.vignetteLevel, gather * 0.25f);
        final float burst = smoothstepBand(t, 118.0f, 121.0f, 124.0f, 130.0f);
        p.bloom = Math.max(p.bloom, burst * 1.6f);
        p.gradeX = Math.max(p.gradeX, burst * 0.25f);
        p.applyTint(15788287, burst * 0.15f);
        final float rise = smoothstepBand(t, 150.0f, 154.0f, 160.0f, 180.0f);
        p.gradeX = Math.max(p.gradeX, rise * 0.2f);
        final float laydown = smoothstepBand(t, 210.0f, 230.0f, 256.0f, 262.0f);
        p.vignetteLevel = Math.max(p.vignetteLevel, laydown * 0.18f);
        p.gradeX = Math.max(p.gradeX, laydown * 0.15f);
        final float impact = smoothstepBand(t, 248.0f, 249.0f, 250.0f, 256.0f);
        p.bloom = Math.max(p.bloom, impact * 1.2f);
        p.applyTint(16777215, impact * 0.3f);
        final float flip = smoothstepBand(t, 262.0f, 270.0f, 288.0f, 290.0f);
        p.vignetteLevel = Math.max(p.vignetteLevel, flip * 0.7f);
        p.gradeX = Math.max(p.gradeX, flip * 0.35f);
        final float wind = smoothstepBand(t, 288.0f, 290.0f, 291.0f, 296.0f);
        p.bloom = Math.max(p.bloom, wind * 0.8f);
        // corridor ramps over 336 to 358 and only applies inside that window, then a short full
        // tint follows around 358.
        final float corridor = class_3532.method_15363((t - 336.0f) / 22.0f, 0.0f, 1.0f);
        if (t >= 336.0f && t < 358.0f) {
            p.vignetteLevel = Math.max(p.vignetteLevel, corridor * corridor * 0.6f);
        }
        p.applyTint(16777215, smoothstepBand(t, 357.0f, 358.0f, 358.6f, 362.0f) * 1.2f);
    }

    /**
     * Derives the caster pose from effect time: a fog value eased between keyframes and a scale
     * that rises over 3 ticks and drops between 648 and 656.
     */
    @Override
    CasterPose sampleAt(final float tickDelta) {
        final float time = this.tick + tickDelta;
        // Each stop is {tick, fog}; times past the last stop keep its value, -0.35.
        final float[][] stops = { {0.0f, -0.35f}, {4.0f, -1.4f}, {9.0f, -1.4f}, {16.0f, -2.7f}, {40.0f, -2.7f}, {60.0f, -1.3f}, {622.0f, -1.3f}, {652.0f, -0.35f} };
        float fog = stops[stops.length - 1][1];
        for (int i = 0; i < stops.length - 1; ++i) {
            if (time >= stops[i][0] && time < stops[i + 1][0]) {
                // Between two stops the fraction is eased; at time 10, between 9 and 16, the
                // fraction 1/7 ≈ 0.143 becomes about 0.055.
                fog = class_3532.method_16439(smoothstep((time - stops[i][0]) / (stops[i + 1][0] - stops[i][0])), stops[i][1], stops[i + 1][1]);
                break;
            }
        }
        return CasterPose.of(fog, -0.12f, 0.0f).withScale(smoothstepBand(time, 0.0f, 3.0f, 648.0f, 656.0f));
    }

    /**
     * Reports a hit only on the flash ticks 457 to 461 and 554 to 561, and only for points within
     * 1400 blocks of the footprint.
     */
    @Override
    boolean containsPoint(final class_243 point) {
        return ((this.tick >= 457 && this.tick < 462) || (this.tick >= 554 && this.tick < 562)) && point.method_1022(this.clampToBounds(point)) < 1400.0;
    }

    /**
     * Draws the title and readout for ticks 9 to 601 when the local player is within 300 blocks of
     * the footprint.
     */
    @Override
    public void renderOverlay(final class_332 context, final RenderContext access) {
        final float t = this.timeOf(access);
        final class_310 client = access.client();
        if (client.field_1724 == null || t < 9.0f || t >= 602.0f) {
            return;
        }
        final class_243 eye = client.field_1724.method_73189();
        if (eye.method_1022(this.clampToBounds(eye)) > 300.0) {
            return;
        }
        final float center = GuiScale.scaledWidth(context) / 2.0f;
        final TextEffects.ColorSource cyan = TextEffects.gradient(t * 0.03f, 1.6f, 0.2f, 1.0f);
        final TextEffects.ColorSource white = TextEffects.ColorSource.solid(-1326254598);
        // Fades in over ticks 9 to 17 and out over 592 to 602.
        final float alpha = class_3532.method_15363((t - 9.0f) / 8.0f, 0.0f, 1.0f) * (1.0f - class_3532.method_15363((t - 562.0f - 30.0f) / 10.0f, 0.0f, 1.0f));
        final String title;
        final String readout;
        if (t < TesseractScene.TICK_FALL_END) {
            title = "DIMENSIONAL SHEAR INBOUND";
            // Countdown to the sever in seconds divided by speed; at tick 262 and speed 1 it shows
            // T−10.00.
            readout = String.format(Locale.ROOT, "T\u2212%05.2f   64 CELLS", (TesseractScene.TICK_FALL_END - t) / 20.0f / this.speed);
        } else {
            int spread = 0;
            // Counts cells whose carve tick has passed, shown as n / 64 until the final burst.
            for (int cell = 0; cell < this.cellTicks.length; ++cell) {
                spread += ((t >= this.cellTicks[cell]) ? 1 : 0);
            }
            title = ((t < TesseractScene.TICK_FALL_END + 12) ? "SEVERED" : ((t < TesseractScene.TICK_FINAL_SHEAR) ? "ASCENSION" : "FOLDED"));
            readout = ((t < TesseractScene.TICK_FINAL_SHEAR) ? String.format(Locale.ROOT, "%02d / %02d CELLS", spread, 64) : "W-AXIS LOCKED");
        }
        final float companionAsc = TextEffects.drawText(context, TextEffects.TextStyle.LABEL, title, 1.1f, 2.6f);
        TextEffects.drawVignette(context, center, 40.0f, companionAsc * 0.5f + 70.0f, 24.0f, alpha * 0.45f);
        TextEffects.drawGlowText(context, TextEffects.TextStyle.LABEL, title, center, 34.0f, 0.5f, 1.1f, 2.6f, cyan, alpha, 1.0f);
        TextEffects.drawGlowText(context, TextEffects.TextStyle.MONO, readout, center, 50.0f, 0.5f, 0.85f, 0.4f, white, alpha, 1.0f);
    }

    /**
     * Draws the shear timeline HUD only while the cinematic reports a progress value.
     */
    public void drawOverlay(final class_332 context, final RenderContext access) {
        final float prog = this.cinematicProgress(access.tickDelta());
        if (Float.isNaN(prog)) {
            return;
        }
        ShearTimelineHud.render(context, access, this, prog, CinematicController.getCasterFade(this.cinematic));
    }
}
