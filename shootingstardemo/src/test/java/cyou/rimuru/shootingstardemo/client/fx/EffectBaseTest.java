/*
 * Tests for the effects' shared client parts, all driving one shared game and reading back what
 * its client recorded: the texts drawn into a class_332 frame, the cloud cells a class_9955 built,
 * the sound manager's played log, and the arm angles of a rendered player model. The tests share
 * static state (the game, ShootingStarHud, ImpactTracker, EffectManager), so some set it up or
 * tear it down themselves: the cloud test clears ImpactTracker first, the pose test ends with
 * EffectManager.reset(), and the projection test puts the player's look back.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.util.List;
import net.minecraft.class_1007;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_4063;
import net.minecraft.class_591;
import net.minecraft.class_9955;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The effects' shared parts: the cast banner, cloud holes, stretched and fading sounds, the caster's pose. */
class EffectBaseTest {
    /**
     * Every test here drives this one game, so state left by one test is seen by the next.
     */
    static final Launcher game = TestGame.get();

    @Test
    void bannerShowsTheLastTwoCastsThenGoes() {
        // Three casts in a row. The banner keeps only the last two, so GUNGNIR, the first, must be
        // gone from it.
        class_243 here = game.client.field_1724.method_73189();
        ShootingStarHud.spawn(ShootingStarModel.GUNGNIR, false, here);
        ShootingStarHud.spawn(ShootingStarModel.SEVEN_STARS, false, here);
        ShootingStarHud.spawn(ShootingStarModel.TESSERACT, false, here);
        for (int i = 0; i < 10; i++) ShootingStarHud.tick();
        List<String> texts = banner();
        assertFalse(texts.contains(ShootingStarModel.GUNGNIR.getDisplayName()));
        assertTrue(texts.contains(ShootingStarModel.SEVEN_STARS.getDisplayName()));
        assertTrue(texts.contains(ShootingStarModel.TESSERACT.getDisplayName()));
        // The group line is drawn upper case with its own spacing, so both sides drop their spaces
        // before they are compared.
        assertTrue(texts.stream().anyMatch(t -> t.replace(" ", "").equals(ShootingStarModel.TESSERACT.getGroup().toUpperCase().replace(" ", ""))));
        // After 71 ticks in all, the banner is expected to draw nothing.
        for (int i = 0; i < 61; i++) ShootingStarHud.tick();
        assertEquals(List.of(), banner());
    }

    static List<String> banner() {
        // The HUD is drawn into a fresh 1280x720 frame at partial tick 0, and only the strings it
        // drew are kept.
        class_332 g = new class_332(1280, 720);
        ShootingStarHud.render(g, 0F);
        return g.texts().stream().map(class_332.Text::text).toList();
    }

    @Test
    void impactPunchesCloudCellsThatComeBack() {
        ImpactTracker.clear();
        class_9955 clouds = new class_9955(class_9955.overcast());
        class_243 impact = new class_243(1000, 0, 1000);
        ImpactTracker.addImpact(impact, 5000, 2, 100, 0.3F);
        // Builds the clouds at time 5010, ten ticks after the impact added at 5000, with the
        // impact's position passed in.
        clouds.method_62168(-1, class_4063.FANCY, 192F, impact, 5010, 0F);
        List<class_243> open = clouds.builtCells();
        // No cell whose centre lies within 20 blocks of the impact, measured across x and z, is
        // built. At least one cell beyond 60 blocks still is.
        assertTrue(open.stream().noneMatch(c -> Math.hypot(c.field_1352 - impact.field_1352, c.field_1350 - impact.field_1350) < 20));
        assertTrue(open.stream().anyMatch(c -> Math.hypot(c.field_1352 - impact.field_1352, c.field_1350 - impact.field_1350) > 60));
        // The hole is round: the cells north and south of it, in the impact's own column, stay.
        assertTrue(open.stream().anyMatch(c -> Math.abs(c.field_1352 - impact.field_1352) < 12 && Math.abs(c.field_1350 - impact.field_1350) > 60), open.toString());
        // Past the fade (3600 + 1800 ticks) the impact is dropped and every cell is built again.
        clouds.method_62168(-1, class_4063.FANCY, 192F, impact, 5000 + 5401, 0F);
        // The build itself drops the expired impact, since nothing clears the tracker between the
        // two builds.
        assertFalse(ImpactTracker.hasImpacts());
        // 17 * 17 = 289 is the full grid, built only when no hole is cut.
        assertEquals(17 * 17, clouds.builtCells().size());
    }

    @Test
    void stretchedSoundPlaysAtItsRateAndFadingSoundsFade() {
        // Stretched sounds need the stretcher's sink to be set up.
        assertNotNull(SoundStretcher.sink);
        class_2960 arm = class_2960.method_60655("shooting_star_demo", "star_arm");
        // Rate 1F is the unstretched reference, and only its buffer's frame count is kept.
        int plain = play(new BeamSound(1F, arm, class_3419.field_15248, 1F, 1F, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5476, 0, 0, 0, true)).buffer().frames();
        // At rate 2F the sound is played from stretch/200/, the rate as a percentage, and its
        // buffer has half the frames. For example, 1000 plain frames give 500.
        class_1144.Played fast = play(new BeamSound(2F, arm, class_3419.field_15248, 1F, 1F, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5476, 0, 0, 0, true));
        assertEquals("shooting_star_demo:stretch/200/star_arm", fast.file().method_4767().toString());
        assertEquals(Math.round(plain / 2F), fast.buffer().frames());

        // This sound fades in over 4 ticks: it starts at volume 0 and reaches 1 after four game
        // ticks.
        FadingSoundInstance fading = new FadingSoundInstance(1F, arm, 1F, 4, class_1113.class_1114.field_5476, 0, 0, 0, true);
        play(fading);
        assertEquals(0F, fading.volume());
        for (int i = 0; i < 4; i++) game.tick();
        assertEquals(1F, fading.volume(), 1e-6);
        // A two-tick fade-out, then one spare tick, after which the sound manager no longer
        // reports the sound.
        fading.fadeOut(2);
        for (int i = 0; i < 3; i++) game.tick();
        assertFalse(game.client.method_1483().method_4877(fading));
    }

    static class_1144.Played play(class_1113 sound) {
        game.client.method_1483().method_4873(sound);
        List<class_1144.Played> played = game.client.method_1483().played();
        // Returns the last entry of the played log, which is this sound only if playing it
        // appended an entry.
        return played.get(played.size() - 1);
    }

    @Test
    void effectClockAndPoseReachTheCastersArms() {
        int caster = game.client.field_1724.method_5628();
        // The caster strikes at (40, -57, 40) with step rate 3, so the effect's clock runs at
        // speed 3.
        StarStrikeEffectTest.send(caster, 40, 40);
        for (int i = 0; i < 3; i++) game.tick();
        TimedEffect effect = EffectManager.findEffect(ShootingStarModel.THE_SHOOTING_STAR);
        assertEquals(3F, effect.getSpeed());
        float before = effect.timeAt(0F);
        game.tick();
        // One game tick moves the effect's time on by its speed, 3.
        assertEquals(before + 3F, effect.timeAt(0F), 1e-4);

        CasterPose pose = EffectManager.findPose(caster, 0F);
        // The player model's field_3401 angles must equal the pose's x and y times its scale,
        // while field_27433 stays at 0.
        class_591 model = new class_1007().render(game.client.field_1724, 0F);
        assertEquals(pose.scale() * pose.x(), model.field_3401.field_3654, 1e-5);
        assertEquals(pose.scale() * pose.y(), model.field_3401.field_3675, 1e-5);
        assertEquals(0F, model.field_27433.field_3654);
        // Reset so the tests that follow don't find this effect.
        EffectManager.reset();
    }

    @Test
    void pointAheadOfTheCameraProjectsToTheScreenCentre() {
        // The look is saved so it can be put back.
        float yaw = game.client.field_1724.method_36454(), pitch = game.client.field_1724.method_36455();
        game.look(60F, 20F);
        game.tick(); // a frame: LevelRendererMixin hands the matrices over, renderWorld builds the view-projection
        // A point 10 blocks along the player's look vector, measured from the camera.
        class_243 ahead = EffectManager.getCameraPos().method_1019(game.client.field_1724.method_5720().method_1021(10.0));
        class_332 g = new class_332(1280, 720);
        float[] point = EffectManager.projectToScreen(ahead, g);
        // The look is restored before the asserts, so a failed assert still leaves the player as
        // it was.
        game.look(yaw, pitch);
        assertNotNull(point);
        // Within one scaled pixel of the screen's centre on each axis.
        assertEquals(GuiScale.scaledWidth(g) / 2F, point[0], 1F);
        assertEquals(GuiScale.scaledHeight(g) / 2F, point[1], 1F);
    }
}
