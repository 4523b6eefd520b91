/*
 * Draws the timed overlay for the Gungnir strike, choosing what to show purely from globalTick.
 * render draws the corner brackets, clock, impact countdown and target coordinates, then hands off
 * to one phase method per tick window. Several phases share drawTrackMarkers, which projects the
 * sky scene's callouts through the local projectToScreen. Colors are packed ARGB ints built once
 * in render from the shared alpha and passed down, and layout uses the virtual size from GuiScale.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/** Heads-up overlay for the Gungnir strike sequence. */
final class GungnirHud {
    private static final int COLOR_ORANGE = 0xFF5A1F;
    private static final int COLOR_PALE = 0xFFE2CC;
    private static final int COLOR_CYAN = 0x7FE2FF;
    private static final int COLOR_WHITE = 0xFFFFFF;
    /**
     * The systems list draws these top to bottom. Each row's online threshold depends on its index
     * and on the array length, so adding labels shifts when every row turns online.
     */
    private static final String[] SYSTEM_LABELS = {
        "MAGNETOSPHERE TAP", "COIL BANK A", "COIL BANK B", "COIL BANK C",
        "COIL BANK D", "BREECH", "TRACK SYNC"
    };

    private GungnirHud() {
    }

    static void render(class_332 context, RenderContext renderContext, GungnirStrikeFx strike, float globalTick, float alpha) {
        class_327 font = renderContext.client().field_1772;
        int width = GuiScale.scaledWidth(context);
        int height = GuiScale.scaledHeight(context);
        // The HUD stays hidden until alpha passes about 0.19 and is fully opaque from about 0.81;
        // an alpha of 0.5 gives 0.5.
        float hudAlpha = class_3532.method_15363(alpha * 1.6f - 0.3f, 0.0f, 1.0f);
        if (hudAlpha <= 0.01f) {
            return;
        }
        // From tick 292 up to 362 nothing at all is drawn, not even the frame or the clock; the
        // last branch picks up at 362.
        if (globalTick >= 292.0f && globalTick < 362.0f) {
            return;
        }
        // Alpha goes into the top byte of each ARGB color, and pale uses 55% of it.
        int a = (int) (hudAlpha * 255);
        // This is true on one of every 13 steps of tick*3, briefly swapping the header to the pale
        // color.
        boolean flicker = ((int) (globalTick * 3)) % 13 == 0;
        int orange = (a << 24) | COLOR_ORANGE;
        int pale = ((int) (a * 0.55f) << 24) | COLOR_PALE;
        int white = (a << 24) | COLOR_WHITE;
        int marginX = 12;
        int marginY = 12;
        int bracketLength = 22;
        // The last two arguments are direction signs that mirror one bracket shape into all four
        // screen corners.
        StarHud.drawCross(context, marginX, marginY, bracketLength, 1, 1, orange);
        StarHud.drawCross(context, width - marginX, marginY, bracketLength, -1, 1, orange);
        StarHud.drawCross(context, marginX, height - marginY, bracketLength, 1, -1, orange);
        StarHud.drawCross(context, width - marginX, height - marginY, bracketLength, -1, -1, orange);
        StarHud.drawScaledText(context, font, "UPLINK // SS-03 > GUNGNIR", marginX + 6, marginY + 6, flicker ? pale : orange, 1.0f);
        StarHud.drawScaledText(context, font, String.format(Locale.ROOT, "T+%05.2f", globalTick / 20.0f), marginX + 6, marginY + 17, pale, 1.0f);
        // The countdown is the seconds left until tick 322, divided by the strike speed and
        // clamped at zero; at tick 122 with speed 2 it reads T-05.00.
        StarHud.drawTextRight(context, font,
            globalTick < 322.0f
                ? String.format(Locale.ROOT, "IMPACT T-%05.2f", Math.max(0.0f, (322.0f - globalTick) / 20.0f / strike.getSpeed()))
                : "IMPACT CONFIRMED",
            width - marginX - 6, marginY + 6, orange, 1.0f);
        class_243 target = strike.getPosition();
        StarHud.drawTextRight(context, font, String.format(Locale.ROOT, "TARGET %d / %d / %d", class_3532.method_15357(target.field_1352), class_3532.method_15357(target.field_1351), class_3532.method_15357(target.field_1350)), width - marginX - 6, height - marginY - 14, pale, 1.0f);
        if (globalTick < 54.0f) {
            if (globalTick >= 9.0f) {
                // This projects a point half a block above the target; a null result skips the
                // lock reticle.
                float[] projected = EffectManager.projectToScreen(target.method_1031(0.0, 0.5, 0.0), context);
                if (projected != null) {
                    // pulse runs from 0 to 1 over ticks 9 to 17, so the bracket radius closes from
                    // 60 to 9.
                    float pulse = class_3532.method_15363((globalTick - 9.0f) / 8.0f, 0.0f, 1.0f);
                    int radius = (int) class_3532.method_16439(pulse, 60.0f, 9.0f);
                    StarHud.drawCornerBrackets(context, (int) projected[0], (int) projected[1], radius, orange);
                    StarHud.drawScaledText(context, font, "KINETIC LOCK", (int) projected[0] + radius + 4, (int) projected[1] - 9, orange, 1.0f);
                    // Range is doubled to show a diameter.
                    StarHud.drawScaledText(context, font, String.format(Locale.ROOT, "ZONE \u00d8%d \u00b7 PLANE TO GROUND", (int) (strike.range * 2.0f)), (int) projected[0] + radius + 4, (int) projected[1] + 1, pale, 1.0f);
                }
            }
        } else if (globalTick < 110.0f) {
            drawRangeScale(context, font, globalTick, width, height, a, orange, pale);
        } else if (globalTick < 146.0f) {
            drawAcceleratorPhase(context, font, globalTick, width, height, a, orange, pale, white);
        } else if (globalTick < 168.0f) {
            drawPayloadPhase(context, font, globalTick, width, height, a, orange, pale, white);
        } else if (globalTick < 252.0f) {
            drawLapPhase(context, font, globalTick, width, height, a, orange, pale, white);
        } else if (globalTick < 262.0f) {
            boolean blink = ((int) (globalTick / 1.5f)) % 2 == 0;
            StarHud.drawBracketedText(context, font, "RELEASE", width / 2, height / 2 - 70, blink ? white : orange, 3.0f);
        } else if (globalTick < 292.0f) {
            drawTerminalPhase(context, font, globalTick, width, height, a, orange, pale, white);
        } else if (globalTick >= 362.0f) {
            // The closing summary fades in over the ten ticks after 362 (322 plus 40); at tick 367
            // it is at half alpha.
            float hold = class_3532.method_15363((globalTick - 322.0f - 40.0f) / 10.0f, 0.0f, 1.0f);
            int holdAlpha = (int) (a * hold);
            StarHud.drawBracketedText(context, font, "IMPACT CONFIRMED", width / 2, height - marginY - 52, (holdAlpha << 24) | COLOR_ORANGE, 2.0f);
            StarHud.drawTextCentered(context, font, String.format(Locale.ROOT, "ZONE \u00d8%d PLANED \u00b7 SPIRE STANDING \u00b7 %d M", (int) (strike.range * 2.0f), 384), width / 2, height - marginY - 28, (holdAlpha << 24) | COLOR_PALE, 1.25f);
        }
    }

    private static int[] projectToScreen(ShootingStarSky.Frame frame, SkyMath.Vec3 point, int width, int height) {
        // depth is the component along the forward axis; points at or behind the eye plane are
        // dropped.
        double depth = point.dot(frame.forward());
        if (depth <= 1.0e-12) {
            return null;
        }
        double tan = Math.tan(Math.toRadians(frame.fovDegrees()) * 0.5);
        // Both axes divide by the same half-angle tangent and are later scaled by half the screen
        // height, so fovDegrees acts as the vertical field of view and pixels stay square. With a
        // 90 degree fov, a point 10 ahead and 5 right gives localX 0.5, a quarter of the screen
        // height right of center.
        double localX = point.dot(frame.right()) / (depth * tan);
        double localY = point.dot(frame.up()) / (depth * tan);
        // Points beyond 1.9 horizontally or 1.05 vertically, in half-height units, count as off
        // screen; the wider horizontal limit leaves room for wide screens.
        if (Math.abs(localX) > 1.9 || Math.abs(localY) > 1.05) {
            return null;
        }
        return new int[]{(int) (width / 2.0 + localX * height / 2.0), (int) (height / 2.0 - localY * height / 2.0)};
    }

    private static void drawTrackMarkers(class_332 context, class_327 font, float globalTick, int width, int height, int a, int orange, int pale) {
        ShootingStarSky.Frame frame = ShootingStarSky.frameAt(globalTick);
        for (ShootingStarSky.Callout callout : ShootingStarSky.callouts(globalTick)) {
            int[] projected = projectToScreen(frame, callout.anchor(), width, height);
            if (projected == null) {
                continue;
            }
            // Callouts for the target or the breech, or whose detail mentions SS-03, get the
            // orange primary color; all others are cyan.
            boolean primary = callout.title().equals("TARGET") || callout.title().equals("BREECH") || callout.detail().contains("SS-03");
            int color = primary ? orange : ((a << 24) | COLOR_CYAN);
            StarHud.drawCornerBrackets(context, projected[0], projected[1], 7, color);
            StarHud.drawScaledText(context, font, callout.title(), projected[0] + 11, projected[1] - 9, color, 1.0f);
            StarHud.drawScaledText(context, font, callout.detail(), projected[0] + 11, projected[1] + 1, pale, 1.0f);
        }
    }

    private static void drawRangeScale(class_332 context, class_327 font, float globalTick, int width, int height, int a, int orange, int pale) {
        drawTrackMarkers(context, font, globalTick, width, height, a, orange, pale);
        double distance = ShootingStarSky.distanceKm(globalTick);
        // Distance is floored at 1 km so the logarithm stays non-negative; 35,000 km gives
        // exponent 4.
        int exponent = (int) Math.floor(Math.log10(Math.max(distance, 1.0)));
        StarHud.drawScaledText(context, font, String.format(Locale.ROOT, "SCALE 10^%d KM", exponent), 18, height - 40, orange, 1.5f);
        StarHud.drawScaledText(context, font, String.format(Locale.ROOT, "RANGE %,.0f KM", distance), 18, height - 24, pale, 1.0f);
        // This is the position within the current decade. For 35,000 km it is log10(3.5), about
        // 0.544, filling about 65 of the 120 px bar above the thin pale base line.
        float fraction = (float) (Math.log10(Math.max(distance, 1.0)) - exponent);
        context.method_25294(18, height - 46, 18 + 120, height - 45, pale);
        context.method_25294(18, height - 48, 18 + (int) (120 * fraction), height - 45, orange);
        if (globalTick >= 84.0f && globalTick < 100.0f) {
            boolean blink = ((int) (globalTick / 2.0f)) % 2 == 0;
            StarHud.drawBracketedText(context, font, "RELAY \u00b7 JUPITER 5.2 AU", width / 2, 30, blink ? orange : pale, 1.5f);
        }
    }

    private static void drawAcceleratorPhase(class_332 context, class_327 font, float globalTick, int width, int height, int a, int orange, int pale, int white) {
        drawTrackMarkers(context, font, globalTick, width, height, a, orange, pale);
        float titleAlpha = fadeWindow(globalTick, 113.0f, 116.0f, 130.0f, 136.0f);
        if (titleAlpha > 0.01f) {
            int titleColor = (int) (a * titleAlpha);
            // The title jitters horizontally by up to 6 px until tick 119, then holds still.
            int shake = globalTick < 119.0f ? (int) (Math.sin(globalTick * 91.0) * 6.0) : 0;
            StarHud.drawTextCentered(context, font, "THE SHOOTING STAR", width / 2 + shake, height / 2 - 96, (titleColor << 24) | COLOR_ORANGE, 4.0f);
            StarHud.drawTextCentered(context, font, "SS-03 GUNGNIR \u00b7 MASS DRIVER \u00b7 JUPITER \u00b7 RING 1.22 RJ \u00b7 536,000 KM ROUND", width / 2, height / 2 - 54, (titleColor << 24) | COLOR_PALE, 1.25f);
        }
        if (globalTick >= 124.0f) {
            float charge = ShootingStarSky.glowEnvelope(globalTick);
            // charge is shown as a fraction of 670,000 coils, and the label switches to ONLINE
            // only once charge reaches 0.999.
            int coils = (int) (charge * 670_000.0f);
            StarHud.drawBracketedText(context, font, charge < 0.999f ? "ACCELERATOR WAKING" : "ACCELERATOR ONLINE", width / 2, 30, charge < 0.999f && ((int) (globalTick / 2.0f)) % 2 == 0 ? pale : orange, 1.5f);
            StarHud.drawTextCentered(context, font, String.format(Locale.ROOT, "COILS %,d / 670,000", coils), width / 2, height - 60, white, 1.25f);
            int leftX = width - 170;
            int topY = height / 2 - 50;
            StarHud.drawScaledText(context, font, "SYSTEMS", leftX, topY - 14, pale, 1.0f);
            for (int i = 0; i < SYSTEM_LABELS.length; i++) {
                // Row i comes online at charge (i + 0.5) / 7, so at a charge of 0.5 rows 0 to 3
                // are online.
                boolean online = charge >= (i + 0.5f) / SYSTEM_LABELS.length;
                int y = topY + i * 11;
                StarHud.drawScaledText(context, font, SYSTEM_LABELS[i], leftX, y, online ? ((a << 24) | COLOR_CYAN) : pale, 1.0f);
                StarHud.drawTextRight(context, font, online ? "ONLINE" : "\u00b7 \u00b7 \u00b7", leftX + 150, y, online ? ((a << 24) | COLOR_CYAN) : pale, 1.0f);
            }
        }
    }

    private static void drawPayloadPhase(class_332 context, class_327 font, float globalTick, int width, int height, int a, int orange, int pale, int white) {
        int topY = height / 2 - 40;
        StarHud.drawScaledText(context, font, "PAYLOAD", 24, topY, pale, 1.0f);
        StarHud.drawScaledText(context, font, "GUNGNIR", 24, topY + 12, orange, 2.0f);
        StarHud.drawScaledText(context, font, "LENGTH 1,020 M \u00b7 \u00d8 36 M", 24, topY + 34, white, 1.0f);
        StarHud.drawScaledText(context, font, "MASS 9.1E10 KG \u00b7 W-OS LATTICE", 24, topY + 45, white, 1.0f);
        StarHud.drawScaledText(context, font, "CORE: INERT \u00b7 NO WARHEAD", 24, topY + 56, pale, 1.0f);
        // LOADING blinks until tick 160, then BREECH LOCKED shows steadily.
        boolean locked = globalTick >= 160.0f;
        boolean blink = ((int) (globalTick / 2.0f)) % 2 == 0;
        StarHud.drawBracketedText(context, font, locked ? "BREECH LOCKED" : "LOADING", width / 2, 30, locked || blink ? orange : pale, 1.5f);
    }

    private static void drawLapPhase(class_332 context, class_327 font, float globalTick, int width, int height, int a, int orange, int pale, int white) {
        double laps = ShootingStarSky.orbitTurns(globalTick);
        // The lap shown is the current one-based lap, capped so it never reads past 7 / 7.
        int lap = Math.min(7, (int) Math.floor(laps) + 1);
        // The label flashes white during the first 0.12 of each lap from the second lap on.
        boolean flash = laps - Math.floor(laps) < 0.12 && laps >= 1.0;
        StarHud.drawBracketedText(context, font, String.format(Locale.ROOT, "LAP %d / %d", lap, 7), width / 2, 30, flash ? white : orange, 2.0f);
        // The value is printed as a fraction of c and also sets the bar length, with 1.0 filling
        // the full 220 px.
        double velocity = ShootingStarSky.hazeOpacity(globalTick);
        StarHud.drawTextCentered(context, font, String.format(Locale.ROOT, "VELOCITY %.4f c", velocity), width / 2, height - 64, white, 1.5f);
        int barWidth = 220;
        context.method_25294(width / 2 - barWidth / 2, height - 44, width / 2 + barWidth / 2, height - 43, pale);
        context.method_25294(width / 2 - barWidth / 2, height - 46, width / 2 - barWidth / 2 + (int) (barWidth * velocity), height - 43, orange);
        for (int initial = 1; initial <= 7; initial++) {
            // Seven 12 px markers are spaced 20 px apart, from 60 px left of center to 60 px
            // right. Marker n lights once laps reaches n.
            int tickX = width / 2 - 60 + (initial - 1) * 20;
            context.method_25294(tickX, height - 34, tickX + 12, height - 30, laps >= initial ? orange : pale);
        }
    }

    private static void drawTerminalPhase(class_332 context, class_327 font, float globalTick, int width, int height, int a, int orange, int pale, int white) {
        drawTrackMarkers(context, font, globalTick, width, height, a, orange, pale);
        double distance = ShootingStarSky.distanceKm(globalTick);
        StarHud.drawTextCentered(context, font, String.format(Locale.ROOT, "RANGE %,.0f KM", distance), width / 2, height - 64, white, 1.5f);
        StarHud.drawTextCentered(context, font, String.format(Locale.ROOT, "VELOCITY %.4f c", ShootingStarSky.hazeOpacity(globalTick)), width / 2, height - 44, pale, 1.0f);
        // The debris banner blinks from tick 264 to 277, then the terminal banner holds from 282
        // until render stops calling this at 292.
        if (globalTick >= 264.0f && globalTick < 277.0f) {
            boolean blink = ((int) (globalTick / 1.5f)) % 2 == 0;
            StarHud.drawBracketedText(context, font, "DEBRIS FIELD \u00b7 MAIN BELT", width / 2, 30, blink ? orange : pale, 1.5f);
        } else if (globalTick >= 282.0f) {
            StarHud.drawBracketedText(context, font, "TERMINAL \u00b7 SOL-3", width / 2, 30, orange, 1.5f);
        }
    }

    /**
     * The envelope rises from 0 to 1 between rise0 and rise1 and falls back to 0 between fall0 and
     * fall1. With the title window (113, 116, 130, 136), tick 133 gives 1 × 0.5 = 0.5.
     */
    private static float fadeWindow(float globalTick, float rise0, float rise1, float fall0, float fall1) {
        float rise = class_3532.method_15363((globalTick - rise0) / (rise1 - rise0), 0.0f, 1.0f);
        float fall = class_3532.method_15363((globalTick - fall0) / (fall1 - fall0), 0.0f, 1.0f);
        return rise * (1.0f - fall);
    }
}
