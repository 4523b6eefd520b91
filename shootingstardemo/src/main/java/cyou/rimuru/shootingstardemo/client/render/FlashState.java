package cyou.rimuru.shootingstardemo.client.render;

/**
 * The post-process parameters of one frame. The effect manager resets it, every active effect raises what it needs
 * (the fields by hand, keeping the stronger value; colours through the {@code apply*} methods), and
 * {@link SpellEffectsRenderer} reads it. All at rest means there is nothing to post-process.
 */
public final class FlashState {
	/** Frame rate of the ghost frames (the last frame shown again between them); 0 = off; effects keep the lowest. */
	public float burst;
	/** Above 0.5 the frame is held (frozen). */
	public float trailA;
	/** Fade of the held frame into the live one. */
	public float trailB;
	/** The colour grade: x, y and w of "Grade". */
	public float trailC;
	public float trailD;
	public float echo;
	/** How synthetic the frame looks: bloom's "Synthetic"; it also keeps a reduced-resolution frame unblended. */
	public float echoFade;
	/** Bloom strength and radius. */
	public float ringSize;
	public float ringSpin;
	/** The impact ring ("Impact"): strength, colour 0xRRGGBB, centre in normalised device coordinates. */
	public float ringLevel;
	public float ringColor;
	public float ringCenterX;
	public float ringCenterY;
	/** Screen shake. */
	public float warmth;
	/** Chromatic aberration. */
	public float sparkle;
	/** Desaturation. */
	public float haze;
	/** Zoom blur. */
	public float drift;
	/** The screen flash ("Flash"): colour and level. */
	public float tintRed;
	public float tintGreen;
	public float tintBlue;
	public float tintLevel;
	/** The vignette ("Vignette"): colour and level. */
	public float glowRed;
	public float glowGreen;
	public float glowBlue;
	public float glowLevel;
	/** Above 0.5 recent frames are kept for the rewind. */
	public float burstFade;
	/** How many seconds back the rewind shows; below 0 = off. */
	public float cooldown = -1.0f;
	/** The rewind's mix. */
	public float charge;
	/** Written by the Seven Stars effect (a frame-rate cap like {@link #burst}, a zoom, a distortion); the renderer does not read them. */
	public float frameRateCap;
	public float zoom;
	public float distortion;

	/** Adds a flash of colour {@code rgb}: levels add up, colours mix by level. */
	public void applyTint(int rgb, float amount) {
		if (amount <= 0.0f) return;
		float level = this.tintLevel + amount;
		this.tintRed = mix(this.tintRed, this.tintLevel, rgb >> 16, amount, level);
		this.tintGreen = mix(this.tintGreen, this.tintLevel, rgb >> 8, amount, level);
		this.tintBlue = mix(this.tintBlue, this.tintLevel, rgb, amount, level);
		this.tintLevel = level;
	}

	/** Adds a coloured vignette: levels add up, colours mix by level. */
	public void applyGlow(int rgb, float amount) {
		if (amount <= 0.0f) return;
		float level = this.glowLevel + amount;
		this.glowRed = mix(this.glowRed, this.glowLevel, rgb >> 16, amount, level);
		this.glowGreen = mix(this.glowGreen, this.glowLevel, rgb >> 8, amount, level);
		this.glowBlue = mix(this.glowBlue, this.glowLevel, rgb, amount, level);
		this.glowLevel = level;
	}

	/** Shows an impact ring; the strongest ring of the frame wins. */
	public void applyRing(float strength, int rgb, float ndcX, float ndcY) {
		if (strength <= this.ringLevel) return;
		this.ringLevel = strength;
		this.ringColor = rgb & 0xFFFFFF;
		this.ringCenterX = ndcX;
		this.ringCenterY = ndcY;
	}

	/** Puts every parameter back at rest. */
	public void reset() {
		this.burst = this.trailA = this.trailB = this.trailC = this.trailD = this.echo = this.echoFade = 0.0f;
		this.ringSize = this.ringSpin = this.ringLevel = this.ringColor = this.ringCenterX = this.ringCenterY = 0.0f;
		this.warmth = this.sparkle = this.haze = this.drift = 0.0f;
		this.tintRed = this.tintGreen = this.tintBlue = this.tintLevel = 0.0f;
		this.glowRed = this.glowGreen = this.glowBlue = this.glowLevel = 0.0f;
		this.burstFade = this.charge = 0.0f;
		this.cooldown = -1.0f;
		this.frameRateCap = this.zoom = this.distortion = 0.0f;
	}

	/** Whether every parameter is at rest (then the renderer has nothing to do). */
	public boolean isSettled() {
		return this.burst <= 0.0f && this.trailA <= 0.0f && this.trailB <= 0.0f && this.trailC <= 0.0f && this.trailD <= 0.0f
			&& this.echo <= 0.0f && this.echoFade <= 0.0f && this.ringSize <= 0.0f && this.ringSpin <= 0.0f && this.ringLevel <= 0.0f
			&& this.warmth <= 0.0f && this.sparkle <= 0.0f && this.haze <= 0.0f && this.drift <= 0.0f
			&& this.tintLevel <= 0.0f && this.glowLevel <= 0.0f && this.burstFade <= 0.0f && this.cooldown < 0.0f && this.charge <= 0.0f
			&& this.frameRateCap <= 0.0f && this.zoom <= 0.0f && this.distortion <= 0.0f;
	}

	/** The channel of {@code rgb} in the low byte of {@code channel}, mixed into {@code current} by level, as 0..1. */
	private static float mix(float current, float currentLevel, int channel, float amount, float level) {
		return (current * currentLevel + (channel & 0xFF) / 255.0f * amount) / level;
	}
}
