/*
 * Runs a client-side, tick-scripted effect over an 8 by 8 grid of cells laid out around the
 * payload's target, driving sounds, particles, HUD text, glow state and shader uniforms from the
 * elapsed tick. onTick samples terrain heights per cell every 10 ticks and freezes a plan for
 * every cell at tick 461 through buildCells. At each cell's own start tick it builds the cell's
 * panel and 16-block segments with buildCell, recording segment bottoms in lightMap so later
 * height scans look beneath them. collectBoxes, getLowestY and the world render layer read those
 * panels and plans, and collectBoxes reports nothing until the plans exist. Sounds are kept in
 * activeSounds and scheduledSounds so stopLoops, the tick-547 fade and onStart can end them.
 * collectRenderables and submitRender fade the world and sky layers out as the eased cutscene
 * progress rises.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicOverlay;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicSequences;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicView;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.render.GlowState;
import cyou.rimuru.shootingstardemo.client.render.ParticleSpriteRenderer;
import cyou.rimuru.shootingstardemo.client.render.RenderElement;
import cyou.rimuru.shootingstardemo.client.render.UniformSink;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.StarType;
import cyou.rimuru.shootingstardemo.star.TesseractCarver;

/**
 * Fields such as tick, target, seed, random, rate and seedUnit, and helpers such as window, dust,
 * gaussian and spawnParticle, are inherited from StarEffect rather than declared here.
 */
public final class Tesseract extends StarEffect {
    static final int FIRST_CUE_TICK = 7;
    static final int SECOND_CUE_TICK = 9;
    static final int THIRD_CUE_TICK = 29;
    static final int SHEAR_START_TICK = 438;
    static final int SHEAR_END_TICK = 462;
    static final int FOLD_PEAK_TICK = 562;
    static final int FOLD_END_TICK = 592;
    static final int GRID_SIZE = 8;
    static final int LIFT_TICK = 290;
    static final int ASCENT_TICK = 398;
    static final int FOLD_START_TICK = 426;
    static final int CELL_COLUMNS = 8;
    /**
     * Each ring sequence is a list of values handed to emitSequence one entry per SPEED_FACTOR
     * seconds: A at the landing (tick 426), B at the sever (462), C on each of the four waves from
     * 474, and D on the fold ripple at 562.
     */
    private static final int[] RING_A_SEQUENCE = {33, 35};
    /**
     * One sequence step in seconds, one twelfth; glow ages are ticks divided by 20, so a step
     * lasts about 1.67 ticks and RING_D's ten entries take about 0.83 s.
     */
    private static final float SPEED_FACTOR = 0.083333336f;
    private static final int[] RING_B_SEQUENCE = {30, 35, 34, 30, 27, 32};
    private static final int[] RING_C_SEQUENCE = {33, 27, 35, 31};
    private static final int[] RING_D_SEQUENCE = {35, 33, 27, 34, 30, 29, 32, 31, 28, 35};
    /**
     * Ticks at which the cutscene score switches tracks; entry i starts SOUND_CUES[i], so the two
     * arrays must keep the same length.
     */
    private static final int[] CUE_TICKS = {4, 52, 210, 285, 421, 554};
    static final int REVEAL_TICK = 547;
    private static final int SAMPLE_STEP = 5;
    private static final SoundEvent[] SOUND_CUES = {ModSounds.TESS_SCORE_1, ModSounds.TESS_SCORE_2, ModSounds.TESS_SCORE_3, ModSounds.TESS_SCORE_4, ModSounds.TESS_SCORE_5, ModSounds.TESS_SCORE_6};
    private static final int CHIME_COUNT = 3;
    private static final int BURST_COUNT = 4;
    /**
     * Seven colours; callers compute indices in 0..6, either from a position across the grid
     * diagonal or modulo 7.
     */
    static final int[] PALETTE = {16720428, 16744464, 16769566, 2681940, 1869055, 5517567, 12205311};
    /**
     * RADIUS, SIZE, CELL_SIZE and STACK_HEIGHT are fixed per instance in the constructor from the
     * payload scale.
     */
    final double RADIUS;
    final int SIZE;
    final int CELL_SIZE;
    final int STACK_HEIGHT;
    private final CinematicView cinematic;
    public final boolean isLocalViewer;
    private final List<SoundInstance> activeSounds = new ArrayList<>();
    private FadingSound loopSound;
    /**
     * Cells chosen by selectFocusCells to get a TESS_CUBE cue five ticks before they start; flags
     * are only ever set, never cleared.
     */
    private final boolean[] focusCells = new boolean[64];
    /**
     * Tick of the last TESS_WRAP cue; starts at -100 so the first segment burst always passes the
     * four-tick spacing check.
     */
    private int lastCueTick = -100;
    private final List<FadingSound> scheduledSounds = new ArrayList<>();
    private ShootingStarLoopSound engineLoop;
    private boolean foldedFlag;
    private final int originX;
    private final int originZ;
    private final int baseY;
    private final int groundY;
    private final int minY;
    /**
     * Per-cell floor height from TesseractCarver.cellGroundOf, fixed at construction; particles
     * and getDepthAt measure from it.
     */
    private final int[] cellGroundY = new int[64];
    /**
     * Tick at which each cell is built, indexed by cell = z * 8 + x like every per-cell array
     * here.
     */
    private final int[] cellStartTick = TesseractCarver.cellStartTicks();
    /**
     * Highest sampled terrain plus one per cell, never below groundY once a scan finds a usable
     * column; starts at baseY.
     */
    private final int[] cellTopY = new int[64];
    /**
     * Set once a height scan finds at least one usable column; computeCell returns null for cells
     * never revealed.
     */
    private final boolean[] cellRevealed = new boolean[64];
    /**
     * Built panel per cell as {bottomY, height, footprint}; null until buildCell runs at the
     * cell's start tick, and it stays null if computeCell gave nothing.
     */
    private final float[][] cellPanels = new float[64][];
    /**
     * Predicted layout per cell, filled by buildCells at tick 461 and read by collectBoxes,
     * getLowestY and the TESS_CUBE cues before the cell is built.
     */
    private final int[][] cellPlans = new int[64][];
    private boolean ready;
    private final CinematicOverlay overlay;
    /**
     * Segments per built cell; each int[] is read with [3], [4] and [5] as the minimum corner of a
     * 16-block cube and [7] as a colour offset.
     */
    private final List<int[]>[] cellSegments = new List[64];
    int segmentCount;
    /**
     * Maps a column key from packXZ to the lowest segment bottom covering that column; missing
     * keys read Integer.MAX_VALUE, set in the constructor.
     */
    private final Long2IntOpenHashMap lightMap = new Long2IntOpenHashMap();
    private int ceilingY;
    /**
     * Latches true the first time the cinematic is seen active, so onTick can detect the moment it
     * ends.
     */
    private boolean pastFoldSeen;

    public int getSegmentCount() {
        return this.segmentCount;
    }

    /**
     * Geometry is derived from the payload scale in a fixed order: RADIUS first, then SIZE,
     * CELL_SIZE and STACK_HEIGHT from it, and the grid origin from SIZE.
     */
    Tesseract(SpellFxPayload payload) {
        super(payload);
        Minecraft mc = Minecraft.getInstance();
        this.RADIUS = TesseractCarver.radiusOf(StarType.TESSERACT.spec().scaled(payload.scale()));
        this.SIZE = TesseractCarver.sizeOf(this.RADIUS);
        // Integer division drops any remainder: SIZE 520 gives 65-block cells that span exactly
        // 520, but SIZE 515 gives 64 and leaves 3 blocks outside the cells.
        this.CELL_SIZE = this.SIZE / 8;
        this.STACK_HEIGHT = TesseractCarver.stackHeightOf(this.RADIUS);
        this.cinematic = super.getCamera();
        // True when the local player's entity id equals payload.kind(); only then does spawn start
        // the cutscene and tick 0 prepare the flight textures.
        this.isLocalViewer = mc.player != null && mc.player.getId() == payload.kind();
        // Minimum corner of the grid; every cell position below is originX or originZ plus column
        // or row times CELL_SIZE.
        this.originX = TesseractCarver.cellOf(this.target.x, this.SIZE);
        this.originZ = TesseractCarver.cellOf(this.target.z, this.SIZE);
        this.baseY = Mth.floor(this.target.y);
        // Without a loaded level the vertical range falls back to -64 and 319.
        this.minY = mc.level != null ? mc.level.getMinY() : -64;
        int maxBuildY = mc.level != null ? mc.level.getMaxY() : 319;
        this.groundY = TesseractCarver.groundOf(this.baseY, this.RADIUS, this.minY);
        // The ceiling sits 150 above the stack top but at least 30 below build height; groundY 60
        // and STACK_HEIGHT 200 give 410, which maxBuildY 319 clamps to 289.
        this.ceilingY = Math.min(this.groundY + this.STACK_HEIGHT + 150, maxBuildY - 30);
        // Before any scan, every cell top is the target's floored Y.
        Arrays.fill(this.cellTopY, this.baseY);
        // With MAX_VALUE as default, an untouched column is never at or above its recorded segment
        // bottom, so updateCellHeights skips the downward rescan there.
        this.lightMap.defaultReturnValue(Integer.MAX_VALUE);
        for (int i = 0; i < this.cellGroundY.length; i++) {
            // Cell i maps to column i % 8 and row i / 8, matching cellIndex.
            this.cellGroundY[i] = TesseractCarver.cellGroundOf(this.groundY, i % 8, i / 8, this.RADIUS, this.minY);
        }
        this.overlay = new CinematicOverlay(this);
    }

    /**
     * Builds the effect, preloads time-stretched "tess_" sounds at its rate and registers it; the
     * local viewer gets the cutscene when CutsceneManager allows it, other players get a title
     * overlay, and a local viewer without a playable cutscene gets neither.
     */
    public static void spawn(StarType type, SpellFxPayload payload) {
        Tesseract tesseract = new Tesseract(payload);
        SoundStretcher.preloadStretched("tess_", tesseract.rate);
        EffectManager.register(tesseract);
        if (tesseract.isLocalViewer && CutsceneManager.isPlayable()) {
            CutsceneManager.play(CinematicSequences.buildCinematic(tesseract.getCamera(), tesseract).withRate(tesseract.rate));
        } else if (!tesseract.isLocalViewer) {
            TitleOverlay.show(type, false, tesseract.getTarget());
        }
    }

    @Override
    protected int getLifetime() {
        return 1262;
    }

    @Override
    public double getDuration() {
        // At least 3000, or SIZE plus 1000 once the grid is wider than 2000 blocks.
        return Math.max(3000.0d, SIZE + 1000.0d);
    }

    public double getRadius() {
        return this.RADIUS;
    }

    @Override
    public CinematicView getCamera() {
        return this.cinematic;
    }

    /**
     * The cinematic counts as active only once its blend is past one half.
     */
    boolean isCinematicActive() {
        return CutsceneManager.blendFor(this.cinematic) > 0.5f;
    }

    float getCinematicProgress(float partialTick) {
        return CutsceneManager.progressFor(this.cinematic, partialTick);
    }

    public Vec3 getOrigin() {
        return this.target;
    }

    public Vec3 getCenter() {
        return new Vec3(this.originX + (this.SIZE * 0.5d), this.baseY, this.originZ + (this.SIZE * 0.5d));
    }

    public Vec3 getTopCenter() {
        return new Vec3(this.originX + (this.SIZE * 0.5d) + 0.5d, this.ceilingY + 0.5d, this.originZ + (this.SIZE * 0.5d) + 0.5d);
    }

    /**
     * X and Z are the cell's horizontal middle; Y is the panel's mid-height once built, otherwise
     * the latest sampled top.
     */
    public Vec3 getCellCenter(int cell) {
        double x = this.originX + ((cell % 8) * this.CELL_SIZE) + (this.CELL_SIZE * 0.5d);
        double z = this.originZ + ((cell / 8) * this.CELL_SIZE) + (this.CELL_SIZE * 0.5d);
        float[] panel = this.cellPanels[cell];
        return panel == null ? new Vec3(x, this.cellTopY[cell], z) : new Vec3(x, panel[0] + (panel[1] * 0.5d), z);
    }

    public int getGroundY() {
        return this.groundY;
    }

    public int getCellGroundY(int cell) {
        return this.cellGroundY[cell];
    }

    /**
     * Returns the cellGroundY of the cell under (x, z), or the overall groundY when the point is
     * outside the 8 by 8 grid.
     */
    public int getCellIndexAt(double x, double z) {
        int cellX = Mth.floor((x - this.originX) / this.CELL_SIZE);
        int cellZ = Mth.floor((z - this.originZ) / this.CELL_SIZE);
        if (cellX < 0 || cellZ < 0 || cellX >= 8 || cellZ >= 8) {
            return this.groundY;
        }
        return this.cellGroundY[cellIndex(cellX, cellZ)];
    }

    /**
     * Depth of the target's Y below the floor of the cell in row 3 at column 3 - cell; cell 0 to 3
     * reads columns 3 down to 0, so cell 1 reads index 26.
     */
    public int getDepthAt(int cell) {
        return this.baseY - this.cellGroundY[cellIndex(3 - cell, 3)];
    }

    /**
     * Row-major index z * 8 + x, the inverse of the cell % 8 and cell / 8 split used throughout;
     * column 2, row 3 gives 26.
     */
    public static int cellIndex(int cellX, int cellZ) {
        return (cellZ * 8) + cellX;
    }

    /**
     * Plays a one-shot cue. Global cues ignore distance, cap volume at 1, use zero coordinates
     * with the last flag true, and go into activeSounds so stopLoops can cut them; positional cues
     * are not tracked and play to their end.
     */
    private SoundInstance playCue(SoundEvent sound, Vec3 pos, float volume, float pitch, boolean forceGlobal) {
        PitchShiftedSound instance;
        if (forceGlobal) {
            instance = new PitchShiftedSound(this.rate, sound.location(), SoundSource.PLAYERS, Math.min(1.0f, volume), pitch, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0.0d, 0.0d, 0.0d, true);
            this.activeSounds.add(instance);
        } else {
            // Minecraft scales a LINEAR sound's audible range with volume above 1, so multiplying
            // by 16 lets a positional cue carry sixteen times as far.
            instance = new PitchShiftedSound(this.rate, sound.location(), SoundSource.PLAYERS, volume * 16.0f, pitch, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.LINEAR, pos.x, pos.y, pos.z, false);
        }
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    /**
     * Switches the score track. When the previous loop is still audible the new one is given 3
     * instead of 0 while the old one fades out over 3, giving a crossfade; the old instance stays
     * in activeSounds until stopLoops.
     */
    private void playLoop(SoundEvent sound) {
        boolean wasPlaying = this.loopSound != null && !this.loopSound.isStopped() && Minecraft.getInstance().getSoundManager().isActive(this.loopSound);
        FadingSound loop = new FadingSound(this.rate, sound.location(), 1.0f, wasPlaying ? 3 : 0, SoundInstance.Attenuation.NONE, 0.0d, 0.0d, 0.0d, true);
        if (this.loopSound != null) {
            this.loopSound.fadeOut(3);
        }
        this.activeSounds.add(loop);
        Minecraft.getInstance().getSoundManager().play(loop);
        this.loopSound = loop;
    }

    /**
     * One-shot that always goes into scheduledSounds, so the tick-547 fade and onStart can end it;
     * the global form also goes into activeSounds for stopLoops and, unlike playCue, keeps pos and
     * a false last flag.
     */
    private void playSegmentSound(SoundEvent sound, Vec3 pos, float volume, float pitch, boolean forceGlobal) {
        FadingSound builder;
        if (forceGlobal) {
            builder = new FadingSound(this.rate, sound.location(), Math.min(1.0f, volume), pitch, 0, SoundInstance.Attenuation.NONE, pos.x, pos.y, pos.z, false);
        } else {
            builder = new FadingSound(this.rate, sound.location(), volume * 16.0f, pitch, 0, SoundInstance.Attenuation.LINEAR, pos.x, pos.y, pos.z, false);
        }
        if (forceGlobal) {
            this.activeSounds.add(builder);
        }
        this.scheduledSounds.add(builder);
        Minecraft.getInstance().getSoundManager().play(builder);
    }

    /**
     * TESS_LURCH one-shot for the wave lead-ins; it is kept only in scheduledSounds, so stopLoops
     * leaves it playing.
     */
    private void playAmbience(Vec3 pos, float volume, float pitch, boolean forceGlobal) {
        FadingSound builder;
        if (forceGlobal) {
            builder = new FadingSound(this.rate, ModSounds.TESS_LURCH.location(), Math.min(1.0f, volume), pitch, 0, SoundInstance.Attenuation.NONE, 0.0d, 0.0d, 0.0d, true);
        } else {
            builder = new FadingSound(this.rate, ModSounds.TESS_LURCH.location(), volume * 16.0f, pitch, 0, SoundInstance.Attenuation.LINEAR, pos.x, pos.y, pos.z, false);
        }
        this.scheduledSounds.add(builder);
        Minecraft.getInstance().getSoundManager().play(builder);
    }

    /**
     * The score loop is faded over 6 and taken out of activeSounds first so the loop below does
     * not cut it; everything else there, including earlier crossfaded loops, stops at once.
     */
    private void stopLoops() {
        if (this.loopSound != null) {
            this.loopSound.fadeOut(6);
            this.activeSounds.remove(this.loopSound);
            this.loopSound = null;
        }
        for (SoundInstance sound : this.activeSounds) {
            Minecraft.getInstance().getSoundManager().stop(sound);
        }
        this.activeSounds.clear();
    }

    @Override
    protected void onStart() {
        // Because loopSound is stopped outright and nulled first, the stopLoops call after it has
        // no loop left to fade, so here every tracked sound ends immediately and the engine loop
        // is asked to stop.
        if (this.loopSound != null) {
            Minecraft.getInstance().getSoundManager().stop(this.loopSound);
            this.loopSound = null;
        }
        stopLoops();
        for (FadingSound scheduled : this.scheduledSounds) {
            Minecraft.getInstance().getSoundManager().stop(scheduled);
        }
        this.scheduledSounds.clear();
        if (this.engineLoop != null) {
            this.engineLoop.requestStop();
            this.engineLoop = null;
        }
    }

    /**
     * Nearest point of the box spanning the grid horizontally and baseY to ceilingY vertically; a
     * point inside comes back unchanged, so its distance to the result is zero. The 1400-, 1200-
     * and 300-block proximity checks measure from this.
     */
    Vec3 clampToBox(Vec3 pos) {
        double cx = Mth.clamp(pos.x, this.originX, this.originX + this.SIZE);
        double cz = Mth.clamp(pos.z, this.originZ, this.originZ + this.SIZE);
        return new Vec3(cx, Mth.clamp(pos.y, this.baseY, this.ceilingY), cz);
    }

    /**
     * Re-samples terrain only for cells more than 30 ticks before their start, so each cell's top
     * is frozen in the last 30 ticks before it is built. Samples are max(4, CELL_SIZE / 16) blocks
     * apart; CELL_SIZE 64 gives stride 4 and 16 by 16 samples.
     */
    private void updateCellHeights(ClientLevel level, int elapsedTick) {
        for (int cell = 0; cell < this.cellTopY.length; cell++) {
            if (elapsedTick >= this.cellStartTick[cell] - 30) {
                continue;
            } else {
                int x0 = this.originX + ((cell % 8) * this.CELL_SIZE);
                int z0 = this.originZ + ((cell / 8) * this.CELL_SIZE);
                int top = Integer.MIN_VALUE;
                int scan = Math.max(4, this.CELL_SIZE / 16);
                for (int x = x0; x < x0 + this.CELL_SIZE; x += scan) {
                    for (int z = z0; z < z0 + this.CELL_SIZE; z += scan) {
                        int mcTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                        int known = this.lightMap.get(packXZ(x, z));
                        // Columns already covered by a lifted segment are rescanned below it
                        if (mcTop >= known) {
                            // findTopSolid gives groundY - 1 when only air lies below the segment,
                            // which after the + 1 below yields exactly groundY.
                            mcTop = findTopSolid(level, x, z, known);
                        }
                        // Columns within one block of the world floor are ignored, so void or
                        // empty columns never raise a cell.
                        if (mcTop > level.getMinY() + 1) {
                            top = Math.max(top, mcTop + 1);
                        }
                    }
                }
                // If no column counted, the cell keeps its previous top and revealed state.
                if (top != Integer.MIN_VALUE) {
                    this.cellTopY[cell] = Math.max(top, this.groundY);
                    this.cellRevealed[cell] = true;
                }
            }
        }
    }

    /**
     * Returns {layout[0], layout[1], footprint, span}, or null when the cell was never revealed or
     * rises less than two blocks above groundY; height is capped by buildTop.
     */
    private int[] computeCell(int cell, int buildTop) {
        int span;
        int cellX = cell % 8;
        int cellZ = cell / 8;
        int height = Math.min(this.cellTopY[cell] - this.groundY, buildTop - this.groundY);
        if (height <= 1 || !this.cellRevealed[cell]) {
            return null;
        }
        int kind = TesseractCarver.kindAt(this.seed, cellX, cellZ);
        // Kind 3 falls back to kind 2 when the column is taller than CELL_SIZE + round(16 *
        // RADIUS); CELL_SIZE 64 and RADIUS 1 allow up to 80, so a height of 81 switches.
        if (kind == 3 && height > this.CELL_SIZE + ((int) Math.round(16.0d * this.RADIUS))) {
            kind = 2;
        }
        if (kind == 3) {
            span = this.CELL_SIZE;
        } else {
            span = height;
        }
        int[] layout = TesseractCarver.layoutAt(this.seed, cellX, cellZ, this.RADIUS, this.groundY, span, buildTop);
        // Kind 3 uses span CELL_SIZE and footprint min(height, CELL_SIZE); other kinds use the
        // full height as span and CELL_SIZE as footprint. Callers read [0] as bottom Y and [1] as
        // height.
        return new int[]{layout[0], layout[1], kind == 3 ? Math.min(height, this.CELL_SIZE) : this.CELL_SIZE, span};
    }

    /**
     * Segments come from the cell's span [3] and [1], its world corner and the stack top groundY +
     * STACK_HEIGHT; collectBoxes recomputes them for unbuilt cells, while buildCell computes them
     * once.
     */
    private List<int[]> segmentsFor(int cell, int[] cellBox, int buildTop) {
        int cellX = cell % 8;
        int cellZ = cell / 8;
        return TesseractCarver.segmentsAt(this.seed, cellX, cellZ, this.CELL_SIZE, cellBox[3], cellBox[1], this.originX + (cellX * this.CELL_SIZE), this.originZ + (cellZ * this.CELL_SIZE), this.groundY + this.STACK_HEIGHT, buildTop);
    }

    /**
     * Reports boxes as {minX, minY, minZ, maxX, maxY, maxZ, tick}: built panels with their
     * segments, upcoming cells from their plans, and a cube around the apex tagged with tick 562.
     * Nothing is reported before buildCells at tick 461.
     */
    public void collectBoxes(Consumer<double[]> out) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !this.ready) {
            return;
        }
        int top = level.getMaxY();
        for (int cell = 0; cell < 64; cell++) {
            double cx = this.originX + ((cell % 8) * this.CELL_SIZE);
            double cz = this.originZ + ((cell / 8) * this.CELL_SIZE);
            float[] panel = this.cellPanels[cell];
            if (panel != null) {
                out.accept(new double[]{cx, panel[0], cz, cx + this.CELL_SIZE, panel[0] + panel[1], cz + this.CELL_SIZE, (double) this.cellStartTick[cell]});
                if (this.cellSegments[cell] != null) {
                    for (int[] segment : this.cellSegments[cell]) {
                        out.accept(computeSegments(segment, this.cellStartTick[cell]));
                    }
                }
            } else if (this.cellStartTick[cell] >= this.tick) {
                int[] plan = this.cellPlans[cell];
                if (plan != null) {
                    out.accept(new double[]{cx, plan[0], cz, cx + this.CELL_SIZE, plan[0] + plan[1], cz + this.CELL_SIZE, (double) this.cellStartTick[cell]});
                    for (int[] segment2 : segmentsFor(cell, plan, top)) {
                        out.accept(computeSegments(segment2, this.cellStartTick[cell]));
                    }
                }
            }
        }
        Vec3 apex = getTopCenter();
        // Half-size of the apex cube is round(13 * scaleOf(RADIUS)) + 1, so 14 when the scale is
        // 1.
        double r = Math.round(13.0d * TesseractCarver.scaleOf(this.RADIUS)) + 1.0d;
        out.accept(new double[]{apex.x - r, apex.y - r, apex.z - r, apex.x + r, apex.y + r, apex.z + r, 562.0d});
    }

    /**
     * Every segment is a 16-block cube measured from its minimum corner at [3], [4] and [5].
     */
    private static double[] computeSegments(int[] segment, int startTick) {
        int length = 16;
        return new double[]{segment[3], segment[4], segment[5], segment[3] + length, segment[4] + length, segment[5] + length, (double) startTick};
    }

    /**
     * Freezes a plan for every cell from the heights sampled so far and marks the effect ready;
     * onTick calls it once, at tick 461, right after a final height scan.
     */
    private void buildCells(ClientLevel level) {
        for (int cell = 0; cell < this.cellPlans.length; cell++) {
            this.cellPlans[cell] = computeCell(cell, level.getMaxY());
        }
        this.ready = true;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Lowest bottom Y over built panels, with plans standing in for unbuilt cells; NaN before tick
     * 461 or when no cell has either.
     */
    public double getLowestY() {
        if (!this.ready) {
            return Double.NaN;
        }
        double lowest = Double.POSITIVE_INFINITY;
        for (int cell = 0; cell < this.cellPlans.length; cell++) {
            float[] panel = this.cellPanels[cell];
            lowest = Math.min(lowest, panel != null ? panel[0] : this.cellPlans[cell] != null ? this.cellPlans[cell][0] : Double.POSITIVE_INFINITY);
        }
        if (Double.isInfinite(lowest)) {
            return Double.NaN;
        }
        return lowest;
    }

    public boolean hasPanel(int cell) {
        return this.cellPanels[cell] != null;
    }

    public int getCellSize() {
        return this.CELL_SIZE;
    }

    public int getCellTick(int cell) {
        return this.cellStartTick[cell];
    }

    /**
     * Returns the index itself, or -1 outside the grid; a point 2.5 cells east and 0.5 cells south
     * of the origin is column 2, row 0, index 2.
     */
    public int cellIndexOf(double x, double z) {
        int cellX = Mth.floor((x - this.originX) / this.CELL_SIZE);
        int cellZ = Mth.floor((z - this.originZ) / this.CELL_SIZE);
        if (cellX < 0 || cellZ < 0 || cellX >= 8 || cellZ >= 8) {
            return -1;
        }
        return cellIndex(cellX, cellZ);
    }

    public CinematicOverlay getOverlay() {
        return this.overlay;
    }

    /**
     * Builds from fresh dims rather than the stored plan, so heights sampled after tick 461 for
     * cells starting more than 30 ticks later change the built result.
     */
    private void buildCell(ClientLevel level, int cell) {
        int[] dims = computeCell(cell, level.getMaxY());
        if (dims == null) {
            return;
        }
        // Only the first three dims are kept; span is not stored in the panel.
        this.cellPanels[cell] = new float[]{dims[0], dims[1], dims[2]};
        List<int[]> segments = segmentsFor(cell, dims, level.getMaxY());
        if (!segments.isEmpty()) {
            this.cellSegments[cell] = segments;
            // Running total over all cells, exposed through getSegmentCount.
            this.segmentCount += segments.size();
            for (int[] segment : segments) {
                for (int x = segment[3]; x < segment[3] + 16; x++) {
                    for (int z = segment[5]; z < segment[5] + 16; z++) {
                        long key = packXZ(x, z);
                        // Each column under a segment's 16 by 16 footprint keeps the lowest
                        // segment bottom seen; the MAX_VALUE default makes the first write store
                        // segment[4].
                        this.lightMap.put(key, Math.min(this.lightMap.get(key), segment[4]));
                    }
                }
            }
        }
    }

    /**
     * Walks down from just below before to groundY + 1 and returns the first non-air Y.
     */
    private int findTopSolid(ClientLevel level, int x, int z, int before) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = before - 1; y > this.groundY; y--) {
            if (!level.getBlockState(pos.set(x, y, z)).isAir()) {
                return y;
            }
        }
        // All air: returns groundY - 1 so the caller's + 1 lands on groundY.
        return this.groundY - 1;
    }

    // Packs a block column's x and z into a single map key
    private static long packXZ(int x, int z) {
        // z is masked to 32 bits so a negative z does not sign-extend over x; x 1 and z -1 give
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 4294967295L);
    }

    /**
     * Runs the fixed script by elapsed tick t. spell is the point of the grid box nearest the
     * camera, and near (within 1400 blocks) makes many cues play unattenuated.
     */
    @Override
    protected void onTick(Minecraft mc, ClientLevel level, int t) {
        double dx;
        double dz;
        boolean cinematic = isCinematicActive();
        this.pastFoldSeen |= cinematic;
        // The first tick the cinematic is inactive after having been active sets foldedFlag; if
        // that happens before tick 672, the score and global cues are cut.
        if (this.pastFoldSeen && !cinematic && !this.foldedFlag) {
            this.foldedFlag = true;
            if (t < 672) {
                stopLoops();
            }
        }
        // Heights are sampled every 10 ticks and again at 461, so buildCells right after uses
        // current terrain.
        if (t % 10 == 0 || t == 461) {
            updateCellHeights(level, t);
        }
        if (t == 461) {
            buildCells(level);
        }
        Vec3 casterPos = getEntityPosition(level);
        Vec3 spell = clampToBox(EffectManager.getCameraPos());
        boolean near = EffectManager.getCameraPos().distanceTo(spell) < 1400.0d;
        if (t == 0) {
            if (this.isLocalViewer) {
                FlightPlan.TEXTURES.values().forEach(ParticleSpriteRenderer::prepare);
            }
            playCue(ModSounds.STAR_ARM, casterPos, 0.8f, 1.0f, cinematic);
        }
        if (t == 7) {
            playCue(ModSounds.STAR_PRESS, casterPos, 0.9f, 1.0f, cinematic);
        }
        // Score tracks only start while the cinematic is active; outside it the viewer hears the
        // individual cues gated on !cinematic instead.
        if (cinematic) {
            for (int i = 0; i < CUE_TICKS.length; i++) {
                if (t == CUE_TICKS[i]) {
                    playLoop(SOUND_CUES[i]);
                }
            }
        }
        if (t == 9) {
            if (!cinematic) {
                playCue(ModSounds.TESS_MARK, spell, 1.0f, 1.0f, false);
            }
            // 280 dust particles spread over the four edges of the grid, 70 per edge, with the
            // edge chosen by i2 % 4.
            for (int i2 = 0; i2 < 280; i2++) {
                double along = this.random.nextDouble() * this.SIZE;
                int edge = i2 % 4;
                if (edge == 0) {
                    dx = this.originX + along;
                } else if (edge == 1) {
                    dx = this.originX + this.SIZE;
                } else if (edge == 2) {
                    dx = this.originX + along;
                } else {
                    dx = this.originX;
                }
                if (edge == 0) {
                    dz = this.originZ;
                } else if (edge == 1) {
                    dz = this.originZ + along;
                } else if (edge == 2) {
                    dz = this.originZ + this.SIZE;
                } else {
                    dz = this.originZ + along;
                }
                // Colour runs along the diagonal: summed offsets from 0 to 2 * SIZE, times 7, over
                // 2 * SIZE + 1 always land in 0..6; SIZE 512 at the far corner gives 7168 / 1025 =
                // 6.99, index 6.
                spawnParticle(level, dust(PALETTE[(int) ((dx - this.originX + dz - this.originZ) * 7.0d / ((2 * this.SIZE) + 1))], 1.4f), heightAt(level, dx, dz).add(0.0d, 0.5d, 0.0d), 0.0d, 0.2d + (this.random.nextDouble() * 0.6d), 0.0d);
            }
        }
        if (t == 29 && !cinematic) {
            playCue(ModSounds.TESS_COUNTDOWN, spell, 1.0f, 1.0f, false);
        }
        // Overhead point at least 40 blocks above the camera for the emerge, sky and drop cues.
        Vec3 shear = new Vec3(spell.x, Math.max(spell.y, EffectManager.getCameraPos().y + 40.0d), spell.z);
        if (t == 278 && !cinematic) {
            playCue(ModSounds.TESS_EMERGE, shear, 1.0f, 1.0f, near);
        }
        if (t == 336 && !cinematic) {
            playCue(ModSounds.TESS_SKY, shear, 1.0f, 1.0f, near);
        }
        if (t == 392 && !cinematic) {
            playCue(ModSounds.TESS_DROP, shear, 1.0f, 1.0f, near);
        }
        if (t == 426) {
            if (!cinematic) {
                playCue(ModSounds.TESS_LAND, spell, 1.0f, 1.0f, near);
            }
            EffectManager.addFlash(getCenter(), 1.6f, 1600.0d);
            Vec3 centre = getCenter();
            // 500 particles on a disc of radius SIZE / 2, each thrown outward along its angle at
            // speed 2 to 7; every fifth one is white.
            for (int i3 = 0; i3 < 500; i3++) {
                double angle = this.random.nextDouble() * 3.141592653589793d * 2.0d;
                double speed = 2.0d + (this.random.nextDouble() * 5.0d);
                double radius = this.SIZE * 0.5d * this.random.nextDouble();
                Vec3 height = heightAt(level, centre.x + (Math.cos(angle) * radius), centre.z + (Math.sin(angle) * radius));
                spawnParticle(level, dust(i3 % 5 == 0 ? 16777215 : PALETTE[i3 % 7], 1.6f + (this.random.nextFloat() * 2.0f)), height.add(0.0d, 0.5d, 0.0d), Math.cos(angle) * speed, 0.2d + (this.random.nextDouble() * 0.8d), Math.sin(angle) * speed);
            }
        }
        if (t == 438 && !cinematic) {
            playCue(ModSounds.TESS_CRACK, spell, 1.0f, 1.0f, near);
        }
        // Shear dust every tick from 438 through 461.
        if (t >= 438 && t < 462) {
            spawnShearDust(level, t);
        }
        if (t == 462) {
            if (!cinematic) {
                playCue(ModSounds.TESS_SEVER, spell, 1.0f, 1.0f, near);
            }
            EffectManager.addFlash(getCenter(), 1.4f, 1200.0d);
        }
        // Waves start at ticks 474, 494, 514 and 534. Six ticks before each, a lurch plays with
        // volume easing from 0.8 to 1.0 and pitch from 1.1 to 0.9 across the waves, and focus
        // cells are chosen; each start adds a flash of strength 1.0 up to 1.75.
        for (int i4 = 0; i4 < 4; i4++) {
            int start = 474 + (i4 * 20);
            if (t == start - 6) {
                float phase = i4 / 3.0f;
                if (!cinematic) {
                    playAmbience(spell, Mth.lerp(phase, 0.8f, 1.0f), Mth.lerp(phase, 1.1f, 0.9f), near);
                }
                selectFocusCells(i4);
            }
            if (t == start) {
                EffectManager.addFlash(getCenter(), 1.0f + (0.25f * i4), 1200.0d);
            }
        }
        // At REVEAL_TICK the scheduled cube, wrap and lurch sounds fade out and are dropped from
        // tracking.
        if (t == 547) {
            for (FadingSound sound : this.scheduledSounds) {
                sound.fadeOut(2);
            }
            this.scheduledSounds.clear();
        }
        for (int i5 = 0; i5 < this.cellStartTick.length; i5++) {
            // Focus cells get a TESS_CUBE cue five ticks ahead, only when planned and before tick
            // 542, placed at the plan's centre.
            if (this.focusCells[i5] && t == this.cellStartTick[i5] - 5 && t < 542 && this.cellPlans[i5] != null) {
                int[] plan = this.cellPlans[i5];
                Vec3 at = new Vec3(this.originX + ((i5 % 8) * this.CELL_SIZE) + (this.CELL_SIZE * 0.5d), plan[0] + (plan[1] * 0.5d), this.originZ + ((i5 / 8) * this.CELL_SIZE) + (this.CELL_SIZE * 0.5d));
                playSegmentSound(ModSounds.TESS_CUBE, at, 1.0f, 0.9f + (this.random.nextFloat() * 0.2f), cinematic);
            }
            if (t == this.cellStartTick[i5]) {
                buildCell(level, i5);
                if (this.cellPanels[i5] != null) {
                    spawnCellParticles(level, i5);
                }
                if (this.cellSegments[i5] != null) {
                    spawnSegmentBurst(level, i5, cinematic, spell);
                }
            }
            // Segment sparks run every third tick for 40 ticks after a cell is built, and panel
            // dust every second tick for 120 ticks.
            if (this.cellSegments[i5] != null && t > this.cellStartTick[i5] && t < this.cellStartTick[i5] + 40 && t % 3 == 0) {
                spawnSparks(level, i5);
            }
            if (this.cellPanels[i5] != null && t > this.cellStartTick[i5] && t < this.cellStartTick[i5] + 120 && t % 2 == 0) {
                spawnDust(level, i5, t - this.cellStartTick[i5]);
            }
        }
        if (t >= 462 && t < 622) {
            spawnFoldParticles(level, t);
        }
        if (t == 554) {
            if (!cinematic) {
                playCue(ModSounds.TESS_FOLD, spell, 1.0f, 1.0f, near);
            }
            // Created only when no engine loop is held.
            if (this.engineLoop == null) {
                this.engineLoop = new ShootingStarLoopSound(this, getTopCenter());
                Minecraft.getInstance().getSoundManager().play(this.engineLoop);
            }
        }
        if (t == 562) {
            EffectManager.addFlash(getTopCenter(), 1.9f, 1600.0d);
            Vec3 apex = getTopCenter();
            for (int i6 = 0; i6 < 700; i6++) {
                // Normalised Gaussian vectors give directions spread evenly over the sphere.
                Vec3 dir = new Vec3(gaussian(1.0d), gaussian(1.0d), gaussian(1.0d)).normalize();
                double speed2 = 1.5d + (this.random.nextDouble() * 4.0d);
                spawnParticle(level, dust(i6 % 5 == 0 ? 16777215 : PALETTE[i6 % 7], 2.0f + (this.random.nextFloat() * 2.5f)), apex.add(dir.scale(this.random.nextDouble() * 6.0d)), dir.x * speed2, dir.y * speed2, dir.z * speed2);
            }
        }
        if (t == 592 && !cinematic) {
            playCue(ModSounds.TESS_AFTER, spell, 1.0f, 1.0f, false);
        }
        // Slow motes drift around the apex every third tick between 562 and 1162, both exclusive.
        if (t > 562 && t < 1162 && t % 3 == 0) {
            Vec3 apex2 = getTopCenter();
            spawnParticle(level, dust(PALETTE[this.random.nextInt(7)], 0.8f), apex2.add(gaussian(9.0d), gaussian(9.0d), gaussian(9.0d)), gaussian(0.02d), gaussian(0.02d), gaussian(0.02d));
        }
    }

    /**
     * Marks up to four cells nearest the camera among those whose start tick falls in this wave's
     * 20-tick window; index 2 covers ticks 514 to 533. Distance uses getCellCenter, which still
     * gives the sampled top before a cell is built.
     */
    private void selectFocusCells(int index) {
        Vec3 camera = EffectManager.getCameraPos();
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < this.cellStartTick.length; i++) {
            if (this.cellStartTick[i] >= 474 + (index * 20) && this.cellStartTick[i] < 474 + ((index + 1) * 20)) {
                candidates.add(Integer.valueOf(i));
            }
        }
        candidates.sort((a, b) -> {
            return Double.compare(getCellCenter(a.intValue()).distanceToSqr(camera), getCellCenter(b.intValue()).distanceToSqr(camera));
        });
        for (int i2 = 0; i2 < Math.min(4, candidates.size()); i2++) {
            this.focusCells[candidates.get(i2).intValue()] = true;
        }
    }

    /**
     * MOTION_BLOCKING_NO_LEAVES surface at (x, z), falling back to baseY when the heightmap reads
     * at or below the world floor.
     */
    private Vec3 heightAt(ClientLevel level, double x, double z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        return new Vec3(x, y > level.getMinY() ? y : this.baseY, z);
    }

    /**
     * Dust along the 9 grid lines in each direction; reach grows linearly, 107.5 for RADIUS 1 at
     * tick 448. A line offset d from the centre only shows dust once reach exceeds |d|, at reach -
     * |d| along it, so the front spreads outward from the central lines.
     */
    private void spawnShearDust(ClientLevel level, int t) {
        double reach = ((t - 438) / 20.0d) * 215.0d * this.RADIUS;
        for (int i = 0; i < 40; i++) {
            boolean alongZ = this.random.nextBoolean();
            int line = this.random.nextInt(9);
            double sign = this.random.nextBoolean() ? 1.0d : -1.0d;
            double travel = reach * sign;
            double displacement = (line * this.CELL_SIZE) - (this.SIZE * 0.5d);
            double beyond = Math.signum(travel) * Math.max(Math.abs(travel) - Math.abs(displacement), 0.0d);
            double dx = this.originX + (this.SIZE * 0.5d) + (alongZ ? beyond : displacement);
            double dz = this.originZ + (this.SIZE * 0.5d) + (alongZ ? displacement : beyond);
            // Particles outside the box, or less than one block from the crossing line, are
            // dropped.
            if (dx >= this.originX && dz >= this.originZ && dx <= this.originX + this.SIZE && dz <= this.originZ + this.SIZE && Math.abs(beyond) >= 1.0d) {
                Vec3 ground = heightAt(level, dx, dz);
                int side = (int) ((dx - this.originX + dz - this.originZ) * 7.0d / ((2 * this.SIZE) + 1));
                spawnParticle(level, dust(i % 3 == 0 ? 16777215 : PALETTE[Mth.clamp(side, 0, 6)], 1.2f + this.random.nextFloat()), ground.add(gaussian(0.6d), 0.3d, gaussian(0.6d)), gaussian(0.3d), 0.3d + (this.random.nextDouble() * 0.9d), gaussian(0.3d));
            }
        }
    }

    /**
     * 30 particles per tick before the first wave at 474 and 60 after, rising from up to 60 blocks
     * above groundY.
     */
    private void spawnFoldParticles(ClientLevel level, int t) {
        int count = t < 474 ? 30 : 60;
        for (int i = 0; i < count; i++) {
            double dx = this.originX + (this.random.nextDouble() * this.SIZE);
            double dz = this.originZ + (this.random.nextDouble() * this.SIZE);
            double dy = this.groundY + (this.random.nextDouble() * 60.0d);
            int side = Mth.clamp((int) ((dx - this.originX + dz - this.originZ) * 7.0d / ((2 * this.SIZE) + 1)), 0, 6);
            spawnParticle(level, dust(i % 6 == 0 ? 16777215 : PALETTE[side], 0.9f + (this.random.nextFloat() * 1.2f)), new Vec3(dx, dy, dz), gaussian(0.02d), 0.4d + (this.random.nextDouble() * 1.2d), gaussian(0.02d));
        }
    }

    /**
     * Burst when a cell is built: 90 coloured motes rising from the cell floor, 120 block chunks
     * falling through the column, and 60 chunks of whatever block sits at the panel bottom.
     */
    private void spawnCellParticles(ClientLevel level, int cell) {
        float[] panel = this.cellPanels[cell];
        double x0 = this.originX + ((cell % 8) * this.CELL_SIZE);
        double z0 = this.originZ + ((cell / 8) * this.CELL_SIZE);
        // Colour follows the cell's diagonal, mapping x + z from 0..14 onto 0..6; cell 27 (x 3, z
        // 3) gives 42 / 15 = 2.
        int mark = Mth.clamp((((cell % 8) + (cell / 8)) * 7) / 15, 0, 6);
        for (int i = 0; i < 90; i++) {
            double dx = x0 + (this.random.nextDouble() * this.CELL_SIZE);
            double dz = z0 + (this.random.nextDouble() * this.CELL_SIZE);
            spawnParticle(level, dust(i % 4 == 0 ? 16777215 : PALETTE[mark], 1.6f + (this.random.nextFloat() * 1.6f)), new Vec3(dx, this.cellGroundY[cell] + 1.0d + (this.random.nextDouble() * 4.0d), dz), gaussian(0.2d), 1.0d + (this.random.nextDouble() * 3.0d), gaussian(0.2d));
        }
        // Chunks fill from the cell floor up to the stack top measured from groundY, at least one
        // block tall; pickBlock types each chunk by its height.
        int fall = Math.max(this.groundY - this.cellGroundY[cell] + this.STACK_HEIGHT, 1);
        for (int i2 = 0; i2 < 120; i2++) {
            double dx2 = x0 + (this.random.nextDouble() * this.CELL_SIZE);
            double dz2 = z0 + (this.random.nextDouble() * this.CELL_SIZE);
            double dy = this.cellGroundY[cell] + (this.random.nextDouble() * fall);
            spawnParticle(level, new BlockParticleOption(ParticleTypes.BLOCK, pickBlock(dy)), new Vec3(dx2, dy, dz2), gaussian(0.4d), -0.4d - (this.random.nextDouble() * 1.2d), gaussian(0.4d));
        }
        for (int i3 = 0; i3 < 60; i3++) {
            double dx3 = x0 + (this.random.nextDouble() * this.CELL_SIZE);
            double dz3 = z0 + (this.random.nextDouble() * this.CELL_SIZE);
            // Air at the panel bottom yields no chunk, so fewer than 60 may appear.
            BlockState under = level.getBlockState(BlockPos.containing(dx3, panel[0] + 0.5d, dz3));
            if (!under.isAir()) {
                spawnParticle(level, new BlockParticleOption(ParticleTypes.BLOCK, under), new Vec3(dx3, panel[0] - 0.2d, dz3), gaussian(0.1d), -0.2d, gaussian(0.1d));
            }
        }
    }

    /**
     * Flash and cube-edge particles for a freshly built cell's segments, plus a TESS_WRAP cue
     * limited to one per four ticks and only before REVEAL_TICK.
     */
    private void spawnSegmentBurst(ClientLevel level, int cell, boolean cinematic, Vec3 anchor) {
        int side = 16;
        // getCellCenter already gives the panel's mid-height, so adding half the height again puts
        // this point on the panel's top face.
        Vec3 at = getCellCenter(cell).add(0.0d, this.cellPanels[cell][1] * 0.5d, 0.0d);
        if (this.tick - this.lastCueTick >= 4 && this.tick < REVEAL_TICK) {
            this.lastCueTick = this.tick;
            Vec3 listener = EffectManager.getCameraPos();
            Vec3 site = at;
            // Play the cue from the segment nearest to the listener
            for (int[] segment : this.cellSegments[cell]) {
                Vec3 mid = new Vec3(segment[3] + (side * 0.5d), segment[4] + (side * 0.5d), segment[5] + (side * 0.5d));
                site = mid.distanceToSqr(listener) < site.distanceToSqr(listener) ? mid : site;
            }
            playSegmentSound(ModSounds.TESS_WRAP, site, 1.0f, 0.9f + (this.random.nextFloat() * 0.2f), cinematic);
        }
        EffectManager.addFlash(at, 0.6f, 900.0d);
        for (int[] segment2 : this.cellSegments[cell]) {
            // Per-segment colour from its [7] plus the cell's column and row, wrapped into 0..6 by
            // floorMod so a negative [7] still gives a valid index.
            int side2 = Math.floorMod(segment2[7] + (cell % 8) + (cell / 8), 7);
            for (int i = 0; i < 18; i++) {
                double u = this.random.nextDouble() * side;
                // v in 0..11 picks one of the cube's 12 edges: v / 4 chooses the axis the edge
                // runs along, bits 0 and 1 choose which of the four parallel edges, and u is the
                // position along it.
                int v = this.random.nextInt(12);
                double a = (v & 1) == 0 ? 0.0d : side;
                double b = (v & 2) == 0 ? 0.0d : side;
                Vec3 point = switch (v / 4) {
                    case 0 -> {
                        yield new Vec3(segment2[3] + u, segment2[4] + a, segment2[5] + b);
                    }
                    case 1 -> {
                        yield new Vec3(segment2[3] + a, segment2[4] + u, segment2[5] + b);
                    }
                    default -> {
                        yield new Vec3(segment2[3] + a, segment2[4] + b, segment2[5] + u);
                    }
                };
                spawnParticle(level, dust(i % 3 == 0 ? 16777215 : PALETTE[side2], 1.4f + (this.random.nextFloat() * 1.6f)), point, gaussian(0.15d), gaussian(0.15d), gaussian(0.15d));
            }
            // Ten chunks drop from each segment's underside, typed by pickBlock as if 40 blocks
            // lower.
            for (int i2 = 0; i2 < 10; i2++) {
                Vec3 point2 = new Vec3(segment2[3] + (this.random.nextDouble() * side), segment2[4] - 0.2d, segment2[5] + (this.random.nextDouble() * side));
                spawnParticle(level, new BlockParticleOption(ParticleTypes.BLOCK, pickBlock(segment2[4] - 40.0d)), point2, gaussian(0.05d), -0.3d, gaussian(0.05d));
            }
        }
    }

    /**
     * Each call gives every segment a one-in-three chance of four sparks on its vertical edges,
     * all in one palette colour.
     */
    private void spawnSparks(ClientLevel level, int cell) {
        int side = 16;
        for (int[] segment : this.cellSegments[cell]) {
            if (this.random.nextInt(3) == 0) {
                int phase = this.random.nextInt(7);
                for (int i = 0; i < 4; i++) {
                    Vec3 point = new Vec3(segment[3] + (this.random.nextBoolean() ? 0.0d : side), segment[4] + (this.random.nextDouble() * side), segment[5] + (this.random.nextBoolean() ? 0.0d : side));
                    spawnParticle(level, dust(PALETTE[phase], 2.2f), point, 0.0d, 0.0d, 0.0d);
                }
            }
        }
    }

    /**
     * Debris type by height: above baseY - 5 dirt, above Y 0 stone with one in five andesite,
     * otherwise deepslate with one in six tuff.
     */
    private BlockState pickBlock(double y) {
        Block block;
        if (y > this.baseY - 5) {
            block = Blocks.DIRT;
        } else if (y > 0.0d) {
            block = this.random.nextInt(5) == 0 ? Blocks.ANDESITE : Blocks.STONE;
        } else {
            block = this.random.nextInt(6) == 0 ? Blocks.TUFF : Blocks.DEEPSLATE;
        }
        return block.defaultBlockState();
    }

    /**
     * Falling-dust trail from the block at the panel bottom; spots where that block is air spawn
     * nothing.
     */
    private void spawnDust(ClientLevel level, int cell, int age) {
        float[] panel = this.cellPanels[cell];
        double x0 = this.originX + ((cell % 8) * this.CELL_SIZE);
        double z0 = this.originZ + ((cell / 8) * this.CELL_SIZE);
        // Count thins with age: 8 at age 0, 4 at age 64, and 1 from age 112 on.
        int wave = Math.max(1, 8 - (age / 16));
        for (int i = 0; i < wave; i++) {
            double dx = x0 + (this.random.nextDouble() * this.CELL_SIZE);
            double dz = z0 + (this.random.nextDouble() * this.CELL_SIZE);
            BlockState under = level.getBlockState(BlockPos.containing(dx, panel[0] + 0.5d, dz));
            if (!under.isAir()) {
                spawnParticle(level, new BlockParticleOption(ParticleTypes.FALLING_DUST, under), new Vec3(dx, panel[0] - 0.1d, dz), 0.0d, -0.05d, 0.0d);
            }
        }
    }

    /**
     * Adds the world and sky layers until the eased cutscene progress covers the view (0.999) and
     * the space layer once it exceeds 0.001, so both draw during the transition.
     */
    @Override
    public void collectRenderables(RenderContext ctx, List<RenderElement> out) {
        float t = getElapsedTicks(ctx);
        float raw = getCinematicProgress(ctx.getPartialTick());
        float blend = CutsceneManager.blendFor(this.cinematic);
        // A NaN progress or near-zero blend counts as no cutscene and leaves e at 0.
        boolean cutscene = !Float.isNaN(raw) && blend > 0.001f;
        float e = cutscene ? Orbit.ease(raw) * blend : 0.0f;
        if (e < 0.999f) {
            addWorldLayer(ctx, out, t);
            addSkyLayer(ctx, out, t);
        }
        if (e > 0.001f) {
            float unitSeed = this.seedUnit;
            out.add(new RenderElement("tess_space", s -> {
                FlightPlan.TEXTURES.forEach(s::setSampler);
                Orbit.renderSky(raw, e, unitSeed, uniformSetter(s));
            }));
        }
    }

    /**
     * Routes each named uniform by array length: 1 to 4 floats become a float or vector, and any
     * other length, including empty, goes out as a float array.
     */
    private static BiConsumer<String, float[]> uniformSetter(UniformSink s) {
        return (name, values) -> {
            switch (values.length) {
                case 1:
                    s.setFloat(name, values[0]);
                    return;
                case 2:
                    s.setVec2(name, values[0], values[1]);
                    return;
                case 3:
                    s.setVec3(name, values[0], values[1], values[2]);
                    return;
                case 4:
                    s.setVec4(name, values[0], values[1], values[2], values[3]);
                    return;
                default:
                    s.setFloatArray(name, values);
                    return;
            }
        };
    }

    /**
     * Clamped cubic ease, 0 below 0 and 1 above 1; smoothstep(0.25) is 0.15625.
     */
    static float smoothstep(float x) {
        float u = Mth.clamp(x, 0.0f, 1.0f);
        return u * u * (3.0f - (2.0f * u));
    }

    /**
     * Four band weights that grow linearly with seconds elapsed and fade to zero between ticks 562
     * and 582; t 400 gives 18, 11, 6 and 3.6.
     */
    static double[] bandWeights(float t) {
        double l = t / 20.0d;
        double f = 1.0d - smoothstep((t - 562.0f) / 20.0f);
        return new double[]{0.9d * l * f, 0.55d * l * f, 0.3d * l * f, 0.18d * l * f};
    }

    /**
     * Ring scale eases from 30 to 8.125 between ticks 562 and 586, times scaleOf(RADIUS).
     */
    double getScale(float t) {
        return Mth.lerp(smoothstep((t - 562.0f) / 24.0f), 30.0d, 8.125d) * TesseractCarver.scaleOf(this.RADIUS);
    }

    /**
     * Sky layer for ticks 280 to 466. Orbit.sample's values are used in order as the engine's Y
     * offset, size, stretch, mouth Y offset and brightness; both points sit over the grid centre
     * above baseY and are made camera-relative before the lambda captures them.
     */
    private void addSkyLayer(RenderContext ctx, List<RenderElement> out, float t) {
        if (t < 280.0f || t > 466.0f) {
            return;
        }
        double[] sample = Orbit.sample(t, this.RADIUS);
        Vec3 c = getCenter();
        Vec3 eng = ctx.toCameraRelative(new Vec3(c.x, this.baseY + sample[0], c.z));
        Vec3 mouth = ctx.toCameraRelative(new Vec3(c.x, this.baseY + sample[3], c.z));
        float engSize = (float) sample[1];
        float engStretch = (float) sample[2];
        float engBright = (float) sample[4];
        float engFade = window(t, 284.0f, 312.0f, 436.0f, 466.0f);
        float milkyFade = window(t, 280.0f, 284.0f, 286.0f, 298.0f);
        float timeSec = t / 20.0f;
        // 192 floats filled by Sectors.fill and sent as the Eng array.
        float[] engComets = new float[192];
        Sectors.fill(t, engComets);
        out.add(new RenderElement("tess_sky", s -> {
            s.setSampler("MilkyTop", FlightPlan.TEXTURES.get("MilkyTop"));
            s.setVec4("S0", timeSec, engFade, engStretch, milkyFade);
            s.setVec4("MouthC", (float) mouth.x, (float) mouth.y, (float) mouth.z, engBright);
            s.setVec4("EngC", (float) eng.x, (float) eng.y, (float) eng.z, engSize);
            s.setVec3("EngX", 1.0f, 0.0f, 0.0f);
            s.setVec3("EngY", 0.0f, 1.0f, 0.0f);
            s.setVec3("EngZ", 0.0f, 0.0f, 1.0f);
            s.setVec3("KeyDir", -0.42f, 0.82f, 0.39f);
            s.setVec3("KeyCol", 2.2f, 2.09f, 1.94f);
            s.setFloatArray("Eng", engComets);
        }));
    }

    /**
     * World layer for ticks 8 to 1262, the effect's lifetime; every value is computed here and
     * captured by the lambda, which only hands them to the shader.
     */
    private void addWorldLayer(RenderContext ctx, List<RenderElement> out, float t) {
        if (t < 8.0f || t > 1262.0f) {
            return;
        }
        Vec3 apex = getTopCenter();
        double[] weights = bandWeights(t);
        double scale = getScale(t);
        // The ring grows in over six ticks from the landing at 426; before that, every ring point
        // collapses onto the apex.
        float grow = smoothstep((t - 426.0f) / 6.0f);
        // 16 ring points of four floats each: camera-relative position plus Orbit.sampleRing's
        // fourth value.
        float[] ringPts = new float[64];
        for (int i = 0; i < 16; i++) {
            double[] point = Orbit.sampleRing(i, weights);
            Vec3 p = ctx.toCameraRelative(apex.add(point[0] * scale * grow, point[1] * scale * grow, point[2] * scale * grow));
            ringPts[i * 4] = (float) p.x;
            ringPts[(i * 4) + 1] = (float) p.y;
            ringPts[(i * 4) + 2] = (float) p.z;
            ringPts[(i * 4) + 3] = (float) point[3];
        }
        float[] footprint = new float[256];
        Vec3 cam = ctx.getCameraPos();
        for (int i2 = 0; i2 < 64; i2++) {
            float[] panel = this.cellPanels[i2];
            boolean live = panel != null && t >= this.cellStartTick[i2];
            // Four floats per cell: seconds since build, panel bottom relative to camera Y, height
            // and footprint; cells not yet built send -1 seconds and CELL_SIZE as footprint.
            footprint[i2 * 4] = live ? (t - this.cellStartTick[i2]) / 20.0f : -1.0f;
            footprint[(i2 * 4) + 1] = live ? (float) (panel[0] - cam.y) : 0.0f;
            footprint[(i2 * 4) + 2] = live ? panel[1] : 0.0f;
            footprint[(i2 * 4) + 3] = live ? panel[2] : this.CELL_SIZE;
        }
        Vec3 anchor = ctx.toCameraRelative(new Vec3(this.originX, this.baseY, this.originZ));
        float mapFade = window(t, 9.0f, 10.5f, 962.0f, 1162.0f);
        float rise = smoothstep((t - 426.0f) / 8.0f);
        float spin = smoothstep((t - 426.0f + 1.0f) / 2.0f);
        // Phase clocks read -1 before their tick and seconds since it afterwards.
        float fallT = t >= 426.0f ? (t - 426.0f) / 20.0f : -1.0f;
        float collapseT = t >= 438.0f ? (t - 438.0f) / 20.0f : -1.0f;
        float foldT = t >= 462.0f ? (t - 462.0f) / 20.0f : -1.0f;
        float lateT = t >= 562.0f ? (t - 562.0f) / 20.0f : -1.0f;
        float squash = window(t, 428.0f, 448.0f, 562.0f, 582.0f);
        float collapse = smoothstep((t - 562.0f) / 24.0f);
        // gone stays 1 until 562, eases to 0.4 over 100 ticks, then fades out between 862 and
        // 1162; t 1012 gives 0.4 times 0.5, so 0.2.
        float gone = t < 562.0f ? 1.0f : Mth.lerp(smoothstep((t - 562.0f) / 100.0f), 1.0f, 0.4f) * (1.0f - smoothstep((t - 562.0f - 300.0f) / 300.0f));
        float groundRel = (float) (this.groundY - cam.y);
        float apexRel = (float) (apex.y - cam.y);
        float timeSec2 = t / 20.0f;
        float unit = this.seedUnit;
        float growth = (float) getGrowth(t);
        float baseFade = window(t, 422.0f, 452.0f, 722.0f, 882.0f);
        float radius = (float) this.RADIUS;
        float seamA = Math.round(20.0d * this.RADIUS);
        // Four blocks above the world floor, relative to camera Y.
        float floorRel = (float) ((this.minY + 4) - cam.y);
        out.add(new RenderElement("tess_world", s -> {
            s.setFloatArray("Pts", ringPts);
            s.setFloatArray("Cubes", footprint);
            s.setVec3("Grid", anchor);
            s.setVec4("P0", timeSec2, unit, mapFade, rise);
            s.setVec4("P1", collapseT, foldT, lateT, growth);
            s.setVec4("P2", groundRel, squash, collapse, gone);
            s.setVec4("P3", apexRel, this.SIZE, baseFade, radius);
            s.setVec4("P4", spin, fallT, seamA, floorRel);
        }));
    }

    /**
     * Growth over seconds since tick 29, held after 261 ticks (13.05 s, tick 290): a linear term
     * plus a cubic that ends at 3.4 * peak / 3; at tick 290 this gives 7.83 + 14.79 = 22.62.
     */
    static double getGrowth(double t) {
        if (t < 29.0d) {
            return 0.0d;
        }
        double peak = 13.05d;
        double life = Math.min(t - 29.0d, 261.0d) / 20.0d;
        double ratio = life / peak;
        return 0.6d * life + 3.4d * peak * ratio * ratio * ratio / 3.0d;
    }

    /**
     * Writes this frame's glow: cutscene flashes through applyFlash, then, unless the eased
     * cutscene is past half, the timeline of world glows, each merged with max or addColor so
     * overlapping phases keep the strongest.
     */
    @Override
    public void submitRender(RenderContext ctx, GlowState glow) {
        float t = getElapsedTicks(ctx);
        float raw = getCinematicProgress(ctx.getPartialTick());
        float blend = CutsceneManager.blendFor(this.cinematic);
        boolean cutscene = !Float.isNaN(raw) && blend > 0.001f;
        if (cutscene) {
            applyFlash(glow, raw, blend);
        }
        if (cutscene && Orbit.ease(raw) > 0.5f) {
            return;
        }
        Vec3 camera = ctx.getCameraPos();
        // Outside the cutscene, glows weaken with distance from the box: 1 inside it, 0.5 at 600
        // blocks, and the 0.2 floor from 960 blocks on.
        float near = cutscene ? 1.0f : (float) Mth.clamp(1.0d - (camera.distanceTo(clampToBox(camera)) / 1200.0d), 0.2d, 1.0d);
        float mark = (t - 9.0f) / 20.0f;
        if (mark >= 0.0f && mark < 1.0f) {
            glow.addColor(15268095, ((float) Math.exp(-mark * 6.0d)) * 0.2f * near);
            glow.haze = Math.max(glow.haze, ((float) Math.exp(-mark * 4.0d)) * 0.35f * near);
        }
        float emergeFlash = window(t, 280.0f, 286.0f, 292.0f, 312.0f);
        glow.haze = Math.max(glow.haze, emergeFlash * 0.7f * near);
        glow.glow = Math.max(glow.glow, emergeFlash * 0.25f * near);
        float dropFlash = window(t, 288.0f, 308.0f, 394.0f, 398.0f);
        glow.glow = Math.max(glow.glow, dropFlash * 0.12f * near);
        float drop = Mth.clamp((t - 398.0f) / 28.0f, 0.0f, 1.0f);
        if (t >= 398.0f && t < 426.0f) {
            glow.rim = Math.max(glow.rim, drop * drop * 0.8f * near);
            glow.haze = Math.max(glow.haze, drop * 1.2f * near);
            glow.glow = Math.max(glow.glow, (0.2f + ((drop * drop) * 0.9f)) * near);
        }
        boostGlow(glow, window(t, 423.0f, 424.0f, 425.0f, 426.0f) * 0.6f, 0.0f);
        float landed = (t - 426.0f) / 20.0f;
        if (landed >= 0.0f && landed < 2.5f) {
            // The first 0.05 s after landing is a white flash; after that RING_A plays its 2 steps
            // of SPEED_FACTOR each.
            if (landed < 0.05f) {
                glow.addColor(16777215, 5.0f * near);
            } else if (landed - 0.05f < RING_A_SEQUENCE.length * SPEED_FACTOR) {
                emitSequence(glow, landed - 0.05f, getCenter().add(0.0d, 40.0d, 0.0d), near, SPEED_FACTOR, RING_A_SEQUENCE);
                // spread is set to 12 when unset and otherwise capped at 12.
                glow.spread = glow.spread > 0.0f ? Math.min(glow.spread, 12.0f) : 12.0f;
            }
            // Colour cycles through the palette nine steps per second while its strength decays.
            glow.addColor(PALETTE[(int) (landed * 9.0f) % 7], ((float) Math.exp((-landed) * 5.0d)) * 0.7f * near);
            glow.glow = Math.max(glow.glow, window(landed, 0.0f, 0.02f, 0.6f, 2.0f) * 1.5f * near);
            glow.halo = Math.max(glow.halo, 0.8f * window(landed, 0.0f, 0.1f, 0.8f, 2.5f));
        }
        float shear = window(t, 438.0f, 442.0f, 460.0f, 462.0f);
        glow.glow = Math.max(glow.glow, shear * (0.2f + (0.4f * (t - 438.0f) / 24.0f)) * near);
        glow.haze = Math.max(glow.haze, shear * 0.5f * near);
        glow.rim = Math.max(glow.rim, shear * shear * 0.25f * near);
        boostGlow(glow, window(t, 457.0f, 459.0f, 461.0f, 462.0f) * 0.6f, 0.0f);
        // Ring B at the sever (462) sits 10 above the grid centre; ring C plays once per wave 60
        // above, its sequence rotated by the wave index, with power 0.63, 0.7, 0.77 and 0.84.
        applyRing(glow, (t - 462.0f) / 20.0f, RING_B_SEQUENCE, 0, getCenter().add(0.0d, 10.0d, 0.0d), near, 1.0f);
        for (int i = 0; i < 4; i++) {
            applyRing(glow, ((t - 474.0f) - (i * 20)) / 20.0f, RING_C_SEQUENCE, i, getCenter().add(0.0d, 60.0d, 0.0d), near, 0.7f * (0.9f + (0.1f * i)));
        }
        float collapse = window(t, 474.0f, 480.0f, 552.0f, 562.0f);
        glow.glow = Math.max(glow.glow, collapse * 0.2f * near);
        glow.halo = Math.max(glow.halo, collapse * 0.35f);
        boostGlow(glow, window(t, 554.0f, 557.0f, 561.0f, 562.0f) * 0.7f, 0.0f);
        float rippleT = (t - 562.0f) / 20.0f;
        // Fold ripple from 562, lasting 8 s around the apex: a white flash, then RING_D with rim
        // and haze alternating each step, then slower colour cycling, halo, shimmer and pulse.
        if (rippleT >= 0.0f && rippleT < 8.0f) {
            if (rippleT < 0.06f) {
                glow.addColor(16777215, 6.5f);
            } else if (rippleT - 0.06f < RING_D_SEQUENCE.length * SPEED_FACTOR) {
                emitSequence(glow, rippleT - 0.06f, getTopCenter(), 1.0f, SPEED_FACTOR, RING_D_SEQUENCE);
                int step = (int) ((rippleT - 0.06f) / SPEED_FACTOR);
                glow.spread = glow.spread > 0.0f ? Math.min(glow.spread, 12.0f) : 12.0f;
                glow.rim = Math.max(glow.rim, step % 2 == 0 ? 1.0f : 0.3f);
                glow.haze = Math.max(glow.haze, step % 2 == 0 ? 0.5f : 1.8f);
            }
            glow.addColor(PALETTE[(int) (rippleT * 5.0f) % 7], ((float) Math.exp((-rippleT) * 2.5d)) * 0.9f);
            glow.glow = Math.max(glow.glow, window(rippleT, 0.0f, 0.02f, 1.0f, 1.8f) * 1.9f);
            glow.halo = Math.max(glow.halo, 1.1f * window(rippleT, 0.0f, 0.1f, 3.0f, 8.0f));
            glow.shimmer = Math.max(glow.shimmer, 1.0f + (1.2f * window(rippleT, 0.0f, 0.1f, 2.0f, 6.0f)));
            glow.pulse = Math.max(glow.pulse, 0.2f * window(rippleT, 0.5f, 1.0f, 3.0f, 6.0f));
        }
    }

    /**
     * One ring glow at age seconds, inactive outside 0 to 2.5 s: a 0.05 s white flash, the rotated
     * sequence with rim alternating per step, then decaying colour, glow, haze and halo.
     */
    private static void applyRing(GlowState glow, float age, int[] sequence, int phase, Vec3 where, float near, float power) {
        if (age < 0.0f || age >= 2.5f) {
            return;
        }
        if (age < 0.05f) {
            glow.addColor(16777215, 4.5f * near * power);
        } else if (age - 0.05f < sequence.length * SPEED_FACTOR) {
            // Rotate the sequence so each ring starts at a different offset
            int[] order = new int[sequence.length];
            for (int i = 0; i < order.length; i++) {
                // RING_C with phase 1 becomes 27, 35, 31, 33.
                order[i] = sequence[(i + phase) % sequence.length];
            }
            emitSequence(glow, age - 0.05f, where, near, SPEED_FACTOR, order);
            int step = (int) ((age - 0.05f) / SPEED_FACTOR);
            glow.spread = glow.spread > 0.0f ? Math.min(glow.spread, 12.0f) : 12.0f;
            glow.rim = Math.max(glow.rim, (step % 2 == 0 ? 0.9f : 0.25f) * near);
        }
        // phase * 2 offsets the colour cycle so successive waves start on different palette
        // entries.
        glow.addColor(PALETTE[(int) ((age * 9.0f) + (phase * 2)) % 7], ((float) Math.exp((-age) * 5.0d)) * 0.8f * near);
        glow.glow = Math.max(glow.glow, window(age, 0.0f, 0.02f, 0.5f, 2.0f) * 1.2f * near * power);
        glow.haze = Math.max(glow.haze, window(age, 0.0f, 0.02f, 0.4f, 1.5f) * 1.2f * near);
        glow.halo = Math.max(glow.halo, 0.75f * window(age, 0.0f, 0.1f, 1.0f, 2.5f));
    }

    /**
     * Cutscene glow keyed to the cinematic progress raw rather than t: the veil follows the eased
     * blend, and fixed progress windows add rim, haze, glow and colour flashes.
     */
    private void applyFlash(GlowState glow, float raw, float blend) {
        float base = Orbit.ease(raw) * blend;
        glow.veil = Math.max(glow.veil, base);
        if (base > 0.001f) {
            glow.halo = Math.max(glow.halo, 0.6f);
        }
        float a = window(raw, 62.0f, 72.0f, 108.0f, 118.0f);
        glow.rim = Math.max(glow.rim, a * 0.25f);
        float b = window(raw, 118.0f, 121.0f, 124.0f, 130.0f);
        glow.haze = Math.max(glow.haze, b * 1.6f);
        glow.glow = Math.max(glow.glow, b * 0.25f);
        glow.addColor(15788287, b * 0.15f);
        float c = window(raw, 150.0f, 154.0f, 160.0f, 180.0f);
        glow.glow = Math.max(glow.glow, c * 0.2f);
        float road = window(raw, 210.0f, 230.0f, 256.0f, 262.0f);
        glow.rim = Math.max(glow.rim, road * 0.18f);
        glow.glow = Math.max(glow.glow, road * 0.15f);
        float cut = window(raw, 248.0f, 249.0f, 250.0f, 256.0f);
        glow.haze = Math.max(glow.haze, cut * 1.2f);
        glow.addColor(16777215, cut * 0.3f);
        float d = window(raw, 262.0f, 270.0f, 288.0f, 290.0f);
        glow.rim = Math.max(glow.rim, d * 0.7f);
        glow.glow = Math.max(glow.glow, d * 0.35f);
        float arriveFlash = window(raw, 288.0f, 290.0f, 291.0f, 296.0f);
        glow.haze = Math.max(glow.haze, arriveFlash * 0.8f);
        float post = Mth.clamp((raw - 336.0f) / 22.0f, 0.0f, 1.0f);
        if (raw >= 336.0f && raw < 358.0f) {
            glow.rim = Math.max(glow.rim, post * post * 0.6f);
        }
        glow.addColor(16777215, window(raw, 357.0f, 358.0f, 358.6f, 362.0f) * 1.2f);
    }

    @Override
    EffectHit getSpan(float partialTick) {
        float point = this.tick + partialTick;
        // Keyframes of (tick, size): point falls in the first pair whose range holds it and is
        // smoothstepped between their sizes; before 0 or from 652 on it keeps the last key's
        // -0.35. Point 10 lies in 9..16 and gives about -1.47.
        float[][] keys = {new float[]{0.0f, -0.35f}, new float[]{4.0f, -1.4f}, new float[]{9.0f, -1.4f}, new float[]{16.0f, -2.7f}, new float[]{40.0f, -2.7f}, new float[]{60.0f, -1.3f}, new float[]{622.0f, -1.3f}, new float[]{652.0f, -0.35f}};
        float size = keys[keys.length - 1][1];
        int i = 0;
        while (true) {
            if (i >= keys.length - 1) {
                break;
            } else if (point < keys[i][0] || point >= keys[i + 1][0]) {
                i++;
            } else {
                size = Mth.lerp(smoothstep((point - keys[i][0]) / (keys[i + 1][0] - keys[i][0])), keys[i][1], keys[i + 1][1]);
                break;
            }
        }
        return EffectHit.of(size, -0.12f, 0.0f).scaled(window(point, 0.0f, 3.0f, 648.0f, 656.0f));
    }

    @Override
    boolean contains(Vec3 pos) {
        // True only during ticks 457 to 461 and 554 to 561, and then only within 1400 blocks of
        // the box.
        if ((this.tick < 457 || this.tick >= 462) && (this.tick < 554 || this.tick >= 562)) {
            return false;
        }
        return pos.distanceTo(clampToBox(pos)) < 1400.0d;
    }

    /**
     * HUD title and subtitle from tick 9 up to 602, for a player within 300 blocks of the box.
     */
    @Override
    public void drawHud(GuiGraphicsExtractor graphics, RenderContext ctx) {
        float t = getElapsedTicks(ctx);
        Minecraft mc = ctx.getMinecraft();
        if (mc.player == null || t < 9.0f || t >= 602.0f) {
            return;
        }
        Vec3 player = mc.player.position();
        if (player.distanceTo(clampToBox(player)) > 300.0d) {
            return;
        }
        float cx = GuiScale.scaledWidth(graphics) / 2.0f;
        TessRenderer.ColorSampler accent = TessRenderer.createSampler(t * 0.03f, 1.6f, 0.2f, 1.0f);
        TessRenderer.ColorSampler low = TessRenderer.ColorSampler.solid(-1326254598);
        // Fades in over 8 ticks from tick 9 and out between 592 and 602.
        float alpha = Mth.clamp((t - 9.0f) / 8.0f, 0.0f, 1.0f) * (1.0f - Mth.clamp((t - 562.0f - 30.0f) / 10.0f, 0.0f, 1.0f));
        String title;
        String sub;
        if (t < 462.0f) {
            title = "DIMENSIONAL SHEAR INBOUND";
            // Countdown to the sever at 462 in seconds, divided by rate; t 262 at rate 1 prints
            // T−10.00, and 5.5 s prints 05.50.
            sub = String.format(Locale.ROOT, "T\u2212%05.2f   64 CELLS", Float.valueOf(((462.0f - t) / 20.0f) / this.rate));
        } else {
            int severed = 0;
            for (int i = 0; i < this.cellStartTick.length; i++) {
                // Counts cells whose start tick has been reached, whether or not they produced a
                // panel.
                severed += t >= this.cellStartTick[i] ? 1 : 0;
            }
            title = t < 474.0f ? "SEVERED" : t < 562.0f ? "ASCENSION" : "FOLDED";
            sub = t < 562.0f ? String.format(Locale.ROOT, "%02d / %02d CELLS", Integer.valueOf(severed), 64) : "W-AXIS LOCKED";
        }
        TessRenderer.drawVignette(graphics, cx, 40.0f, (TessRenderer.textWidth(graphics, TessRenderer.FontPreset.LABEL, title, 1.1f, 2.6f) * 0.5f) + 70.0f, 24.0f, alpha * 0.45f);
        TessRenderer.drawText(graphics, TessRenderer.FontPreset.LABEL, title, cx, 34.0f, 0.5f, 1.1f, 2.6f, accent, alpha, 1.0f);
        TessRenderer.drawText(graphics, TessRenderer.FontPreset.MONO, sub, cx, 50.0f, 0.5f, 0.85f, 0.4f, low, alpha, 1.0f);
    }

    /**
     * Draws the cutscene HUD only while this effect has a cinematic progress value.
     */
    public void drawDimming(GuiGraphicsExtractor graphics, RenderContext ctx) {
        float raw = getCinematicProgress(ctx.getPartialTick());
        if (Float.isNaN(raw)) {
            return;
        }
        ShootingStarHud2.render(graphics, ctx, this, raw, CutsceneManager.blendFor(this.cinematic));
    }
}
