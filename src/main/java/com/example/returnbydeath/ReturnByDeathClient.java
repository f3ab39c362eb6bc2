/*
 * Client-side logic for the Return by Death mod. Server packets are read on arrival and applied
 * through client.execute; they start a black flash, freeze movement input for a number of ticks,
 * reset an entity's death visuals, and store stress and sanity values on field_1724. Per-tick
 * handlers enforce the input freeze, run a hold-to-choose selector steered by vertical mouse
 * motion and submitted on key release, and periodically report whether movement input is active.
 * The HUD callback draws a stress gauge, the selector overlay and the flash. All of this shares
 * the static fields below.
 */
package com.example.returnbydeath;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_4050;
import net.minecraft.class_744;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
public class ReturnByDeathClient implements ClientModInitializer {
    /**
     * Total flash length, 280 ms. It is compared against System.nanoTime differences in
     * renderFlash.
     */
    private static final long FLASH_DURATION_NANOS = 280_000_000L;
    /**
     * Fraction of the flash held fully opaque: 0.35 × 280 ms = 98 ms before the fade begins.
     */
    private static final float SOLID_BLACK_PORTION = 0.35f;
    /**
     * The accumulated bias must pass ±8 before the selection changes. Inside that band the
     * previous selection is kept.
     */
    private static final double SOCIAL_CHOICE_DEADZONE = 8.0;
    /**
     * Clamp on the accumulated bias. From the +96 limit, the mouse must travel 104 units back (to
     * below −8) before the selection flips.
     */
    private static final double SOCIAL_CHOICE_MAX_BIAS = 96.0;
    private static final int SOCIAL_CHOICE_FILL_COLOR = 0x70FFFFFF;
    private static final int SOCIAL_CHOICE_SELECTED_FILL_COLOR = 0x90FFFFFF;
    private static final int SOCIAL_CHOICE_LINE_COLOR = 0xE6000000;
    private static final int SOCIAL_CHOICE_TEXT_COLOR = 0xF0000000;
    private static final int SOCIAL_CHOICE_SHADOW_COLOR = 0x80FFFFFF;
    /**
     * Each texture identifier is built in the ReturnByDeathMod.MOD_ID namespace.
     */
    private static final class_2960 STRESS_MEN_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/stress_men.png");
    private static final class_2960 STRESS_RED_LINE_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/stress_red_line.png");
    private static final class_2960 STRESS_YELLOW_ARROW_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/stress_yellow_arrow.png");
    private static final class_2960 SANITY_FULL_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/sanity_full.png");
    private static final class_2960 SANITY_HALF_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/sanity_half.png");
    private static final class_2960 SANITY_EMPTY_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/sanity_empty.png");
    /**
     * Gauge size in real screen pixels. screenPixelsToHudUnits converts it to GUI units, as it
     * does the margin, gap and offset below.
     */
    private static final int STRESS_HUD_SCREEN_SIZE = 100;
    /**
     * drawScaledStressTexture samples a sourceSize square and declares the texture as that same
     * size, so these values are treated as the images' full dimensions.
     */
    private static final int STRESS_MEN_TEXTURE_SIZE = 512;
    private static final int STRESS_RED_LINE_TEXTURE_SIZE = 512;
    private static final int STRESS_YELLOW_ARROW_TEXTURE_SIZE = 100;
    private static final int STRESS_HUD_SCREEN_MARGIN = 8;
    private static final int STRESS_HUD_HOTBAR_LEFT_GAP = 20;
    private static final int STRESS_HUD_BOTTOM_OFFSET = 45;
    private static final int STRESS_GREEN_TINT = 0xFF063A19;
    /**
     * Easing rate per second. At 60 fps, deltaSeconds ≈ 0.0167, so blend = 1 − e^(−0.2) ≈ 0.18 of
     * the remaining gap per frame.
     */
    private static final float STRESS_FILL_SMOOTHNESS = 12.0f;
    /**
     * Fractions of the gauge size that place the dial centre and the radius of the arc the arrow
     * follows.
     */
    private static final float STRESS_ARROW_CENTER_X = 0.499f;
    private static final float STRESS_ARROW_CENTER_Y = 0.505f;
    private static final float STRESS_ARROW_RADIUS = 0.448f;
    /**
     * Ten icons of two half-units each cover 20 half-units. A spacing of 8 with an icon size of 9
     * makes neighbouring icons overlap by one pixel.
     */
    private static final int SANITY_ICONS = 10;
    private static final int SANITY_ICON_SIZE = 9;
    private static final int SANITY_ICON_SPACING = 8;
    private static final int SANITY_ROW_SPACING = 10;
    /**
     * Ticks between repeat sends of an unchanged movement-input state.
     */
    private static final int MANUAL_MOVEMENT_INPUT_SYNC_INTERVAL_TICKS = 5;

    private static class_304 socialChoiceKey;
    /**
     * Zero means no flash is running. renderFlash resets it to zero when the flash ends.
     */
    private static long flashStartedAtNanos;
    /**
     * Remaining frozen ticks. Zero or less means input is not frozen.
     */
    private static int frozenInputTicks;
    private static boolean socialChoiceOpen;
    /**
     * Mouse Y from the previous tick, used to turn absolute position into a per-tick delta.
     */
    private static double lastMouseY;
    private static double socialChoiceBias;
    private static SocialChoice selectedSocialChoice = SocialChoice.PRESSURE;
    /**
     * Selection from the last release. openSocialChoice reopens the selector on it.
     */
    private static SocialChoice lastSubmittedSocialChoice = SocialChoice.PRESSURE;
    /**
     * Eased gauge value. It may drift slightly outside 0–1, but callers get a clamped copy.
     */
    private static float displayedStressPressure;
    /**
     * Zero marks the first frame, which makes updateDisplayedStressPressure snap instead of ease.
     */
    private static long lastStressHudNanos;
    private static boolean lastSentManualMovementInput;
    private static int manualMovementInputSyncTicks;

    @Override
    public void onInitializeClient() {
        // Default key: left control (GLFW key code 341)
        socialChoiceKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.return-by-death.social_choice",
                class_3675.class_307.field_1668,
                341,
                "category.return-by-death"
        ));

        // Each receiver reads its payload inside the handler and queues the effect with
        // client.execute, so static state and field_1724/field_1687 are changed on the client
        // thread.
        ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.ROLLBACK_FLASH_PACKET_ID, (client, handler, buf, responseSender) ->
                client.execute(ReturnByDeathClient::triggerFlash)
        );

        ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.FREEZE_INPUT_PACKET_ID, (client, handler, buf, responseSender) -> {
            // The tick count is read here, outside the queued lambda, and captured by value.
            int ticks = buf.method_10816();
            client.execute(() -> freezeInput(ticks));
        });

        ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.DEATH_VISUAL_RESET_PACKET_ID, (client, handler, buf, responseSender) -> {
            int entityId = buf.method_10816();
            client.execute(() -> resetDeathVisual(client, entityId));
        });

        // If field_1724 is still null when the task runs, the value is dropped rather than stored
        // anywhere.
        ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.STRESS_SYNC_PACKET_ID, (client, handler, buf, responseSender) -> {
            double stress = buf.readDouble();
            client.execute(() -> {
                if (client.field_1724 != null) {
                    ((PlayerStressData) client.field_1724).returnByDeath$setStress(stress);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.SANITY_SYNC_PACKET_ID, (client, handler, buf, responseSender) -> {
            double sanity = buf.readDouble();
            client.execute(() -> {
                if (client.field_1724 != null) {
                    ((PlayerStressData) client.field_1724).returnByDeath$setSanity(sanity);
                }
            });
        });

        // Movement input is cleared at both the start and the end of each frozen tick, so no input
        // set in between survives into the tick.
        ClientTickEvents.START_CLIENT_TICK.register(ReturnByDeathClient::clearFrozenInputAtTickStart);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            tickFrozenInput(client);
            tickSocialChoice(client);
            tickManualMovementInputSync(client);
        });

        // Draw order matters: the flash is drawn last so its black overlay covers the gauge and
        // the selector.
        HudRenderCallback.EVENT.register((context, tickDelta) -> {
            renderStressHud(context, tickDelta);
            renderSocialChoice(context, tickDelta);
            renderFlash(context, tickDelta);
        });
    }

    private static void triggerFlash() {
        // A new packet during a running flash restarts it from full black.
        flashStartedAtNanos = System.nanoTime();
    }

    private static void freezeInput(int ticks) {
        // Keeps the longer freeze. With 20 ticks left, a new 5-tick request leaves 20. Input is
        // cleared at once instead of waiting for the next tick.
        frozenInputTicks = Math.max(frozenInputTicks, ticks);
        clearMovementInput(class_310.method_1551());
    }

    /**
     * Looks up entityId in field_1687 and acts only on class_1309 instances. It does nothing if
     * field_1687 is null or the id resolves to another type.
     */
    private static void resetDeathVisual(class_310 client, int entityId) {
        if (client.field_1687 == null) {
            return;
        }

        class_1297 entity = client.field_1687.method_8469(entityId);
        if (!(entity instanceof class_1309 livingEntity)) {
            return;
        }

        livingEntity.field_6213 = 0;
        livingEntity.field_6235 = 0;
        livingEntity.method_18380(class_4050.field_18076);
        // Only when the entity is field_1724 itself and method_6032 reports zero or less is
        // method_6033(1.0f) applied.
        if (livingEntity == client.field_1724 && livingEntity.method_6032() <= 0.0f) {
            livingEntity.method_6033(1.0f);
        }
    }

    private static void clearFrozenInputAtTickStart(class_310 client) {
        // Nothing to clear outside a freeze, so normal input passes through untouched.
        if (frozenInputTicks <= 0) {
            return;
        }

        clearMovementInput(client);
    }

    /**
     * Clears, then counts down. A 3-tick freeze is cleared on three end-of-tick passes, after
     * which isInputFrozen returns false.
     */
    private static void tickFrozenInput(class_310 client) {
        if (frozenInputTicks <= 0) {
            return;
        }

        clearMovementInput(client);

        frozenInputTicks--;
    }

    /**
     * Public so other classes can test the freeze state.
     */
    public static boolean isInputFrozen() {
        return frozenInputTicks > 0;
    }

    private static void clearMovementInput(class_310 client) {
        if (client.field_1724 != null) {
            clearMovementInput(client.field_1724.field_3913);
        }
    }

    /**
     * Zeroes the two float axes and two flags. isManualMovementInputActive reads these plus four
     * more flags, which are left as they are here.
     */
    public static void clearMovementInput(class_744 input) {
        input.field_3905 = 0.0f;
        input.field_3907 = 0.0f;
        input.field_3904 = false;
        input.field_3903 = false;
    }

    /**
     * State is reset whenever sending is impossible, so re-enabling starts the counter from zero.
     */
    private static void tickManualMovementInputSync(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null || !isStressSystemEnabled(client)) {
            lastSentManualMovementInput = false;
            manualMovementInputSyncTicks = 0;
            return;
        }
        if (!ClientPlayNetworking.canSend(ReturnByDeathMod.MANUAL_MOVEMENT_INPUT_PACKET_ID)) {
            lastSentManualMovementInput = false;
            manualMovementInputSyncTicks = 0;
            return;
        }

        boolean active = isManualMovementInputActive(client.field_1724.field_3913);
        // The counter rises before the check. An unchanged state is therefore resent on the fifth
        // tick (counter 1 to 5), while a change is sent on the very tick it happens.
        manualMovementInputSyncTicks++;
        if (active == lastSentManualMovementInput && manualMovementInputSyncTicks < MANUAL_MOVEMENT_INPUT_SYNC_INTERVAL_TICKS) {
            return;
        }

        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(active);
        ClientPlayNetworking.send(ReturnByDeathMod.MANUAL_MOVEMENT_INPUT_PACKET_ID, buffer);
        lastSentManualMovementInput = active;
        // The counter restarts after every send, whether the send was a change or a repeat.
        manualMovementInputSyncTicks = 0;
    }

    /**
     * The 0.001 threshold on the axes ignores tiny float residue, so near-zero values count as
     * idle.
     */
    private static boolean isManualMovementInputActive(class_744 input) {
        return input.field_3910
                || input.field_3909
                || input.field_3908
                || input.field_3906
                || input.field_3904
                || input.field_3903
                || Math.abs(input.field_3905) > 0.001f
                || Math.abs(input.field_3907) > 0.001f;
    }

    /**
     * Requires field_1724, field_1687 and a SOCIAL_CHOICE_PACKET_ID channel the server accepts.
     * When method_1542() is false, that channel check alone decides. Otherwise
     * ReturnByDeathMod.isStressSystemEnabled on method_1576() decides.
     */
    private static boolean isStressSystemEnabled(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        if (!ClientPlayNetworking.canSend(ReturnByDeathMod.SOCIAL_CHOICE_PACKET_ID)) {
            return false;
        }
        if (!client.method_1542()) {
            return true;
        }

        return ReturnByDeathMod.isStressSystemEnabled(client.method_1576());
    }

    private static void tickSocialChoice(class_310 client) {
        // With no field_1724 or field_1687, or while field_1755 is set, the selector closes
        // without submitting, so any pending choice is dropped.
        if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
            closeSocialChoice(false);
            return;
        }

        if (!isStressSystemEnabled(client)) {
            closeSocialChoice(false);
            return;
        }

        // Holding the key opens the selector on the first tick and updates it on later ticks.
        // Releasing it submits and then closes.
        boolean pressed = socialChoiceKey != null && socialChoiceKey.method_1434();
        if (pressed) {
            if (!socialChoiceOpen) {
                openSocialChoice(client);
            } else {
                updateSocialChoice(client);
            }
        } else if (socialChoiceOpen) {
            submitSocialChoice();
            closeSocialChoice(false);
        }
    }

    private static void openSocialChoice(class_310 client) {
        socialChoiceOpen = true;
        // Bias restarts at 0, inside the deadzone, so the remembered choice stays highlighted
        // until the mouse moves more than 8 units.
        socialChoiceBias = 0.0;
        selectedSocialChoice = lastSubmittedSocialChoice;
        lastMouseY = client.field_1729.method_1604();
    }

    private static void updateSocialChoice(class_310 client) {
        double mouseY = client.field_1729.method_1604();
        double deltaY = mouseY - lastMouseY;
        // Delta per tick. For example, with bias 0 and the mouse moving from Y 300 to 290, bias
        // becomes −10, which is below −8, so PRESSURE is selected.
        lastMouseY = mouseY;

        socialChoiceBias = class_3532.method_15350(
                socialChoiceBias + deltaY,
                -SOCIAL_CHOICE_MAX_BIAS,
                SOCIAL_CHOICE_MAX_BIAS
        );

        // Moving the mouse up selects the upper option, down the lower one
        if (socialChoiceBias < -SOCIAL_CHOICE_DEADZONE) {
            selectedSocialChoice = SocialChoice.PRESSURE;
        } else if (socialChoiceBias > SOCIAL_CHOICE_DEADZONE) {
            selectedSocialChoice = SocialChoice.ENCOURAGE;
        }
    }

    /**
     * Closing always re-centres the bias. The selection returns to PRESSURE only when
     * resetSelection is true.
     */
    private static void closeSocialChoice(boolean resetSelection) {
        socialChoiceOpen = false;
        socialChoiceBias = 0.0;
        if (resetSelection) {
            selectedSocialChoice = SocialChoice.PRESSURE;
        }
    }

    private static void submitSocialChoice() {
        // The choice is remembered even when sending is not possible.
        lastSubmittedSocialChoice = selectedSocialChoice;
        if (!isStressSystemEnabled(class_310.method_1551()) || !ClientPlayNetworking.canSend(ReturnByDeathMod.SOCIAL_CHOICE_PACKET_ID)) {
            return;
        }

        class_2540 buffer = PacketByteBufs.create();
        // The enum ordinal is the wire value: PRESSURE = 0, ENCOURAGE = 1.
        buffer.method_10804(selectedSocialChoice.ordinal());
        ClientPlayNetworking.send(ReturnByDeathMod.SOCIAL_CHOICE_PACKET_ID, buffer);
    }

    private static void renderSocialChoice(class_332 context, float tickDelta) {
        if (!socialChoiceOpen) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Re-checked every frame so the overlay closes as soon as the feature becomes unavailable
        // between ticks.
        if (!isStressSystemEnabled(client)) {
            closeSocialChoice(false);
            return;
        }
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        // Base size is 22% of the shorter screen side, clamped to 82–156. On a 480-tall screen,
        // 0.22 × 480 = 105.6.
        float unit = class_3532.method_15363(Math.min(screenWidth, screenHeight) * 0.22f, 82.0f, 156.0f);

        RenderSystem.enableBlend();

        // The selected option is drawn at 1.18 × unit and the other at 0.58 × unit. Their vertical
        // positions shift slightly so the larger shape stays clear of the smaller one.
        if (selectedSocialChoice == SocialChoice.PRESSURE) {
            drawSocialChoiceOption(
                    context,
                    screenWidth / 2.0f,
                    screenHeight * 0.32f,
                    unit * 1.18f,
                    true,
                    class_2561.method_43471("ui.return-by-death.pressure"),
                    true
            );
            drawSocialChoiceOption(
                    context,
                    screenWidth / 2.0f,
                    screenHeight * 0.73f,
                    unit * 0.58f,
                    false,
                    class_2561.method_43471("ui.return-by-death.encourage"),
                    false
            );
        } else {
            drawSocialChoiceOption(
                    context,
                    screenWidth / 2.0f,
                    screenHeight * 0.27f,
                    unit * 0.58f,
                    true,
                    class_2561.method_43471("ui.return-by-death.pressure"),
                    false
            );
            drawSocialChoiceOption(
                    context,
                    screenWidth / 2.0f,
                    screenHeight * 0.70f,
                    unit * 1.18f,
                    false,
                    class_2561.method_43471("ui.return-by-death.encourage"),
                    true
            );
        }

        RenderSystem.disableBlend();
    }

    /**
     * With inverted set, the top edge is the wide one. For size 100: top 130, bottom 48, height
     * 70, centred on (centerX, centerY).
     */
    private static void drawSocialChoiceOption(
            class_332 context,
            float centerX,
            float centerY,
            float size,
            boolean inverted,
            class_2561 label,
            boolean selected
    ) {
        float height = size * 0.70f;
        float topWidth = inverted ? size * 1.30f : size * 0.48f;
        float bottomWidth = inverted ? size * 0.48f : size * 1.30f;
        float topY = centerY - height * 0.5f;
        float bottomY = centerY + height * 0.5f;
        float topLeftX = centerX - topWidth * 0.5f;
        float topRightX = centerX + topWidth * 0.5f;
        float bottomLeftX = centerX - bottomWidth * 0.5f;
        float bottomRightX = centerX + bottomWidth * 0.5f;

        fillTrapezoid(
                context,
                topLeftX,
                topRightX,
                topY,
                bottomLeftX,
                bottomRightX,
                bottomY,
                selected ? SOCIAL_CHOICE_SELECTED_FILL_COLOR : SOCIAL_CHOICE_FILL_COLOR
        );

        drawLine(context, topLeftX, topY, topRightX, topY, SOCIAL_CHOICE_LINE_COLOR);
        drawLine(context, topRightX, topY, bottomRightX, bottomY, SOCIAL_CHOICE_LINE_COLOR);
        drawLine(context, bottomRightX, bottomY, bottomLeftX, bottomY, SOCIAL_CHOICE_LINE_COLOR);
        drawLine(context, bottomLeftX, bottomY, topLeftX, topY, SOCIAL_CHOICE_LINE_COLOR);

        // Selected labels scale by size/92 and others by size/112. Selected size 124.6 gives about
        // 1.35.
        float textScale = selected ? size / 92.0f : size / 112.0f;
        drawCenteredScaledText(context, label, centerX, centerY - size * 0.02f, textScale);
    }

    /**
     * Fills one-pixel rows, interpolating each row's left and right edges. Rows 10 to 12 use
     * progress 0, 0.5 and 1. Math.max(1, …) avoids dividing by zero when both edges round to the
     * same row.
     */
    private static void fillTrapezoid(
            class_332 context,
            float topLeftX,
            float topRightX,
            float topY,
            float bottomLeftX,
            float bottomRightX,
            float bottomY,
            int color
    ) {
        int startY = Math.round(topY);
        int endY = Math.round(bottomY);
        int height = Math.max(1, endY - startY);
        for (int y = startY; y <= endY; y++) {
            float progress = (y - startY) / (float) height;
            int left = Math.round(class_3532.method_16439(progress, topLeftX, bottomLeftX));
            int right = Math.round(class_3532.method_16439(progress, topRightX, bottomRightX));
            context.method_25294(left, y, right, y + 1, color);
        }
    }

    /**
     * Steps equal the longer axis span, giving about one sample per pixel. Each sample paints a
     * 3×3 square, which forms the thick outline. A zero-length line still paints its point.
     */
    private static void drawLine(class_332 context, float startX, float startY, float endX, float endY, int color) {
        int steps = Math.max(1, Math.round(Math.max(Math.abs(endX - startX), Math.abs(endY - startY))));
        for (int i = 0; i <= steps; i++) {
            float progress = i / (float) steps;
            int x = Math.round(class_3532.method_16439(progress, startX, endX));
            int y = Math.round(class_3532.method_16439(progress, startY, endY));
            context.method_25294(x - 1, y - 1, x + 2, y + 2, color);
        }
    }

    private static void drawCenteredScaledText(class_332 context, class_2561 text, float centerX, float centerY, float scale) {
        class_310 client = class_310.method_1551();
        var textRenderer = client.field_1772;
        var matrices = context.method_51448();
        // Pushes, translates to the centre and scales, so the label is drawn around the origin at
        // −width/2, −height/2. The 1-unit shadow offset grows with the scale. The pop restores the
        // matrix for later drawing.
        matrices.method_22903();
        matrices.method_46416(centerX, centerY, 0.0f);
        matrices.method_22905(scale, scale, 1.0f);

        int textWidth = textRenderer.method_27525(text);
        int textX = -textWidth / 2;
        int textY = -textRenderer.field_2000 / 2;
        context.method_51439(textRenderer, text, textX + 1, textY + 1, SOCIAL_CHOICE_SHADOW_COLOR, false);
        context.method_51439(textRenderer, text, textX, textY, SOCIAL_CHOICE_TEXT_COLOR, false);
        matrices.method_22909();
    }

    /**
     * Skipped while field_1690.field_1842 is set.
     */
    private static void renderStressHud(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.field_1690.field_1842 || !isStressSystemEnabled(client)) {
            return;
        }

        float pressure = updateDisplayedStressPressure(getPlayerStressFraction(client));
        int size = screenPixelsToHudUnits(client, STRESS_HUD_SCREEN_SIZE);
        int margin = screenPixelsToHudUnits(client, STRESS_HUD_SCREEN_MARGIN);
        // Places the gauge left of a 182-wide centred hotbar. At width 427 and scale 2: size 50,
        // gap 10, hotbarLeft 122, so x = 62. Both x and y are kept at least one margin from the
        // screen edges.
        int hotbarLeft = client.method_22683().method_4486() / 2 - 91;
        int x = Math.max(margin, hotbarLeft - size - screenPixelsToHudUnits(client, STRESS_HUD_HOTBAR_LEFT_GAP));
        int y = Math.max(margin, client.method_22683().method_4502() - size - screenPixelsToHudUnits(client, STRESS_HUD_BOTTOM_OFFSET));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Layer order: base image, tinted fill, red outline on top of the fill, then the arrow.
        drawScaledStressTexture(context, STRESS_MEN_TEXTURE, x, y, size, size, STRESS_MEN_TEXTURE_SIZE);
        drawStressFill(context, x, y, size, pressure);
        drawScaledStressTexture(context, STRESS_RED_LINE_TEXTURE, x, y, size, size, STRESS_RED_LINE_TEXTURE_SIZE);
        drawStressArrow(context, x, y, size, pressure);

        RenderSystem.disableBlend();
    }

    // Keeps the HUD at a constant size in real screen pixels regardless of the GUI scale
    private static int screenPixelsToHudUnits(class_310 client, int screenPixels) {
        // Scale factors below 1 are treated as 1. At factor 3, 100 screen pixels become 33 units,
        // with a minimum of 1.
        double scaleFactor = Math.max(1.0, client.method_22683().method_4495());
        return Math.max(1, (int) Math.round(screenPixels / scaleFactor));
    }

    private static void drawScaledStressTexture(class_332 context, class_2960 texture, int x, int y, int width, int height, int sourceSize) {
        context.method_25293(texture, x, y, width, height, 0.0f, 0.0f, sourceSize, sourceSize, sourceSize, sourceSize);
    }

    private static float getPlayerStressFraction(class_310 client) {
        // Stress is read on a 0–100 scale. A value of 150 still yields 1.0.
        return class_3532.method_15363((float) (((PlayerStressData) client.field_1724).returnByDeath$getStress() / 100.0), 0.0f, 1.0f);
    }

    /**
     * Public and not registered in this class. It also skips drawing when field_1724's
     * method_7337() or method_7325() returns true.
     */
    public static void renderSanityHud(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.field_1690.field_1842 || !isStressSystemEnabled(client)) {
            return;
        }
        if (client.field_1724.method_7337() || client.field_1724.method_7325()) {
            return;
        }

        int x = Math.max(0, client.method_22683().method_4486() / 2 - 91);
        int y = calculateSanityHudY(client);

        // Each 5 points of sanity is one half-icon, rounded up. Sanity 47 gives ceil(9.4) = 10,
        // which is five full icons. Sanity 43 gives 9, which is four full icons and a half icon at
        // index 4.
        int halfUnits = class_3532.method_15340((int) Math.ceil(((PlayerStressData) client.field_1724).returnByDeath$getSanity() / 5.0), 0, SANITY_ICONS * 2);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        for (int index = 0; index < SANITY_ICONS; index++) {
            int iconX = x + index * SANITY_ICON_SPACING;
            // The empty icon is always drawn first as a backdrop, and a full or half icon is
            // layered on top of it.
            drawSanityIcon(context, SANITY_EMPTY_TEXTURE, iconX, y);

            int requiredFullUnits = (index * 2) + 2;
            int requiredHalfUnits = (index * 2) + 1;
            if (halfUnits >= requiredFullUnits) {
                drawSanityIcon(context, SANITY_FULL_TEXTURE, iconX, y);
            } else if (halfUnits == requiredHalfUnits) {
                drawSanityIcon(context, SANITY_HALF_TEXTURE, iconX, y);
            }
        }

        RenderSystem.disableBlend();
    }

    // Places the sanity row above the vanilla health and armor rows
    private static int calculateSanityHudY(class_310 client) {
        // Starts 39 above the bottom and climbs 10 per occupied row. An extra row is added when
        // method_6096() is positive.
        int healthBaseY = client.method_22683().method_4502() - 39;
        int occupiedRows = calculateVanillaHealthRows(client);
        if (client.field_1724.method_6096() > 0) {
            occupiedRows++;
        }
        return Math.max(0, healthBaseY - occupiedRows * SANITY_ROW_SPACING);
    }

    private static int calculateVanillaHealthRows(class_310 client) {
        // Uses the larger of method_6032 and method_6063, adds method_6067, halves the sum, and
        // converts to rows of ten with method_15386. The result is at least one row.
        float trackedHealth = Math.max(client.field_1724.method_6032(), client.field_1724.method_6063());
        int heartCount = class_3532.method_15386((trackedHealth + client.field_1724.method_6067()) / 2.0f);
        return Math.max(1, class_3532.method_15386(heartCount / 10.0f));
    }

    private static void drawSanityIcon(class_332 context, class_2960 texture, int x, int y) {
        context.method_25293(texture, x, y, SANITY_ICON_SIZE, SANITY_ICON_SIZE, 0.0f, 0.0f, SANITY_ICON_SIZE, SANITY_ICON_SIZE, SANITY_ICON_SIZE, SANITY_ICON_SIZE);
    }

    private static float updateDisplayedStressPressure(float targetPressure) {
        long now = System.nanoTime();
        // Snap on the first frame or on large jumps, otherwise ease towards the target
        if (lastStressHudNanos == 0L || Math.abs(targetPressure - displayedStressPressure) > 0.85f) {
            displayedStressPressure = targetPressure;
            lastStressHudNanos = now;
            return displayedStressPressure;
        }

        // The gap is capped at 0.1 s, so after a pause one frame closes at most 1 − e^(−1.2) ≈ 70%
        // of the difference.
        float deltaSeconds = class_3532.method_15363((now - lastStressHudNanos) / 1_000_000_000.0f, 0.0f, 0.100f);
        lastStressHudNanos = now;
        float blend = 1.0f - (float) Math.exp(-STRESS_FILL_SMOOTHNESS * deltaSeconds);
        displayedStressPressure += (targetPressure - displayedStressPressure) * blend;
        return class_3532.method_15363(displayedStressPressure, 0.0f, 1.0f);
    }

    private static void drawStressFill(class_332 context, int x, int y, int size, float pressure) {
        // The fill grows upward from the bottom. With size 50 and pressure 0.43, fillPixels is
        // 21.5: 21 solid rows, plus one row at half alpha just above them.
        float fillPixels = class_3532.method_15363(size * pressure, 0.0f, size);
        int fullFillHeight = class_3532.method_15375(fillPixels);
        float fractionalFill = fillPixels - fullFillHeight;
        if (fullFillHeight <= 0 && fractionalFill <= 0.0f) {
            return;
        }

        // The fill colour is STRESS_GREEN_TINT, taken apart into its red, green and blue bytes.
        float red = (STRESS_GREEN_TINT >> 16 & 0xFF) / 255.0f;
        float green = (STRESS_GREEN_TINT >> 8 & 0xFF) / 255.0f;
        float blue = (STRESS_GREEN_TINT & 0xFF) / 255.0f;
        float alpha = 1.0f;
        if (fullFillHeight > 0) {
            drawStressFillSlice(context, x, y, y + size - fullFillHeight, size, fullFillHeight, red, green, blue, alpha);
        }
        // Partially transparent row for the fractional part of the fill
        if (fractionalFill > 0.001f && fullFillHeight < size) {
            drawStressFillSlice(context, x, y, y + size - fullFillHeight - 1, size, 1, red, green, blue, alpha * fractionalFill);
        }

        // Resets the shader colour so later textures are not tinted green.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Maps the target rows onto matching texture rows. With size 50, targetY − iconY = 29 gives
     * sourceY ≈ 297. A fill of 21 rows gives a source height of 215, kept between 1 and the rows
     * left below sourceY.
     */
    private static void drawStressFillSlice(class_332 context, int x, int iconY, int targetY, int size, int fillHeight, float red, float green, float blue, float alpha) {
        float startProgress = (targetY - iconY) / (float) size;
        int sourceY = class_3532.method_15340(Math.round(STRESS_MEN_TEXTURE_SIZE * startProgress), 0, STRESS_MEN_TEXTURE_SIZE - 1);
        int sourceHeight = class_3532.method_15340(Math.round(STRESS_MEN_TEXTURE_SIZE * (fillHeight / (float) size)), 1, STRESS_MEN_TEXTURE_SIZE - sourceY);
        RenderSystem.setShaderColor(red, green, blue, alpha);
        context.method_25293(
                STRESS_MEN_TEXTURE,
                x,
                targetY,
                size,
                fillHeight,
                0.0f,
                sourceY,
                STRESS_MEN_TEXTURE_SIZE,
                sourceHeight,
                STRESS_MEN_TEXTURE_SIZE,
                STRESS_MEN_TEXTURE_SIZE
        );
    }

    // The arrow moves along a half circle from the left (no stress) to the right (full stress)
    private static void drawStressArrow(class_332 context, int x, int y, int size, float pressure) {
        // Pressure 0 gives angle π (left of centre), 0.5 gives π/2 (straight above, since Y is
        // subtracted), and 1 gives 0 (right). The rotation is angle − 90°, so 90° at zero pressure
        // and 0° at half.
        float angle = (float) (Math.PI - Math.PI * pressure);
        float radius = size * STRESS_ARROW_RADIUS;
        float centerX = x + size * STRESS_ARROW_CENTER_X;
        float centerY = y + size * STRESS_ARROW_CENTER_Y;
        float arrowCenterX = centerX + class_3532.method_15362(angle) * radius;
        float arrowCenterY = centerY - class_3532.method_15374(angle) * radius;
        float rotationDegrees = (float) Math.toDegrees(angle - Math.PI / 2.0);

        var matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(arrowCenterX, arrowCenterY, 0.0f);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rotationDegrees));
        // Offsets the texture so a point at 48%/47% of its size lands on the arc point, and the
        // arrow pivots there.
        matrices.method_46416(-size * 0.48f, -size * 0.47f, 0.0f);
        drawScaledStressTexture(context, STRESS_YELLOW_ARROW_TEXTURE, 0, 0, size, size, STRESS_YELLOW_ARROW_TEXTURE_SIZE);
        matrices.method_22909();
    }

    private static void renderFlash(class_332 context, float tickDelta) {
        if (flashStartedAtNanos == 0L) {
            return;
        }

        long elapsedNanos = System.nanoTime() - flashStartedAtNanos;
        // Elapsed time outside 0 to 280 ms ends the flash and clears the start time.
        if (elapsedNanos < 0L || elapsedNanos >= FLASH_DURATION_NANOS) {
            flashStartedAtNanos = 0L;
            return;
        }

        // Fully black at first, then fades out linearly
        float progress = elapsedNanos / (float) FLASH_DURATION_NANOS;
        int alpha;
        if (progress <= SOLID_BLACK_PORTION) {
            alpha = 255;
        } else {
            // Example: at progress 0.5, fadeOutProgress = 0.15 / 0.65 ≈ 0.23, so alpha = (int)(255
            // × 0.77) = 196.
            float fadeOutProgress = (progress - SOLID_BLACK_PORTION) / (1.0f - SOLID_BLACK_PORTION);
            alpha = class_3532.method_15340((int) (255 * (1.0f - fadeOutProgress)), 0, 255);
        }

        if (alpha <= 0) {
            return;
        }

        class_310 client = class_310.method_1551();
        // alpha << 24 leaves red, green and blue at zero, so the whole screen is covered in black
        // at that alpha.
        context.method_25294(0, 0, client.method_22683().method_4486(), client.method_22683().method_4502(), alpha << 24);
    }

    /**
     * Order is significant because submitSocialChoice sends ordinal(). Reordering the constants
     * changes the values sent.
     */
    @Environment(EnvType.CLIENT)
    private enum SocialChoice {
        PRESSURE,
        ENCOURAGE
    }
}
